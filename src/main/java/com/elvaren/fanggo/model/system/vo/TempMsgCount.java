/*
 * Tracks unread message counts by category, keyed by an integer type. Types 1 to 5 name the
 * categories, type 0 is a combined slot, and any other type falls through to tempCount.
 * markUnreadMsg sets or adds to a count, readMsg decrements or clears counts, getUnreadCount reads
 * them, and isShowTips reports whether any count is positive. All of these methods work on the
 * same public int fields.
 */
package com.elvaren.fanggo.model.system.vo;

public class TempMsgCount {
    public int followCount;
    public int userCount;
    public int tradeCount;
    public int feedbackCount;
    public int quesCount;
    public int tempCount;
    public int allCount;

    /**
     * Zeroes all seven counters, including allCount and tempCount, so isShowTips returns false
     * right afterwards.
     */
    public void readTempCount() {
        this.tempCount = 0;
        this.quesCount = 0;
        this.followCount = 0;
        this.userCount = 0;
        this.tradeCount = 0;
        this.feedbackCount = 0;
        this.allCount = 0;
    }

    /**
     * With msgType -1, userCode "1" to "5" picks one category and decrements it by one, never
     * going below zero. Types 0 to 5 clear counts instead; type 0 clears questions, user and
     * feedback, the same three fields that getUnreadCount(0) sums. Other types and unmatched codes
     * change nothing.
     */
    public void readMsg(int msgType, String userCode) {
        // Example: readMsg(-1, "2") with followCount 3 leaves 2. With followCount 0 the count
        // stays 0.
        if (-1 == msgType) {
            if ("1".equalsIgnoreCase(userCode)) {
                if (this.quesCount > 0) this.quesCount--;
            }
            else if ("2".equalsIgnoreCase(userCode)){
                if (this.followCount > 0) this.followCount--;
            }
            else if ("3".equalsIgnoreCase(userCode)){
                if (this.userCount > 0) this.userCount--;
            }
            else if ("4".equalsIgnoreCase(userCode)){
                if (this.tradeCount > 0) this.tradeCount--;
            }
            else if ("5".equalsIgnoreCase(userCode)){
                if (this.feedbackCount > 0) this.feedbackCount--;
            }
        }
        else if (0 == msgType) {
            quesCount = 0;
            userCount = 0;
            feedbackCount = 0;
        }
        else if (1 == msgType) {
            quesCount = 0;
        }
        else if (2 == msgType) {
            followCount = 0;
        }
        else if (3 == msgType) {
            userCount = 0;
        }
        else if (4 == msgType) {
            tradeCount = 0;
        }
        else if (5 == msgType) {
            feedbackCount = 0;
        }
    }

    /**
     * incrFlag adds msgCount to the chosen counter; otherwise the counter is replaced by msgCount.
     * Type 0 targets allCount, types 1 to 5 target the categories, and any other type is ignored,
     * so tempCount is never set here. Example: with quesCount 2, markUnreadMsg(1, 3, true) gives 5
     * and markUnreadMsg(1, 3, false) gives 3. A negative msgCount is accepted as is.
     */
    public void markUnreadMsg(int msgType, int msgCount, boolean incrFlag) {
        if (0 == msgType) {
            if (incrFlag){
                allCount += msgCount;
            }
            else {
                allCount = msgCount;
            }
        }
        else if (1 == msgType) {
            if (incrFlag){
                quesCount += msgCount;
            }
            else {
                quesCount = msgCount;
            }
        }
        else if (2 == msgType) {
            if (incrFlag){
                followCount += msgCount;
            }
            else {
                followCount = msgCount;
            }
        }
        else if (3 == msgType) {
            if (incrFlag){
                userCount += msgCount;
            }
            else {
                userCount = msgCount;
            }
        }
        else if (4 == msgType) {
            if (incrFlag){
                tradeCount += msgCount;
            }
            else {
                tradeCount = msgCount;
            }
        }
        else if (5 == msgType) {
            if (incrFlag){
                feedbackCount += msgCount;
            }
            else {
                feedbackCount = msgCount;
            }
        }
    }

    /**
     * Type 0 sums quesCount, userCount and feedbackCount and leaves out follow and trade; for
     * example 2, 1 and 0 yield 3. Any type outside 0 to 5, including -1, returns tempCount.
     */
    public int getUnreadCount(int msgType) {
        if (0 == msgType) {
            return (quesCount + userCount + feedbackCount);
        }
        else if (1 == msgType) {
            return quesCount;
        }
        else if (2 == msgType) {
            return followCount;
        }
        else if (3 == msgType) {
            return userCount;
        }
        else if (4 == msgType) {
            return tradeCount;
        }
        else if (5 == msgType) {
            return feedbackCount;
        }
        else {
            return tempCount;
        }
    }

    /**
     * Checks the five category counters and tempCount; allCount is not consulted.
     */
    public boolean isShowTips() {
        if (this.quesCount > 0) return true;
        if (this.followCount > 0) return true;
        if (this.userCount > 0) return true;
        if (this.tradeCount > 0) return true;
        if (this.feedbackCount > 0) return true;
        if (this.tempCount > 0) return true;

        return false;
    }
}
