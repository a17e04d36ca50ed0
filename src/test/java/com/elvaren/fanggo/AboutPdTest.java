/*
 * Drives the About screen end to end against the backend the AppTest base holds in m_Backend. Each
 * test reaches AboutPdActivity the way a user does, from the Mine screen, then clicks its rows and
 * checks started intents, toasts, dialogs and the backend's stored tables. Login state comes from
 * logIn with a phone number, and some tests end the session on the server through
 * UserService.logoutAccount to see how the screen handles the refusal. Asynchronous results are
 * awaited with until on a condition. The update tests seed a versions row and follow the flow
 * through the unknown-sources settings screen to the installer intent.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.ui.AboutPdActivity;
import com.elvaren.fanggo.ui.AskahouseWebActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.MineActivity;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Help pages and feedback, log out, and the update check and download. */
public class AboutPdTest extends AppTest {

    /** The page as Mine's lv_about_pd opens it. */
    private AboutPdActivity openAbout(MineActivity mine) {
        // Clicking the row only records the intent in the shadow; the activity is then built from
        // that same intent, so its extras reach it.
        mine.findViewById(R.id.lv_about_pd).performClick();
        Intent about = shadowOf(mine).getNextStartedActivity();
        assertEquals(AboutPdActivity.class.getName(), about.getComponent().getClassName());
        return Robolectric.buildActivity(AboutPdActivity.class, about).setup().get();
    }

    private AboutPdActivity openAbout() throws Exception {
        return openAbout(MineTest.openMine());
    }

    private static void feedback(AboutPdActivity about, String text) {
        about.findViewById(R.id.lv_pd_feedback).performClick();
        ((TextView) about.findViewById(R.id.edt_feedback)).setText(text);
        about.findViewById(R.id.tv_sub_fb).performClick();
    }

    /** The alert the screen shows next (not its loading dialog). */
    private static Dialog shownDialog() throws InterruptedException {
        // A showing dialog that has a tv_positive button; waiting for that button skips the
        // loading dialog shown first.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void helpRowsOpenTheirPagesAndFeedbackIsPosted() throws Exception {
        // The feedback later in this test is stored under this user's token.
        logIn("13800000001");
        AboutPdActivity about = openAbout();
        // The version the app reports; the update tests seed newer ones.
        assertEquals("版本：V1.2.202003261", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // Rows and URLs pair by index: each row opens the in-app web page with its URL in the
        // webUrl extra.
        int[] rows = {R.id.lv_tiwen_xuzhi, R.id.lv_dazhu_xuzhi, R.id.lv_fencheng_rule, R.id.lv_pd_detail,
                R.id.lv_chanjian_wenti, R.id.lv_pvrule};
        String[] urls = {ElvaRenApi.FANGGO_WENTI_XUZHI_URL, ElvaRenApi.FANGGO_DAZHU_XUZHI_URL, ElvaRenApi.FANGGO_FENCHENG_RULE_URL,
                ElvaRenApi.FANGGO_PD_DETAIL_URL, ElvaRenApi.FANGGO_CHANGJIAN_WENTI_URL, ElvaRenApi.FANGGO_PV_RULE_URL};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent web = shadowOf(about).getNextStartedActivity();
            assertEquals(AskahouseWebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra("webUrl"));
        }

        feedback(about, "计算器的税费算错了");
        // The toast is awaited because the result of the post arrives later.
        until(() -> "反馈成功".equals(toast()));
        // A successful post hides the feedback box.
        assertEquals(View.GONE, about.findViewById(R.id.lv_feedback_box).getVisibility());
        // The backend stored exactly one row, holding the text and the user's token.
        List<JSONObject> posted = m_Backend.getStore().table("feedback");
        assertEquals(1, posted.size());
        assertEquals("计算器的税费算错了", posted.get(0).getString("content"));
        assertEquals("u_lee", posted.get(0).getString("user_token"));
    }

    @Test
    public void feedbackNeedsTextALoginAndFiveCharactersAndShowsTheServersRefusal() throws Exception {
        AboutPdActivity about = openAbout();
        // Logged out, there is no logout button.
        assertEquals(View.GONE, about.findViewById(R.id.tv_logout).getVisibility());
        // Empty text is refused before the login is checked.
        feedback(about, "");
        assertEquals("请输入问题描述", toast());
        // Two characters while logged out: the login screen is started for a result before the
        // length is checked.
        feedback(about, "太慢");
        ShadowActivity.IntentForResult login = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        logIn("13800000004");
        feedback(about, "太慢");
        // Once logged in, the same two characters fall short of the five-character minimum.
        assertEquals("为了小编更好的处理问题，请输入不少于5个字的反馈哦！", toast());

        // The session ended on the server (logged out elsewhere): its 1002 is shown.
        dataSource().getService(UserService.class).logoutAccount();
        feedback(about, "页面加载太慢了");
        until(() -> "暂无登录".equals(toast()));
        assertEquals("暂无登录", toast());
        // Neither refused attempt stored a row.
        assertTrue(m_Backend.getStore().table("feedback").isEmpty());
    }

