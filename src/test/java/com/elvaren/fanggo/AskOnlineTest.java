/*
 * Robolectric tests of asking a chosen answerer through AskOnlineActivity. They cover adding
 * pictures from a fake gallery or the camera, checking the answerer's state and the question
 * length, paying through PayDialog, binding a mobile with an SMS code, and asking a follow-up from
 * an answered question. The static helpers are shared with AskRewardTest: galleryOf fills
 * Gallery's static path list and registers it as the media provider, openPicker and returnPicked
 * carry an ImagePickActivity result back to the screen that started it, and shown and
 * tapListButton act on dialogs Robolectric records. Each test checks both the screen and the
 * store's questions table or user balances.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.ui.askahouse.PayDialog;
import com.elvaren.base.ui.myview.ListButtonDialog;
import com.elvaren.fanggo.model.ask.vo.AnswererItemVo;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.AskOnlineActivity;
import com.elvaren.fanggo.ui.ImagePickActivity;
import com.elvaren.fanggo.ui.MyQuesActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Ask a chosen answerer and pay, and bind a mobile number when asking. */
public class AskOnlineTest extends AppTest {

    /**
     * Twenty characters long, so the counter reads 20/340: above the ten-character minimum and
     * under the 340 limit.
     */
    static final String QUESTION = "首付三成的房子现在买合适吗请帮忙分析一下";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown dialog of this class, or null. */
    static <T extends Dialog> T shown(Class<T> type) {
        // Walks every dialog Robolectric recorded as shown. The isShowing check skips dismissed
        // dialogs of the same type, and the first one still showing is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
        }
        return null;
    }

    /** Taps the button of the shown ListButtonDialog that has this label. */
    static void tapListButton(String label) {
        // A ListButtonDialog must be showing; otherwise shown returns null and this line throws
        // NullPointerException. Each child of lv_buttons is a TextView whose text is its label.
        LinearLayout buttons = shown(ListButtonDialog.class).findViewById(R.id.lv_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The device's gallery: MediaStore's images, newest first, as the media provider answers. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that galleryOf can fill it before the provider instance exists. It is shared
         * across tests, which is why galleryOf clears it first.
         */
        static final List<String> PATHS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows use the caller's projection, one [path, id] pair per row with ids from 1.
            // MatrixCursor.addRow throws IllegalArgumentException unless the projection has
            // exactly two columns. Selection, arguments and order are ignored, so rows come in
            // PATHS order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < PATHS.size(); i++) {
                cursor.addRow(new Object[]{PATHS.get(i), i + 1});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns no uri, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts count real pictures in the device's gallery and returns their paths. */
    static List<String> galleryOf(int count) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        // The result of mkdirs is ignored, because the directory may already exist from an earlier
        // test.
        dir.mkdirs();
        Gallery.PATHS.clear();
        for (int i = 0; i < count; i++) {
            File pic = new File(dir, "IMG_" + i + ".png");
            // Each picture is a real PNG copied from the stub backend's files, replacing any file
            // an earlier test left, so the picker and the upload read actual image bytes.
            Files.copy(Paths.get("stubs/backend/pics/cover_news.png"), pic.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Gallery.PATHS.add(pic.getPath());
        }
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Returns a copy, so a later galleryOf call that clears PATHS does not change the list a
        // test holds.
        return new ArrayList<>(Gallery.PATHS);
    }

    /** Opens the picker that caller started and returns it. */
    static ImagePickActivity openPicker(Activity caller) {
        // peek leaves the intent queued. returnPicked later takes it with
        // getNextStartedActivityForResult, so receiveResult answers that same request.
        Intent pick = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
        return Robolectric.buildActivity(ImagePickActivity.class, pick).setup().get();
    }

    /** img_add_pic → 相册 → the picker: its first picture, then 完成, handed back to the screen. */
    static void addFirstGalleryPicture(Activity page) {
        page.findViewById(R.id.img_add_pic).performClick();
        tapListButton("相册");
        ImagePickActivity picker = openPicker(page);
        GridView grid = picker.findViewById(R.id.gridview);
        // Selects the first cell, which is the first path in PATHS. v_headRight is the done
        // button, which finishes the picker with its result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.v_headRight).performClick();
        returnPicked(page, picker);
    }

    /** Hands the picker's result back to the screen that started it. */
    static void returnPicked(Activity caller, ImagePickActivity picker) {
        // The picker must already have finished. Its result code and intent are then delivered to
        // the caller the way onActivityResult would deliver them.
        assertTrue(picker.isFinishing());
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Logs 刘洋 in, who has no mobile number, with his WeChat code. */
    static void logInWithoutMobile() {
        // statusCode 0 is the success the login service reports.
        assertEquals(0, dataSource().getService(UserService.class).loginWeChat("wx-liu").statusCode);
    }

    /** Taps the answerer's ask button in the Ask tab and opens AskOnline, its price loaded. */
    private static AskOnlineActivity askFromAskTab(String solver) throws Exception {
        AskMainActivity main = Robolectric.buildActivity(AskMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_answerner);
        View ask = null;
        // More than two items shows that answerers have loaded beyond the header and the reward
        // row.
        assertTrue(until(() -> list.getAdapter().getCount() > 2));
        // The loop starts after the header views. getView builds a fresh row for the matching
        // item, so the button works even when that row is not laid out. If no item has the token,
        // ask stays null and performClick throws.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (solver.equals(((AnswererItemVo) list.getAdapter().getItem(i)).user_token)) {
                ask = list.getAdapter().getView(i, null, list).findViewById(R.id.btn_operate);
            }
        }
        ask.performClick();
        // getNextStartedActivity consumes the intent, so later checks on main see only later
        // starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AskOnlineActivity.class.getName(), intent.getComponent().getClassName());
        AskOnlineActivity page = Robolectric.buildActivity(AskOnlineActivity.class, intent).setup().get();
        // tv_price is filled only once the answerer's data arrives. Waiting for it keeps the price
        // checks from running before the load.
        assertTrue(until(() -> text(page, R.id.tv_price).length() > 0));
        return page;
    }

    private int questions() {
        // The table size is read before and after an action to show whether a question row was
        // created.
        return m_Backend.getStore().table("questions").size();
    }

    @Test
    public void askAnAnswererWithAPictureAndPayFromTheBalance() throws Exception {
        galleryOf(2);
        logIn("13800000004");
        AskOnlineActivity page = askFromAskTab("u_wang");
        // 8.5折 means 85% of the price: 30 × 0.85 = 25.5. This is the amount later taken from the
        // balance of 100, leaving 74.5.
        assertEquals("￥30(8.5折)", text(page, R.id.tv_price));

        // img_add_pic → 相册 → the picker: one picture, then 完成.
        page.findViewById(R.id.img_add_pic).performClick();
        tapListButton("相册");
        ImagePickActivity picker = openPicker(page);
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // Picks the second of two pictures. Only one slot is filled, so img_select_two stays GONE.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        picker.findViewById(R.id.v_headRight).performClick();
        returnPicked(page, picker);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_one).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.img_select_two).getVisibility());

        ((TextView) page.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        assertEquals("20/340", text(page, R.id.tv_input_limit));
        page.findViewById(R.id.tv_ask_submit).performClick();
        // Submitting creates the question first and then shows the payment dialog with the
        // balance.
        assertTrue(until(() -> shown(PayDialog.class) != null));
        PayDialog pay = shown(PayDialog.class);
        assertEquals("可用余额￥100.00", ((TextView) pay.findViewById(R.id.tv_pay_balance)).getText().toString());

        // The row exists before paying, with status 0. The same stored JSONObject is read again
        // after payment, and its status has become 1.
        JSONObject q = m_Backend.getStore().table("questions").get(questions() - 1);
        assertEquals(QUESTION, q.getString("content"));
        assertEquals("u_wang", q.getString("solver"));
        assertEquals(1, q.getJSONArray("pic").length());
        assertEquals(0, q.getInt("status"));

        pay.findViewById(R.id.btn_pay_balance).performClick();
        assertTrue(until(page::isFinishing));
        assertEquals("提问成功", toast());
        assertEquals(1, q.getInt("status"));
        assertEquals(74.5, m_Backend.getStore().user("u_chen").getDouble("available_balance"), 0.001);

        // The question is in My questions, on the unsolved tab.
        MyQuesActivity mine = Robolectric.buildActivity(MyQuesActivity.class).setup().get();
        // The loop checks each item's type before reading its content, and passes if any one item
        // holds the question text.
        mine.findViewById(R.id.tv_ques_unsolve).performClick();
        ListView unsolved = mine.findViewById(R.id.lv_unsolved_ques);
        assertTrue(until(() -> unsolved.getAdapter() != null && unsolved.getAdapter().getCount() > 0));
        boolean listed = false;
        for (int i = 0; i < unsolved.getAdapter().getCount(); i++) {
            Object item = unsolved.getAdapter().getItem(i);
            listed |= item instanceof QuesInfoVo && QUESTION.equals(((QuesInfoVo) item).content);
        }
        assertTrue(listed);
    }

    @Test
    public void aPictureFromTheCameraOnceAllowedAndDeleteRemovesOne() throws Exception {
        List<String> gallery = galleryOf(1);
        logIn("13800000004");
        AskOnlineActivity page = askFromAskTab("u_lee");

        // 拍照 without the camera permission: the app asks, the user allows, the capture intent goes out.
        page.findViewById(R.id.img_add_pic).performClick();
        tapListButton("拍照");
        // Idling a second lets the permission explanation dialog appear before its confirm button
        // is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is set on the shadow application and the result is delivered by hand, because
        // Robolectric shows no system permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = null;
        // Drains started-for-result intents until the first ACTION_IMAGE_CAPTURE one; any queued
        // before it are skipped.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
             capture == null && (next = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            capture = MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction()) ? next.intent : null;
        }
        assertNotNull("the camera opens", capture);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app supplies the output uri. A real picture is written at that path so the screen
        // can read it as the photo once RESULT_OK arrives with no data intent.
        new File(out.getPath()).getParentFile().mkdirs();
        Files.copy(Paths.get(gallery.get(0)), Paths.get(out.getPath()));
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_one).getVisibility());

        // Then one from the gallery, added to the photo.
        addFirstGalleryPicture(page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_two).getVisibility());

        // img_del_one removes the photo: the gallery picture moves to the first slot.
        page.findViewById(R.id.img_del_one).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_one).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.img_select_two).getVisibility());
        // Reopening the picker from the first slot passes the current selection as the selected
        // extra, which now holds exactly the one gallery path.
        page.findViewById(R.id.img_select_one).performClick();
        Intent again = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(gallery, again.getStringArrayListExtra("selected"));
    }

    @Test
    public void submitChecksTheAnswerersStateAndTheQuestionLength() throws Exception {
        logIn("13800000004");
        // The count taken here shows that none of the rejected submits below created a question.
        int before = questions();
        // A frozen answerer (SolverDetail's tv_ask sends the same intent): the button says so and asks nothing.
        AskOnlineActivity frozen = Robolectric.buildActivity(AskOnlineActivity.class,
                new Intent().putExtra("solvertoken", "u_zhao")).setup().get();
        assertTrue(until(() -> text(frozen, R.id.tv_price).length() > 0));
        // The submit button's text already shows the frozen state, and tapping it only toasts that
        // same text.
        assertEquals("冻结中，暂时无法向该答主提问", text(frozen, R.id.tv_ask_submit));
        ((TextView) frozen.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        frozen.findViewById(R.id.tv_ask_submit).performClick();
        assertEquals("冻结中，暂时无法向该答主提问", toast());

        AskOnlineActivity page = askFromAskTab("u_lee");
        TextView content = page.findViewById(R.id.txt_ques_content);
        content.setText("房子多少钱abcd"); // 5 hanzi + 4 letters = 9
        page.findViewById(R.id.tv_ask_submit).performClick();
        // Nine characters is below the minimum of ten, so the question is refused before any
        // request is made.
        assertEquals("亲，请输入不少于10个字的问题吧", toast());
        // 341 copies of one character, one over the limit: the counter shows 341/340 and submit
        // refuses.
        content.setText(new String(new char[341]).replace('\0', '房'));
        assertEquals("341/340", text(page, R.id.tv_input_limit));
        page.findViewById(R.id.tv_ask_submit).performClick();
        assertEquals("亲，问题太长了，精简一下吧~", toast());
        assertNull(shown(PayDialog.class));
        assertEquals(before, questions());

        // Without an answerer the screen closes.
        AskOnlineActivity none = Robolectric.buildActivity(AskOnlineActivity.class, new Intent()).setup().get();
        // With no solvertoken extra, the screen toasts and finishes during setup.
        assertEquals("缺少id", toast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void anUnboundMobileIsBoundWithItsSmsCodeAndTheQuestionAskedAgain() throws Exception {
        logInWithoutMobile();
        AskOnlineActivity page = askFromAskTab("u_lee");
        int before = questions();
        ((TextView) page.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        page.findViewById(R.id.tv_ask_submit).performClick();
        View panel = page.findViewById(R.id.lv_bind);
        // With no bound mobile, submit shows the bind panel instead of creating a question.
        assertTrue(until(() -> panel.getVisibility() == View.VISIBLE));
        assertEquals(before, questions());

        TextView mobile = page.findViewById(R.id.edt_vfmobile);
        TextView code = page.findViewById(R.id.edt_code);
        TextView send = page.findViewById(R.id.btn_send_code);
        send.performClick();
        // Sending is checked in order: an empty number, then a malformed seven-digit one, then a
        // valid eleven-digit number that is accepted.
        assertEquals("请输入手机号码", toast());
        mobile.setText("1390000");
        send.performClick();
        assertEquals("请输入有效的手机号码", toast());
        mobile.setText("13900000009");
        send.performClick();
        // The countdown starts at 90 seconds. The pattern also accepts 89 or 88 for time that may
        // pass while waiting.
        assertTrue(until(() -> send.getText().toString().matches("已发送\\((90|8[89])s\\)")));
        assertEquals("已发送", toast());
        assertFalse(send.isClickable());
        // The send time is kept as last_get_time in the share_value preferences, so it is positive
        // once a code has gone out.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("share_value", 0).getLong("last_get_time", 0) > 0);
        // The store keeps the code it sent, read here by mobile and bind type in place of a real
        // SMS.
        String sms = m_Backend.getStore().smsCode("13900000009", ElvaRenApi.SMS_TYPE_BIND_MOBILE);
        assertNotNull(sms);
        // Stripping non-digits turns 已发送(89s) into 89, and after 30 more seconds the label must
        // read 59s.
        int left = Integer.parseInt(send.getText().toString().replaceAll("\\D", ""));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals("已发送(" + (left - 30) + "s)", send.getText().toString());
        // Another 60 seconds takes a countdown of at most 90 past zero, which restores the label
        // and makes the button clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isClickable());

        page.findViewById(R.id.tv_bind_mobile).performClick();
        // Binding with an empty code is refused with a toast.
        assertEquals("请输入收到的手机验证码", toast());
        code.setText(sms);
        page.findViewById(R.id.tv_bind_mobile).performClick();
        // A correct code binds the mobile and resubmits the question without another tap: the
        // dialog appears, the panel hides, and exactly one question is added.
        assertTrue(until(() -> shown(PayDialog.class) != null));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("13900000009", m_Backend.getStore().user("u_liu").getString("mobile"));
        assertEquals(before + 1, questions());

        // No balance: the balance payment fails; Alipay comes back unpaid here. The question stays unpaid.
        shown(PayDialog.class).findViewById(R.id.btn_pay_balance).performClick();
        assertTrue(until(() -> "余额不足".equals(toast())));
        shown(PayDialog.class).findViewById(R.id.btn_pay_alipay).performClick();
        assertTrue(until(() -> shown(com.elvaren.base.ui.myview.AlertDialog.class) != null));
        assertEquals("你已取消了本次支付~！", ((TextView) shown(com.elvaren.base.ui.myview.AlertDialog.class)
                .findViewById(R.id.tv_content)).getText().toString());
        // Index before is the question just added, since it was the only one created after the
        // count.
        JSONObject q = m_Backend.getStore().table("questions").get(before);
        // Status 0 is unpaid, after both the failed balance payment and the cancelled Alipay
        // payment; the page stays open for another try.
        assertEquals(0, q.getInt("status"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aFollowUpFromAnAnsweredQuestionIsAskedOfItsAnswererAndLinkedToIt() throws Exception {
        logIn("13800000004");
        QuesDetailActivity detail = Robolectric.buildActivity(QuesDetailActivity.class,
                new Intent().putExtra("quesId", "1001")).setup().get();
        View follow = detail.findViewById(R.id.txt_zhuiwen);
        // Question 1001 in the store has an answer, so once loaded its detail shows the follow-up
        // button.
        assertTrue(until(() -> follow.getVisibility() == View.VISIBLE));
        follow.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AskOnlineActivity.class.getName(), intent.getComponent().getClassName());
        AskOnlineActivity page = Robolectric.buildActivity(AskOnlineActivity.class, intent).setup().get();
        assertTrue(until(() -> "￥20".equals(text(page, R.id.tv_price))));
        ((TextView) page.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        page.findViewById(R.id.tv_ask_submit).performClick();
        assertTrue(until(() -> shown(PayDialog.class) != null));
        List<JSONObject> all = m_Backend.getStore().table("questions");
        JSONObject q = all.get(all.size() - 1);
        assertEquals("u_lee", q.getString("solver"));
        // The follow-up goes to the original answerer and carries relate_question 1001, although
        // it was started from the detail screen, not the answerer list.
        assertEquals(1001, q.getInt("relate_question"));
    }
}
