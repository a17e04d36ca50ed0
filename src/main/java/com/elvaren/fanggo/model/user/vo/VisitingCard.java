/*
 * Holds a visiting card read from JSON and builds full URLs for its avatar and QR code images.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.fanggo.ElvaRenApi;

import org.json.JSONObject;

public class VisitingCard {
    public String avatar;
    public String nickname;
    public String wx_qrcode;
    public String mobile;
    public String company;
    public String job;
    public int can_show;

    public VisitingCard(JSONObject jsonObject) {
        this.avatar = jsonObject.optString("avatar");
        this.nickname = jsonObject.optString("nickname");
        this.wx_qrcode = jsonObject.optString("wx_qrcode");
        this.mobile = jsonObject.optString("mobile");
        this.company = jsonObject.optString("company");
        this.job = jsonObject.optString("job");
        // A missing can_show reads as 0.
        this.can_show = jsonObject.optInt("can_show");
    }

    /**
     * Concatenates FANGGO_BASE_API and the stored path with no separator added, so an empty avatar
     * yields the base alone.
     */
    public String getAvatarUrl() {
        return ElvaRenApi.FANGGO_BASE_API + this.avatar;
    }

    public String getWxQrCodeUrl() {
        return ElvaRenApi.FANGGO_BASE_API + this.wx_qrcode;
    }
}
