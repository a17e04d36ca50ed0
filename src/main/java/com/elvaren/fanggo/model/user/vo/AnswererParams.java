/*
 * Mutable input for applyAnswerer and answererModifyInfo. All of its fields are public, with no
 * validation, defaults or logic of its own.
 */
package com.elvaren.fanggo.model.user.vo;

import java.util.List;

public class AnswererParams {

    public String realname;
    public String expert;
    public String job;
    public String company;
    public String title;
    public String introduction;
    public List<String> city;

    public String avatar;
    public String mobile;
    public String sms_code;
    public String nickname;
    public String idcard_url;       // 身份证照片
    public String id_card;          // 身份证号码
    public List<String> nodisplayattr;          // 不开放字段

    public String earnings;

}
