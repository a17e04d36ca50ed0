/*
 * Walks the answerer application screen with helpers that other tests reuse. picture writes a JPEG
 * into the app's picture folder. fromGallery and fromCamera return it as the result the screen
 * waits for. crop confirms the clip screen, chooseCities picks rows on the city page, and served
 * reads an uploaded image back over HTTP. filledForm chains these from the Mine tab into a
 * complete form. The tests then cover the SMS verify step and stored application, each validation
 * toast in order, the camera permission path, and confirming cities before they load.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.WalletTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.ui.myview.cropimg.ClipImageActivity;
import com.elvaren.fanggo.ui.ApplySolverActivity;
import com.elvaren.fanggo.ui.CitySeletedActivity;
import com.elvaren.fanggo.ui.ImagePickActivity;
import com.elvaren.fanggo.ui.MineActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

/** A plain user applies to become an answerer, from the Mine tab's operate button. */
public class ApplySolverTest extends AppTest {

    /**
     * An ID number the form accepts; the validation test swaps in variants to get refusals, then
     * restores it.
     */
    static final String ID_CARD = "440106199001011235";

    /** A JPEG of w×h pixels in the app's picture folder, as a gallery or camera leaves one. */
    static File picture(int w, int h) throws Exception {
        // Writes into getAppSecondPath, creating it if needed. The nanoTime name keeps successive
        // pictures in one test apart. Only the size matters to the tests.
        File dir = new File(((FanggoApplication) RuntimeEnvironment.getApplication()).getAppSecondPath());
        dir.mkdirs();
        File file = new File(dir, "pic" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Taps the picture view, picks item (0 camera, 1 gallery) of the dialog it opens. */
    static void choose(View picture, int item) {
        // item indexes the children of lv_buttons in the latest dialog directly.
        picture.performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons)).getChildAt(item).performClick();
    }

    /** Picks a w×h picture from the gallery the screen opened when the picture view was tapped. */
    static void fromGallery(Activity screen, View picture, int w, int h) throws Exception {
        choose(picture, 1);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
        // The result mimics the picker: select_result holds a list with the one new picture's
        // path.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(picture(w, h).getPath()))));
    }

