/*
 * Submission fields for rating a question: two integer scores and a comment.
 */
package com.elvaren.fanggo.model.ask.vo;

public class EvaluateParam {
    public String qid;
    public int quality_score;
    public int speed_score;
    public String comment;
}
