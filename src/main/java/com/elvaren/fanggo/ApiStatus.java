/*
 * Pairs a numeric status code with a message. Comparisons look only at the code, so statuses with
 * equal codes but different messages match, and a null argument never matches.
 */
package com.elvaren.fanggo;

public class ApiStatus {
    public int statusCode;
    public String statusMsg;

    public boolean isStatus(int code_) {
        return this.statusCode == code_;
    }

    public boolean isStatus(ApiStatus status_) {
        if (status_ == null) {
            return false;
        }

        return this.statusCode == status_.statusCode;
    }

    /**
     * Code 0 is the only value treated as success.
     */
    public boolean isSuccess() {
        return isStatus(0);
    }

    public static ApiStatus valueOf(int statusCode_, String statusMsg_) {
        ApiStatus status = new ApiStatus();
        status.statusCode = statusCode_;
        status.statusMsg = statusMsg_;
        return status;
    }
}
