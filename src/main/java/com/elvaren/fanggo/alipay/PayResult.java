/*
 * Parses Alipay's semicolon-separated result string into status, result and memo, and maps status
 * codes to boolean checks.
 */
package com.elvaren.fanggo.alipay;

import android.text.TextUtils;

// 支付结果模型
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A null or empty raw string leaves all three fields null, so every status check returns
     * false.
     */
    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult))
            return;

        // Each piece is matched by its key prefix and its value extracted with gatValue; a later
        // piece with the same prefix overwrites an earlier value.
        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = gatValue(resultParam, "resultStatus");
            }
            if (resultParam.startsWith("result")) {
                result = gatValue(resultParam, "result");
            }
            if (resultParam.startsWith("memo")) {
                memo = gatValue(resultParam, "memo");
            }
        }
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo
                + "};result={" + result + "}";
    }

    /**
     * Returns the text between "key={" and the last "}" of the piece; for example, "memo={ok}"
     * yields "ok". A piece without "}" makes substring throw.
     */
    private String gatValue(String content, String key) {
        String prefix = key + "={";
        return content.substring(content.indexOf(prefix) + prefix.length(),
                content.lastIndexOf("}"));
    }

    /**
     * @return the resultStatus
     */
    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    //9000	    订单支付成功
    public boolean isPaySuccess() {
        // The literal is compared against the field, so a null status gives false rather than an
        // exception.
        return "9000".equals(this.resultStatus);
    }
    //8000	    正在处理中
    public boolean isHanding() {
        return "8000".equals(this.resultStatus);
    }
    //4000	    订单支付失败
    public boolean isFail() {
        return "4000".equals(this.resultStatus);
    }
    //6001	    用户中途取消
    public boolean isCancel() {
        return "6001".equals(this.resultStatus);
    }
    //6002	    网络连接出错
    public boolean isNetError() {
        return "6002".equals(this.resultStatus);
    }
}
