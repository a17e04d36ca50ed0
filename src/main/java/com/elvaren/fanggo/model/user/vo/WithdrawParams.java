package com.elvaren.fanggo.model.user.vo;

/**
 * Withdrawal request. money is kept as a string and is not checked here.
 */
public class WithdrawParams {

    /*
        money                    提现金额
        realname                 真实姓名
        alipay_account           支付宝账号
        mobile                   电话号码
        sms_code                 验证码
     */

    public String money;
    public String realname;
    public String alipay_account;
    public String mobile;
    public String sms_code;

    // 提现方式
    public String pay_type;

}