    @Test
    public void logoutEndsTheSessionAndMineShowsTheLoggedOutState() throws Exception {
        logIn("13800000002");
        // The key is kept to prove later that the server dropped it.
        String key = dataSource().getService(SystemService.class).getCurrLoginKey();
        MineActivity mine = MineTest.openMine();
        AboutPdActivity about = openAbout(mine);
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_logout).getVisibility());

        about.findViewById(R.id.tv_logout).performClick();
        // The button hides once the logout has finished.
        until(() -> about.findViewById(R.id.tv_logout).getVisibility() == View.GONE);
        assertNull(dataSource().getService(SystemService.class).getCurrUser());
        // The local key becomes the empty string, not null.
        assertEquals("", dataSource().getService(SystemService.class).getCurrLoginKey());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast announces that the user state changed.
        assertEquals(MineActivity.FILTER_USER_STATE_CHANGE_RESULT, sent.get(sent.size() - 1).getAction());
        // Asks the server directly with the old key; 1002 means the session no longer exists.
        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ANSWERERINFO_API);
        post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("login_key", key)), "UTF-8"));
        assertEquals("the key is gone on the server", 1002, new JSONObject(dataSource().getTransport().invoke(post)).getInt("code"));

        // Back returns RESULT_OK, and passing that result to Mine makes it show the logged-out
        // layout with no balance.
        about.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        shadowOf(mine).receiveResult(about.getIntent(), Activity.RESULT_OK, shadowOf(about).getResultIntent());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.lv_unlogin).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.lv_hadlogin).getVisibility());
        assertEquals("", ((TextView) mine.findViewById(R.id.tv_my_balance)).getText().toString());
    }

    @Test
    public void logoutClearsTheLocalUserEvenWhenTheServerRefuses() throws Exception {
        logIn("13800000002");
        AboutPdActivity about = openAbout();
        // The session is ended on the server first, so the logout call is refused; the local user
        // must still be cleared.
        dataSource().getService(UserService.class).logoutAccount();
        about.findViewById(R.id.tv_logout).performClick();
        until(() -> about.findViewById(R.id.tv_logout).getVisibility() == View.GONE);
        assertNull(dataSource().getService(SystemService.class).getCurrUser());
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // 1.2.202005201 is later than the 1.2.202003261 the app reports, so an update is offered.
        m_Backend.getStore().table("versions").add(new JSONObject().put("version", "1.2.202005201")
                .put("download_url", "/download/fanggo.apk"));
        AboutPdActivity about = openAbout();
        about.findViewById(R.id.lv_update).performClick();
        Dialog update = shownDialog();
        assertEquals("有新的版本，是否更新", title(update));
        update.findViewById(R.id.tv_positive).performClick();

        // Android 8+: the user is first sent to allow installs from this app, then comes back.
        Intent settings = nextStarted(about, 10000);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Saved as zhaiwen.apk in the app's external downloads folder, byte for byte the backend's
        // file.
        File apk = new File(about.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "zhaiwen.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/download/fanggo.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // Returning RESULT_OK from the settings screen lets the install intent start.
        shadowOf(about).receiveResult(settings, Activity.RESULT_OK, null);

        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data path is the saved file.
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void noUpdateIsOfferedForTheSameVersionAndAMissingFileFailsTheDownload() throws Exception {
        // With no versions row, the check finds nothing newer and shows a hint dialog.
        AboutPdActivity about = openAbout();
        about.findViewById(R.id.lv_update).performClick();
        Dialog latest = shownDialog();
        assertEquals("温馨提示", title(latest));
        assertEquals("当前使用的已是最新版本~", ((TextView) latest.findViewById(R.id.tv_content)).getText().toString());
        // The hint is dismissed before the next check.
        latest.findViewById(R.id.tv_positive).performClick();

        // A newer version whose file the backend does not have.
        m_Backend.getStore().table("versions").add(new JSONObject().put("version", "1.2.202005201")
                .put("download_url", "/download/missing.apk"));
        about.findViewById(R.id.lv_update).performClick();
        Dialog update = shownDialog();
        assertEquals("有新的版本，是否更新", title(update));
        update.findViewById(R.id.tv_positive).performClick();
        until(() -> "下载失败".equals(toast()));
        assertEquals("下载失败", toast());
        // A failed download starts nothing.
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
