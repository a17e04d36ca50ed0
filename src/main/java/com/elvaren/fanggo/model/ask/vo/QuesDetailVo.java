/*
 * Full view of one question parsed from a JSON object: text, answer, pricing, time strings,
 * per-user flags, the solver, picture lists and related buildings. Time fields stay strings and
 * are parsed on demand through Misc.parseDate by the overdue and refund checks, which compare them
 * against the current clock. Several fields share names with QuesInfoVo but differ in type here:
 * status is int, btn_type is String, is_mine is String and read_price is double. Nested lists stay
 * null when their array is absent.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.base.tool.Misc;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** 问题详情Vo */
public class QuesDetailVo {
    /**
     * 构造方法
     * @param json
     */
    public QuesDetailVo(JSONObject json) {
        qid = json.optString("qid");
        content = json.optString("content");
        answer = json.optString("answer");
        create_time = json.optString("create_time");
        // optDouble yields NaN rather than 0 when price is absent or not numeric; the same holds
        // for read_price.
        price = json.optDouble("price");
        free_time = json.optString("free_time");
        status = json.optInt("status");
        watch_count = json.optInt("watch_count");
        answer_expire_time = json.optString("answer_expire_time");
        answer_time = json.optString("answer_time");
        begin_free_time = json.optString("begin_free_time");
        btn_type = json.optString("btn_type");
        end_free_time = json.optString("end_free_time");
        follow_count = json.optInt("follow_count");
        is_answerer = json.optInt("is_answerer");
        is_follow = json.optInt("is_follow");
        is_free = json.optInt("is_free");
        is_reward = json.optInt("is_reward");
        is_mine = json.optString("is_mine");
        read_price = json.optDouble("read_price");
        reward_expire_time = json.optString("reward_expire_time");
        useful_count = json.optInt("useful_count");
        is_quizzer = json.optInt("is_quizzer");
        is_like = json.optInt("is_like");
        apply_refund_status = json.optInt("apply_refund_status");
        reward_has_answerer = json.optInt("reward_has_answerer");
        refund_type = json.optInt("refund_type");

        // solver is built only when the key holds an object; otherwise it stays null.
        JSONObject js2 = json.optJSONObject("solver");
        if (js2!=null) {
            solver = new AnswererItemVo(js2);
        }

        // Entries that Misc.isEmpty flags are skipped, so pic may be shorter than the array; an
        // absent array leaves pic null.
        JSONArray ja = json.optJSONArray("pic");
        if (ja instanceof JSONArray) {
            pic = new ArrayList<>(ja.length());
            String item;
            for (int i=0; i<ja.length(); i++) {
                item = ja.optString(i);
                if (!Misc.isEmpty(item))
                    pic.add(item);
            }
        }

        ja = json.optJSONArray("answer_pic");
        if (ja instanceof JSONArray) {
            answer_pic = new ArrayList<>(ja.length());
            String item;
            for (int i=0; i<ja.length(); i++) {
                item = ja.optString(i);
                if (!Misc.isEmpty(item))
                    answer_pic.add(item);
            }
        }
        can_refund = json.optInt("can_refund");
        // Entries that are not objects are skipped rather than passed to BuildingInfo, which reads
        // from the object it is given.
        ja = json.optJSONArray("relate_building");
        if (ja instanceof JSONArray) {
            relate_building = new ArrayList<>(ja.length());
            JSONObject jo;
            for (int i=0; i<ja.length(); i++) {
                jo = ja.optJSONObject(i);
                if (jo!=null) {
                    relate_building.add(new BuildingInfo(jo));
                }
            }
        }
        ev_status = json.optInt("ev_status");
        relate_question = json.optInt("relate_question");
    }

    /**
     * 是否回答过期
     * @return
     */
    public boolean isAnswerOverdue() {
        // An empty or unparsable expiry yields false, meaning not overdue; otherwise the result is
        // true once the current time is strictly after the expiry.
        Date d1 = Misc.parseDate(answer_expire_time);
        Date d2 = new Date();
        if (d1==null)
            return false;
        return d2.after(d1);

    }

    /**
     * 悬赏是否过期
     * @return
     */
    public boolean isRewardOverdue() {
        // Same rule as isAnswerOverdue, applied to the reward expiry.
        Date d1 = Misc.parseDate(reward_expire_time);
        Date d2 = new Date();
        if (d1==null)
            return false;
        return d2.after(d1);
    }

    /**
     * 可否退款
     * @return
     */
    public boolean isCanRefund() {
        // 已经申请退款
        if (apply_refund_status == 1 && 1==can_refund) {
            return false;
        }

        // Missing answer text, or an answer_time that Misc.parseDate cannot read, rules a refund
        // out.
        if (Misc.isEmpty(answer))
            return false;


        Date d1 = Misc.parseDate(answer_time);
        Date d2 = new Date();
        if (d1==null)
            return false;

        // 回答后 3 天内可退款
        long trime = (d1.getTime() - d2.getTime() + 259200000L);
        // trime is the time left in the window: answer_time plus 259200000 ms (3 days), minus now.
        // Example: answered 2 days ago gives -172800000 + 259200000 = 86400000, which is positive,
        // so true; answered exactly 3 days ago gives 0, so false.
        return trime<=0?false:true;
    }

    /** 问题id */
    public String qid;
    /** 问题详情 */
    public String content;
    /** 问题回答 */
    public String answer;
    /** 问题创建时间 */
    public String create_time;
    /** 问题价格 */
    public double price;
    /** 限时免费时间段 */
    public String free_time;
    /** 问题状态 */
    public int status;
    /** 关注数 */
    public int watch_count;
    /** 是否可以回答时间 */
    public String answer_expire_time;
    /** 回答时间 */
    public String answer_time;
    /** 限时免费开始时间 */
    public String begin_free_time;
    /** 按钮类型 */
    public String btn_type;
    /** 限时免费结束时间 */
    public String end_free_time;
    /** 问题关注数 */
    public int follow_count;
    /** 是否被回答过 */
    public int is_answerer;
    /** 是否关注 */
    public int is_follow;
    /** 是否为限时免费 */
    public int is_free;
    /** 是否悬赏 */
    public int is_reward;
    /** 是否自己  */
    public String is_mine;
    /** 读取财富 */
    public double read_price;
    /** 悬赏过期时间 */
    public String reward_expire_time;
    /**有用的次数 */
    public int useful_count;
    /**
     * 当前用户是否为提问者
     * 1：是，0：不是
     *
     */
    public int is_quizzer;
    /** 当前用户是否对此问题点过赞 */
    public int is_like;

    /**
     * 申请退款状态
     */
    public int apply_refund_status;

    /**
     * 是否已经有抢答者或老师接单了
     */
    public int reward_has_answerer;
    /**
     * 退款方式（1：原路退款，2 : 余额）
     * -1表示无此信息
     */
    public int refund_type;

    /** 抢答者 */
    public AnswererItemVo solver;
    /** 图片信息 */
    public ArrayList<String> pic;

    /**
     * Picture URLs attached to the answer, filtered and left null in the same way as pic.
     */
    public ArrayList<String> answer_pic;

    /**
     * 是否显示申请退款按钮（0：否，1：是）
     */
    public int can_refund;
    /** 关联楼盘信息 */
    public ArrayList<BuildingInfo> relate_building;

    /**
     *   评价信息（-1：由自己评价，0：待评价，1：已评价）
     *
     */
    public int ev_status;

    /**
     * 是否有关联问题（1：有，0：没有）
     */
    public int relate_question;
}
