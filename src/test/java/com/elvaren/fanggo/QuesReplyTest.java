/*
 * Robolectric tests for the answer screen: one test reaches it from the question detail screen and
 * checks the draft, the picture, the submit and the result sent back; the other opens it directly
 * and exercises the camera and gallery sources, the four-picture limit and the minimum answer
 * length. Pictures are temp copies of a stub image, and a gallery pick is simulated by handing the
 * picker's intent a result that carries SELECT_RESULT paths. open() and text() are shared with
 * QuesDetailTest.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.QuesDetailTest.open;
import static com.elvaren.fanggo.QuesDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.fanggo.ui.ImagePickActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.QuesReplyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/** The answerer answers from the question, with a draft and pictures. */
public class QuesReplyTest extends AppTest {

    /**
     * Long enough to pass the ten-character minimum.
     */
    private static final String ANSWER = "天河区的华阳小学、体育东路小学都很不错，对口小区房价较高。";

    @Test
    public void answererAnswersWithADraftAndAPicture() throws Exception {
        logIn("13800000001");
        QuesDetailActivity page = open("1003");
        page.findViewById(R.id.btn_to_reply).performClick();
        // Started for result, so the detail page can reload when the answer comes back.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(QuesReplyActivity.class.getName(), asked.intent.getComponent().getClassName());

        // openReply also asserts the question text, so both tests must land on the content of
        // question 1003.
        QuesReplyActivity reply = openReply(asked.intent);
        pickFromGallery(reply, picture());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.img_select_one).getVisibility());
        ((TextView) reply.findViewById(R.id.edt_reply_content)).setText(ANSWER);
        // Saves a draft; the next openReply on the same intent restores its text and picture.
        reply.findViewById(R.id.tv_save_demo).performClick();
        assertEquals("保存成功", toast());

        // Opened again, the draft is back; submitting sends text and picture.
        QuesReplyActivity again = openReply(asked.intent);
        assertEquals(ANSWER, text(again, R.id.edt_reply_content));
        assertEquals(View.VISIBLE, again.findViewById(R.id.img_select_one).getVisibility());
        again.findViewById(R.id.tv_submit).performClick();
        // The screen finishes once the server accepts the answer.
        until(again::isFinishing);
        JSONObject q = m_Backend.getStore().question(1003);
        assertEquals(ANSWER, q.optString("answer"));
        // Status 2 after answering.
        assertEquals(2, q.optInt("status"));
        assertEquals(1, q.getJSONArray("answer_pic").length());
        assertTrue(q.getJSONArray("answer_pic").getString(0).startsWith("/upload/"));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        // Back on the question, it reloads and shows the answer.
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        until(() -> ANSWER.equals(text(page, R.id.txt_answer)));
        assertEquals(ANSWER, text(page, R.id.txt_answer));
        // Once the question is answered, the reply button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.btn_to_reply).getVisibility());
    }

    @Test
    public void picturesFromTheCameraUpToFourAndAShortAnswerIsRefused() throws Exception {
        logIn("13800000001");
        // Opened directly with only quesId and the FROM_MY_ANSWER source.
        QuesReplyActivity reply = openReply(new Intent(RuntimeEnvironment.getApplication(), QuesReplyActivity.class)
                .putExtra("quesId", "1003").putExtra("from", QuesReplyActivity.FROM_MY_ANSWER));
        // The camera permission is granted so that the camera button starts the capture without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // A cancelled capture adds nothing; a taken one fills the first slot.
        ShadowActivity.IntentForResult camera = chooseSource(reply, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled capture returns RESULT_CANCELED with null data.
        shadowOf(reply).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, reply.findViewById(R.id.img_select_one).getVisibility());
        camera = chooseSource(reply, 0);
        // RESULT_OK with null data is enough to fill a slot.
        shadowOf(reply).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.img_select_one).getVisibility());

        // The gallery returns the whole selection: four pictures hide the add button.
        String pic = picture();
        // One camera picture plus four picks fills four slots, not five, and hides the add button.
        pickFromGallery(reply, pic, pic, pic, pic);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.img_select_four).getVisibility());
        assertEquals(View.GONE, reply.findViewById(R.id.img_add_pic).getVisibility());
        // Deleting the second picture shifts the later ones down, so the fourth slot empties and
        // the add button returns.
        reply.findViewById(R.id.img_del_two).performClick();
        assertEquals(View.GONE, reply.findViewById(R.id.img_select_four).getVisibility());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.img_add_pic).getVisibility());

        ((TextView) reply.findViewById(R.id.edt_reply_content)).setText("很好的小区");
        reply.findViewById(R.id.tv_submit).performClick();
        // The five characters typed are under the ten-character minimum.
        assertEquals("亲，还没够10个字呢，回复得再详细点吧", toast());
        assertFalse(reply.isFinishing());
        // The store's answer stays empty, so nothing was sent.
        assertEquals("", m_Backend.getStore().question(1003).optString("answer"));
    }

    /** QuesReply opened by intent, with the question loaded. */
    private static QuesReplyActivity openReply(Intent intent) throws InterruptedException {
        QuesReplyActivity reply = Robolectric.buildActivity(QuesReplyActivity.class, intent).setup().get();
        until(() -> text(reply, R.id.tv_ques_content).length() > 0);
        // Both tests use question 1003, whose text is checked here.
        assertEquals("天河区哪些小区对口的小学比较好？", text(reply, R.id.tv_ques_content));
        return reply;
    }

    /** img_add_pic, then the source dialog's button (0 camera, 1 gallery); returns what it starts. */
    private static ShadowActivity.IntentForResult chooseSource(QuesReplyActivity reply, int button) {
        reply.findViewById(R.id.img_add_pic).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons)).getChildAt(button).performClick();
        return shadowOf(reply).getNextStartedActivityForResult();
    }

    /** Picks from the gallery: the picker returns these paths as the selection. */
    private static void pickFromGallery(QuesReplyActivity reply, String... paths) {
        ShadowActivity.IntentForResult picker = chooseSource(reply, 1);
        assertEquals(ImagePickActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The result carries the paths as an ArrayList under SELECT_RESULT.
        Intent result = new Intent().putStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT, new ArrayList<>(Arrays.asList(paths)));
        shadowOf(reply).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /** A picture file on the device. */
    private static String picture() throws Exception {
        File file = File.createTempFile("pick", ".png");
        // A temp copy gives a real file path, and a fresh one for each call.
        Files.copy(new File("stubs/backend/pics/avatar_lee.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getAbsolutePath();
    }
}
