/*
 * Covers login from the app's side: mobile plus SMS code, the checks made before sending and
 * submitting, and WeChat sign-in. In WeChat sign-in the auth answer reaches the waiting login
 * screen through WXEntryActivity. Each login screen is opened through Mine's unlogged row, so it
 * carries the same intent its caller starts. Success is read from the screen's result code, the
 * current user in SystemService, the user's database file, the last broadcast and the used-up SMS
 * code in the store. installWechat registers a package that the opensdk accepts as WeChat; without
 * it the WeChat button only shows a toast.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Log in with mobile and SMS code, and WeChat sign-in: the app's side. */
public class LoginTest extends AppTest {

    /** The login screen as Mine's lv_unlogin opens it. */
    private LoginActivity openLogin() throws Exception {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_unlogin).performClick();
        // Mine starts login for a result, so the login's RESULT_OK comes back to Mine.
        Intent login = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    private static SystemService system() {
        // dataSource is AppTest's; SystemService holds the current user after a login.
        return dataSource().getService(SystemService.class);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void mobileAndSmsCodeLogIn() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.edt_mobile, "13800000004");
        login.findViewById(R.id.btn_send_code).performClick();
        until(() -> "已发送".equals(toast()));
        // The code is read straight from the backend store, the way the SMS would deliver it.
        String code = m_Backend.getStore().smsCode("13800000004", ElvaRenApi.SMS_TYPE_LOGIN);
        assertEquals(6, code.length());
        TextView send = login.findViewById(R.id.btn_send_code);
        // After sending, the button shows the seconds left and can't be tapped again.
        assertTrue("a 90 s countdown", send.getText().toString().matches("已发送\\(\\d+s\\)") && !send.isClickable());

        type(login, R.id.edt_code, code);
        // Tapping the agree image accepts the agreement; without it the submit stops at the
        // agreement toast, as the next test shows.
        login.findViewById(R.id.user_register_view_agree_img).performClick();
        login.findViewById(R.id.btn_submit).performClick();
        until(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        AnswererInfo user = system().getCurrUser();
        assertEquals("陈晨", user.nickname);
        assertEquals("u_chen", user.user_token);
        // Login creates a database named by the user's token.
        assertTrue("the user's private database", RuntimeEnvironment.getApplication().getDatabasePath("u_chen").exists());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(LoginActivity.FILTER_USER_STATE_CHANGE_RESULT, sent.get(sent.size() - 1).getAction());
        // A code works only once, and the store drops it after the login.
        assertNull("the code is used up", m_Backend.getStore().smsCode("13800000004", ElvaRenApi.SMS_TYPE_LOGIN));
    }

    @Test
    public void loginRefusesMissingFieldsTheAgreementOffAndAWrongCode() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_send_code).performClick();
        assertEquals("请输入手机号码", toast());
        // Ten digits starting with 2 is refused as not a valid mobile.
        type(login, R.id.edt_mobile, "2380000000");
        login.findViewById(R.id.btn_send_code).performClick();
        assertEquals("请输入有效的手机号码", toast());

        type(login, R.id.edt_mobile, "13800000004");
        // Checks run in order: the mobile first, then the code, then the agreement. Each one stops
        // the submit with its own toast.
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入收到的短信验证码", toast());
        type(login, R.id.edt_code, "000000");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("请您同意用户协议喔", toast());

        // No code was sent for this mobile: the server answers 4003 and the screen stays.
        login.findViewById(R.id.user_register_view_agree_img).performClick();
        login.findViewById(R.id.btn_submit).performClick();
        until(() -> toast().startsWith("登录失败"));
        assertEquals("登录失败：验证码错误", toast());
        assertFalse(login.isFinishing());
        assertNull(system().getCurrUser());
    }

    @Test
    public void wechatAuthResultSignsTheWaitingLoginScreenIn() throws Exception {
        installWechat();
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_login_wechat).performClick();
        // The auth request is started from the application; its state extra is what a genuine
        // answer must echo.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String state = request.getStringExtra("_wxapi_sendauth_req_state");

        // A code that doesn't come back with the request's state logs nobody in.
        login.sendBroadcast(new Intent(LoginActivity.BROADCAST_WX_LOGIN_EMPOWER)
                .putExtra("code", "wx-liu").setPackage(login.getPackageName()));
        assertFalse(until(login::isFinishing, 1000));
        assertNull(system().getCurrUser());

        // WeChat answers through the app's WXEntryActivity, which passes the code on.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-liu";
        // Echoing the request's state is what makes the screen accept this code.
        resp.state = state;
        entry.onResp(resp);
        // WXEntryActivity finishes right after handing the code on.
        assertTrue(entry.isFinishing());
        until(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("刘洋", system().getCurrUser().nickname);
    }

    @Test
    public void wechatLoginWithoutTheAppOrWithARefusedAuthLogsNobodyIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_login_wechat).performClick();
        // With no WeChat package installed, the button only shows a toast and starts nothing.
        assertEquals("亲，你还没安装微信哦~", toast());

        installWechat();
        login.findViewById(R.id.btn_login_wechat).performClick();
        SendAuth.Resp resp = new SendAuth.Resp();
        // A cancelled auth carries an error code and no code.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        // The failure reaches the login screen through the main looper, so the test idles it
        // before reading the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微信登录授权失败", toast());
        assertFalse(login.isFinishing());
        assertNull(system().getCurrUser());
    }

    /** Stands for the WeChat app: a package com.tencent.mm signed with the certificate the opensdk checks. */
    private static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The opensdk checks the package's signature against this certificate; a package with
        // another signature is not taken as WeChat.
        wechat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** The WeChat app's signing certificate, as the opensdk compares it (WXApiImplComm.validateAppSignature). */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b30090603550406130238363112301006035504081309"
            + "4775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79"
            + "204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d697465"
            + "64313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63"
            + "656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa2"
            + "41be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df58"
            + "2d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a"
            + "3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd77"
            + "32a13fff7b891499";
}
