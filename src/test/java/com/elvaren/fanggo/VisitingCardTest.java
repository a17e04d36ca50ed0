/*
 * Tests the business card page started from the Mine tab. The page loads the logged-in user's card
 * and replaces the avatar and the QR picture through the camera or gallery and a crop step. On
 * submit it checks the fields, saves the card to the backend's cards table and finishes with
 * RESULT_OK, after which an article page shows the card's company and job. The picture and typing
 * helpers are shared with ApplySolverTest. Other tests cover asking for storage permission and
 * check that a cancelled crop or an interrupted camera request leaves the card unchanged.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.ApplySolverTest.choose;
import static com.elvaren.fanggo.ApplySolverTest.crop;
import static com.elvaren.fanggo.ApplySolverTest.fromCamera;
import static com.elvaren.fanggo.ApplySolverTest.fromGallery;
import static com.elvaren.fanggo.ApplySolverTest.type;
import static com.elvaren.fanggo.WalletTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.elvaren.base.ui.myview.cropimg.ClipImageActivity;
import com.elvaren.fanggo.ui.InformationDetailActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyVisitingCardActivity;
import com.elvaren.fanggo.ui.view.MySwitchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My business card, from the Mine tab's card row; shared articles then show it. */
public class VisitingCardTest extends AppTest {

    /** Logs in, taps Mine's card row and opens the card page it starts. */
    private MyVisitingCardActivity openCard(String mobile) throws Exception {
        // The login must come first, because the tests expect the card of whichever user is logged
        // in.
        logIn(mobile);
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_my_card).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyVisitingCardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyVisitingCardActivity.class, intent).setup().get();
    }

    @Test
    public void cardIsLoadedEditedWithNewPicturesAndSavedThenShownOnArticles() throws Exception {
        MyVisitingCardActivity card = openCard("13800000001");
        assertTrue(until(() -> "李明".equals(text(card, R.id.edt_nick_name))));
        assertEquals("广州安居地产", text(card, R.id.edt_company));
        assertEquals("房产顾问", text(card, R.id.edt_job));
        assertTrue(((MySwitchView) card.findViewById(R.id.sw_canshow)).isOn());

        // The avatar comes from the camera and passes through the crop page before its upload
        // toast. The QR picture comes from the gallery once storage permission is granted, and no
        // crop is driven for it here.
        fromCamera(card, card.findViewById(R.id.cimg_icon), 500, 300);
        crop(card);
        assertTrue(until(() -> "头像上传成功".equals(toast())));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fromGallery(card, card.findViewById(R.id.cimg_wxqrcode), 200, 200);
        assertTrue(until(() -> "上传成功".equals(toast())));
        type(card, R.id.edt_job, "销售总监");
        card.findViewById(R.id.tv_submit).performClick();
        // Submitting first shows a progress dialog. Waiting until the latest dialog has a positive
        // button makes sure the confirm dialog, not the progress dialog, is the one pressed.
        assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());

        // The stored card now holds new upload paths for both pictures, different from the seeded
        // ones, and can_show stays 1.
        JSONObject saved = m_Backend.getStore().find("cards", "user_token", "u_lee");
        assertEquals("销售总监", saved.getString("job"));
        assertEquals(1, saved.getInt("can_show"));
        assertTrue(saved.getString("avatar").startsWith("/upload/"));
        assertFalse(saved.getString("avatar").equals("/upload/avatar_lee.png"));
        assertTrue(saved.getString("wx_qrcode").startsWith("/upload/"));
        assertFalse(saved.getString("wx_qrcode").equals("/upload/icon_tool.png"));

        // An article opened afterwards shows the saved company and job joined by " | ".
        InformationDetailActivity article = Robolectric.buildActivity(InformationDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InformationDetailActivity.class).putExtra("infoId", "n1")).setup().get();
        assertTrue(until(() -> "广州安居地产 | 销售总监".equals(text(article, R.id.tv_cardinfo))));
    }

    @Test
    public void submitChecksTheCardAndSavesTheSwitch() throws Exception {
        MyVisitingCardActivity blank = openCard("13800000004");
        // An until whose condition never holds acts as a plain wait, giving the empty card time to
        // load before typing.
        until(() -> false, 1000);
        type(blank, R.id.edt_nick_name, "陈晨");
        blank.findViewById(R.id.tv_submit).performClick();
        // A card without an avatar is refused first, even when it has a nickname.
        assertEquals("请上传个人头像", toast());

        logIn("13800000001");
        // Built directly, without Mine's row. The new login decides which card loads.
        MyVisitingCardActivity card = Robolectric.buildActivity(MyVisitingCardActivity.class).setup().get();
        assertTrue(until(() -> "李明".equals(text(card, R.id.edt_nick_name))));
        View submit = card.findViewById(R.id.tv_submit);
        type(card, R.id.edt_nick_name, "");
        submit.performClick();
        assertEquals("请输入昵称", toast());
        type(card, R.id.edt_nick_name, "李明");
        // A seven-digit number fails the mobile check.
        type(card, R.id.edt_mobile, "1380000");
        submit.performClick();
        assertEquals("请输入有效的手机号", toast());

        // Without new pictures the card keeps its own; the switch turned off hides it from articles.
        type(card, R.id.edt_mobile, "13800000001");
        // The switch toggles through its inner lv_switch_view.
        card.findViewById(R.id.sw_canshow).findViewById(R.id.lv_switch_view).performClick();
        submit.performClick();
        JSONObject saved = m_Backend.getStore().find("cards", "user_token", "u_lee");
        // Polls the record found right after submit until can_show drops to 0. Both pictures keep
        // their seeded paths because no new picture was chosen.
        assertTrue(until(() -> saved.optInt("can_show") == 0));
        assertEquals("/upload/avatar_lee.png", saved.getString("avatar"));
        assertEquals("/upload/icon_tool.png", saved.getString("wx_qrcode"));
    }

    @Test
    public void theGalleryAsksForStorageThenAfterARefusalOpensTheAppSettings() throws Exception {
        MyVisitingCardActivity card = openCard("13800000001");
        // Choosing option 1 for the QR picture without storage permission makes the page request
        // it. Robolectric records the request and starts the system permission-request action.
        choose(card.findViewById(R.id.cimg_wxqrcode), 1);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(card).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(card).getNextStartedActivity().getAction());

        // Once the rationale flag is set for that permission, the same choice opens this app's
        // details settings instead of asking again.
        shadowOf(card.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        choose(card.findViewById(R.id.cimg_wxqrcode), 1);
        Intent settings = shadowOf(card).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.elvaren.fanggo", settings.getDataString());
    }

    @Test
    public void backingOutOfTheCropOrAnInterruptedCameraRequestChangesNothing() throws Exception {
        MyVisitingCardActivity card = openCard("13800000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fromGallery(card, card.findViewById(R.id.cimg_icon), 200, 200);
        Intent clip = shadowOf(card).getNextStartedActivity();
        // The crop page is shown and then backed out of. Its result is handed to the card page by
        // hand, the way the framework delivers a result on return.
        ClipImageActivity page = Robolectric.buildActivity(ClipImageActivity.class, clip).setup().visible().get();
        page.onBackPressed();
        shadowOf(card).receiveResult(clip, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        until(() -> false, 1000);
        // No toast appears, so no upload ran.
        assertEquals("", toast());

        // An empty permission result for request code 3001, as when the camera request is
        // interrupted, starts nothing.
        card.onRequestPermissionsResult(3001, new String[0], new int[0]);
        assertNull(shadowOf(card).getNextStartedActivity());
    }
}
