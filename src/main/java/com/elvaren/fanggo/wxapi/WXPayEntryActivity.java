package com.elvaren.fanggo.wxapi;

/**
 * 微信支付回调. WeChat sends pay results to this class name; WXEntryActivity handles them.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
