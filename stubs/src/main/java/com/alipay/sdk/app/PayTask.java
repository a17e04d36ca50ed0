/*
 * Stand-in for the Alipay SDK's payment task (not served on Maven Central). Billing is an outside
 * service that is not rebuilt: every payment comes back unpaid, as a cancelled one does
 * (resultStatus 6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderString, boolean showLoading) {
        return "resultStatus={6001};memo={};result={}";
    }
}
