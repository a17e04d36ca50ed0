/*
 * Mutable input for setVisitingCard that mirrors VisitingCard's fields, with no logic.
 */
package com.elvaren.fanggo.model.user.vo;

public class VisitingCardParams {
    public String avatar;
    public String nickname;
    public String wx_qrcode;
    public String mobile;
    public String company;
    public String job;
    public int can_show;
}
