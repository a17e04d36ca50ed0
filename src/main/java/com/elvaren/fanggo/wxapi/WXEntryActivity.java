package com.elvaren.fanggo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.FanggoApplication;
import com.elvaren.fanggo.ui.InformationDetailActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.TopicDetailActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调: 登录授权、分享结果. Each result is passed on as a broadcast to this app only, then the
 * page closes. WXPayEntryActivity reuses it for pay results.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI m_WxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_WxApi = WXAPIFactory.createWXAPI(this, FanggoApplication.WX_APP_ID);
        // An intent the SDK does not recognise gets no callback, so the page closes here.
        if (!m_WxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!m_WxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 登录授权: 空 code 表示失败或取消; the state goes back so the login screen can match its request
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
            Intent intent = new Intent(LoginActivity.BROADCAST_WX_LOGIN_EMPOWER);
            intent.putExtra("code", code);
            intent.putExtra("state", ((SendAuth.Resp) resp).state);
            send(intent);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // 分享结果: the sharing page is not known here, and each page only listens for its own action
            send(new Intent(InformationDetailActivity.FILTER_SHARE_RESULT));
            send(new Intent(TopicDetailActivity.FILTER_SHARE_RESULT));
            send(new Intent(QuesDetailActivity.FILTER_SHARE_RESULT));
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 支付结果: the receivers take any broadcast as paid, so only success is sent
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                send(new Intent(FragmentBaseActivity.PAY_RESULT));
            }
        }
        finish();
    }

    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
