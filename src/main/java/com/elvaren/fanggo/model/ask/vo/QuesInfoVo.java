/*
 * Summary of a question for list display, parsed from JSON. Helpers turn the status code into a
 * label and check expiry times against the current clock. It mirrors QuesDetailVo's fields but
 * stores status and read_price as strings and btn_type and is_mine as ints, and its solver is a
 * plain SolverVo.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.model.user.vo.SolverVo;

import java.util.Date;

import org.json.JSONObject;

/** 问题item vo */
public class QuesInfoVo {

    /**
     * 构造方法
     * @param json
     */
    public QuesInfoVo(JSONObject json) {
        qid = json.optString("qid");
        content = json.optString("content");
        answer = json.optString("answer");
        create_time = json.optString("create_time");
        free_time = json.optString("free_time");
        // price becomes NaN when absent or not numeric, since optDouble defaults to NaN.
        price = json.optDouble("price");
        watch_count = json.optInt("watch_count");
        // status is kept as a string, so getShowState compares text codes.
        status = json.optString("status");
        answer_expire_time = json.optString("answer_expire_time");
        answer_time = json.optString("answer_time");
        begin_free_time = json.optString("begin_free_time");
        btn_type = json.optInt("btn_type");
        end_free_time = json.optString("end_free_time");
        follow_count = json.optInt("follow_count");
        is_answerer = json.optInt("is_answerer");
        is_follow = json.optInt("is_follow");
        is_free = json.optInt("is_free");
        is_reward = json.optInt("is_reward");
        is_mine = json.optInt("is_mine");
        read_price = json.optString("read_price");
        reward_expire_time = json.optString("reward_expire_time");
        useful_count = json.optInt("useful_count");
        like_count = json.optInt("like_count");
        ev_status = json.optInt("ev_status");

        // solver stays null unless the key holds an object.
        JSONObject js = json.optJSONObject("solver");
        if (js!=null) {
            solver = new SolverVo(js);
        }
    }

    /**
     * 获得显示状态
     * @return
     */
    public String getShowState() {
        // Maps codes 1, 2 and 3 to the labels for awaiting an answer, solved, and unsolved after
        // timeout. Every other value, including an absent status or 0, -1 or -2, falls to the
        // in-progress label. Example: "2" returns the solved label, while "4" returns the
        // in-progress one.
        if ("1".equalsIgnoreCase(status)){
            return "待解决";
        } else if ("2".equalsIgnoreCase(status)){
            return "已解决";
        } else if ("3".equalsIgnoreCase(status)){
            return "超时未解决";
        } else {
            return "处理中";
        }
    }

    /**
     * 是否回答过期
     * @return
     */
    public boolean isAnswerOverdue() {
        // Returns false when answer_expire_time is empty or Misc.parseDate cannot read it;
        // otherwise true only once now is strictly after it.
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
        // Same check, made against reward_expire_time.
        Date d1 = Misc.parseDate(reward_expire_time);
        Date d2 = new Date();
        if (d1==null)
            return false;
        return d2.after(d1);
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
    /**
     * 问题状态
     * （-2：已删除；-1：已取消；0：未付款；1：待解决；2：已解决；3：超时未解决）
     */
    public String status;
    /** 关注数 */
    public int watch_count;
    /** 是否可以回答时间 */
    public String answer_expire_time;
    /** 回答时间 */
    public String answer_time;
    /** 限时免费开始时间 */
    public String begin_free_time;
    /** 按钮类型 */
    public int btn_type;
    /** 限时免费结束时间 */
    public String end_free_time;
    /** 问题关注数 */
    public int follow_count;
    /** 是否被回答过 */
    public int is_answerer;
    /** 当前用户是否关注 */
    public int is_follow;
    /** 是否为限时免费 */
    public int is_free;
    /** 是否悬赏 */
    public int is_reward;
    /** 是否自己  */
    public int is_mine;
    /** 读取财富 */
    public String read_price;
    /** 悬赏过期时间 */
    public String reward_expire_time;
    /**有用的次数 */
    public int useful_count;
    /** 点赞数 */
    public int like_count;
    /** 评价信息 */
    public int ev_status;

    /** 抢答者 */
    public SolverVo solver;
}