    /**
     * Stands in for the media provider's scan_file, which the host lacks: starting the camera with a
     * file Uri (target SDK below 30) has it scanned. It hands the file's own Uri back.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only call has behaviour; the remaining overrides return null or 0 so the provider can be
         * registered.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Takes a w×h photo with the camera the screen opened, into the file it named. */
    static void fromCamera(Activity screen, View picture, int w, int h) throws Exception {
        // The provider is registered under authority media and camera permission is granted up
        // front, so choosing the camera starts the capture intent at once instead of asking.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File shot = picture(w, h);
        choose(picture, 0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is moved to the path the screen put in EXTRA_OUTPUT, where it will look for
        // the photo; the camera result carries no intent data.
        assertTrue(shot.renameTo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Confirms the crop screen the screen opened and hands its result back. */
    static void crop(Activity screen) {
        Intent clip = shadowOf(screen).getNextStartedActivity();
        assertEquals(ClipImageActivity.class.getName(), clip.getComponent().getClassName());
        // The crop screen is built visible and confirmed with v_headRight; its OK result intent is
        // handed back as is.
        ClipImageActivity page = Robolectric.buildActivity(ClipImageActivity.class, clip).setup().visible().get();
        page.findViewById(R.id.v_headRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(screen).receiveResult(clip, Activity.RESULT_OK, shadowOf(page).getResultIntent());
    }

    /** Chooses cities (by position) on the city page the screen opened from txt_citys. */
    static void chooseCities(Activity screen, int... positions) throws Exception {
        screen.findViewById(R.id.txt_citys).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CitySeletedActivity.class.getName(), intent.getComponent().getClassName());
        CitySeletedActivity page = Robolectric.buildActivity(CitySeletedActivity.class, intent).setup().visible().get();
        ListView list = page.findViewById(R.id.lv_citys);
        // Waits for the city list to load; populateItems then creates the row views so getChildAt
        // returns each position's row.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        shadowOf(list).populateItems();
        for (int position : positions) {
            // The position also serves as the item id.
            list.performItemClick(list.getChildAt(position), position, position);
        }
        page.findViewById(R.id.v_headRight).performClick();
        // The page's result code and intent are passed back unchanged, whatever they are.
        shadowOf(screen).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** The picture the backend serves under this relative path. */
    BufferedImage served(String path) throws Exception {
        // Reads over HTTP from the backend's local port; the path is joined directly after the
        // port.
        return ImageIO.read(new URL("http://127.0.0.1:" + m_Backend.getPort() + path));
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** From Mine, opens the application with the avatar, ID card, cities and every field filled. */
    private ApplySolverActivity filledForm(MineActivity mine) throws Exception {
        mine.findViewById(R.id.btn_operate).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(ApplySolverActivity.class.getName(), intent.getComponent().getClassName());
        ApplySolverActivity apply = Robolectric.buildActivity(ApplySolverActivity.class, intent).setup().get();

        // The avatar goes through gallery, crop and upload; the toast shows the upload finished.
        fromGallery(apply, apply.findViewById(R.id.cimg_icon), 400, 300);
        crop(apply);
        assertTrue(until(() -> "头像上传成功".equals(toast())));

        // Storage read permission is granted before the camera path, since fromCamera grants only
        // CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fromCamera(apply, apply.findViewById(R.id.add_idcard), 320, 200);
        assertTrue(until(() -> "上传成功".equals(toast())));
        assertEquals(View.VISIBLE, apply.findViewById(R.id.img_idcard).getVisibility());

        // Positions 0 and 1 are the first two cities listed, shown joined by 、.
        chooseCities(apply, 0, 1);
        assertEquals("广州、深圳", text(apply, R.id.txt_citys));

        type(apply, R.id.edt_real_name, "陈晨");
        type(apply, R.id.edt_nickname, "晨哥");
        type(apply, R.id.edt_zhiwei, "越秀地产");
        type(apply, R.id.edt_title, "置业顾问");
        type(apply, R.id.edt_shanchang, "新房 二手房");
        type(apply, R.id.edt_price, "25");
        type(apply, R.id.edt_idcard, ID_CARD);
        // new char[120] holds 120 '\0' characters, so replace yields 120 copies of 房, inside the
        // 100 to 200 range the form checks.
        type(apply, R.id.edt_introduction, new String(new char[120]).replace('\0', '房'));
        return apply;
    }

    @Test
    public void applicationIsSentWithItsPicturesAndMineShowsItUnderReview() throws Exception {
        logIn("13800000004");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals("申请答主", text(mine, R.id.btn_operate));
        ApplySolverActivity apply = filledForm(mine);
        assertEquals("13800000004", text(apply, R.id.edt_mobile));
        // Tapping the mobile switch is what puts mobile into the no_display_attr checked below.
        apply.findViewById(R.id.sw_mobile).findViewById(R.id.lv_switch_view).performClick();

        // Next swaps the form for the verify panel, which shows the mobile to verify.
        apply.findViewById(R.id.tv_next).performClick();
        assertEquals(View.VISIBLE, apply.findViewById(R.id.lv_verify).getVisibility());
        assertEquals(View.GONE, apply.findViewById(R.id.scroll_main).getVisibility());
        assertEquals("13800000004", text(apply, R.id.edt_vfmobile));
        apply.findViewById(R.id.btn_send_code).performClick();
        // The code is taken from the store once the backend has made one for the apply SMS type.
        assertTrue(until(() -> m_Backend.getStore().smsCode("13800000004", ElvaRenApi.SMS_TYPE_APPLY) != null));
        type(apply, R.id.edt_code, m_Backend.getStore().smsCode("13800000004", ElvaRenApi.SMS_TYPE_APPLY));
        apply.findViewById(R.id.btn_submit).performClick();
        // A dialog with tv_positive marks the submission as done; the stored application is read
        // after it.
        assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive) != null));

        JSONObject sent = m_Backend.getStore().find("answerer_applies", "user_token", "u_chen");
        assertNotNull(sent);
        assertEquals("陈晨", sent.getString("realname"));
        assertEquals("越秀地产", sent.getString("company"));
        assertEquals(ID_CARD, sent.getString("id_card"));
        // The two chosen cities arrive as their codes.
        assertEquals("[\"440100\",\"440300\"]", sent.getJSONArray("city").toString());
        assertEquals("[\"mobile\",\"introduction\"]", sent.getJSONArray("no_display_attr").toString());
        // The avatar is the server's square crop of the 400×300 upload, the ID card the upload itself.
        BufferedImage avatar = served(sent.getString("avatar"));
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // Below 300 because a square crop of a 400×300 picture cannot exceed its shorter side.
        assertTrue(avatar.getWidth() < 300);
        // The ID card keeps the camera picture's width of 320.
        assertEquals(320, served(sent.getString("idcard_url")).getWidth());
        assertEquals(2, m_Backend.getStore().user("u_chen").getInt("auth_status"));

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(apply.isFinishing());
        // filledForm already took Mine's own request intent, so a new Intent naming
        // ApplySolverActivity stands for that request when the result is delivered.
        shadowOf(mine).receiveResult(new Intent(mine, ApplySolverActivity.class), shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        assertEquals("等待审核", text(mine, R.id.btn_operate));
    }

    @Test
    public void nextStepChecksTheFormAndAWrongCodeIsRefused() throws Exception {
        logIn("13800000004");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        // Built directly rather than from Mine and with nothing filled, so the first check, the
        // avatar, is the one that fails.
        ApplySolverActivity apply = Robolectric.buildActivity(ApplySolverActivity.class).setup().get();
        apply.findViewById(R.id.tv_next).performClick();
        assertEquals("请先上传个人头像", toast());

        apply = filledForm(mine);
        View next = apply.findViewById(R.id.tv_next);
        type(apply, R.id.edt_idcard, "440106199001011234"); // a wrong check digit
        next.performClick();
        assertEquals("请填写真实合法的身份证号码", toast());
        type(apply, R.id.edt_idcard, "440106199002301234"); // born on 30 February
        next.performClick();
        assertEquals("请填写真实合法的身份证号码", toast());
        type(apply, R.id.edt_idcard, ID_CARD);
        // Then the price: 1.5 is below the minimum of 2.
        type(apply, R.id.edt_price, "1.5");
        next.performClick();
        assertEquals("亲，咱是专业的，咨询价格不低于2元吧!", toast());
        type(apply, R.id.edt_price, "25");
        // 99 characters is one short of the minimum of 100; 100 further down passes, so the bound
        // is inclusive.
        type(apply, R.id.edt_introduction, new String(new char[99]).replace('\0', '房'));
        next.performClick();
        assertEquals("请填写100-200字的自我介绍", toast());
        // A failed check leaves the verify panel hidden.
        assertEquals(View.GONE, apply.findViewById(R.id.lv_verify).getVisibility());

        type(apply, R.id.edt_introduction, new String(new char[100]).replace('\0', '房'));
        next.performClick();
        assertEquals(View.VISIBLE, apply.findViewById(R.id.lv_verify).getVisibility());
        // Submitting with an empty code is refused at once. A wrong code goes to the backend,
        // which refuses it and stores no application.
        apply.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入收到的手机验证码", toast());
        type(apply, R.id.edt_code, "000000");
        apply.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> "验证码错误".equals(toast())));
        assertFalse(apply.isFinishing());
        assertTrue(m_Backend.getStore().table("answerer_applies").isEmpty());
    }

    @Test
    public void cameraAsksForItsPermissionAndOpensOnceGranted() throws Exception {
        logIn("13800000004");
        ApplySolverActivity apply = Robolectric.buildActivity(ApplySolverActivity.class).setup().get();
        choose(apply.findViewById(R.id.cimg_icon), 0);
        // Without the permission, choosing the camera starts nothing. After a second of looper
        // time a dialog with btn_confirm is up, and confirming it requests CAMERA.
        assertNull(shadowOf(apply).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(apply).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric records the request and starts the system permission intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(apply).getNextStartedActivity().getAction());

        Robolectric.setupContentProvider(MediaScanner.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by calling the callback with the recorded request code; the
        // screen then starts the capture intent.
        apply.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(apply).getNextStartedActivity();
        assertNotNull(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }

    @Test
    public void confirmingCitiesBeforeTheListLoadsAsksForOne() throws Exception {
        logIn("13800000004");
        CitySeletedActivity page;
        synchronized (m_Backend) { // the stand-in answers under this lock: the city list can't arrive yet
            ApplySolverActivity apply = Robolectric.buildActivity(ApplySolverActivity.class).setup().get();
            apply.findViewById(R.id.txt_citys).performClick();
            Intent intent = shadowOf(apply).getNextStartedActivity();
            page = Robolectric.buildActivity(CitySeletedActivity.class, intent).setup().visible().get();
            // Confirming while no city has been chosen, and none can be yet, must show the toast
            // and keep the page open.
            page.findViewById(R.id.v_headRight).performClick();
        }
        assertEquals("请选择至少一个城市！", toast());
        assertFalse(page.isFinishing());
        // Once the lock is released the list still loads, so the page stays usable.
        ListView list = page.findViewById(R.id.lv_citys);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
    }
}
