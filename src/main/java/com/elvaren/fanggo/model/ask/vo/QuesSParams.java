/*
 * Search filters for a question list. Every int field starts at -1, which for is_reward, type,
 * has_answerer and order_by lies outside the documented codes. recent_id carries the last qid of
 * the previous page, as returned by QuesInfoPage.getRecentId.
 */
package com.elvaren.fanggo.model.ask.vo;

/** 问题搜索参数 */
public class QuesSParams {
    public String user_token;
    public String cityCode;
    /**
     * 问题状态（-2：已删除；-1：已取消；0：未付款；1：待解决；2：已解决；
     * 3：超时未解决）
     */
    public int status = -1;
    /** 是否为悬赏（1：是；0：否） */
    public int is_reward = -1;
    /**
     * 问题查询类别（1：最热；2：最新；3：区位）
     */
    public int type = -1;
    /**
     * 是否有抢答者（1：是；0：否）
     */
    public int has_answerer = -1;
    /** 每页问题数量（不传则默认20） */
    public int quesCount = -1;
    /** 排序方式（1：按热榜排序；2：按时间排序） */
    public int order_by = -1;
    public String tagId;
    /** 专栏或标签 */
    public String keyword;
    /** 用于分页，表示上页问题里最后一条问题ID */
    public String recent_id;
}
