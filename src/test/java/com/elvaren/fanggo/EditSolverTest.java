/*
 * Tests an answerer editing the profile. openForm logs in as the answerer, taps 修改资料 on the Mine
 * screen and opens the edit form from that intent, waiting until the server's cities fill it.
 * verify moves to step 2, has an SMS code made on the test backend, types it or a different one
 * and submits. The tests then compare the form's result, its toast and the backend's stored user;
 * a wrong code must leave both the stored title and the open form unchanged.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.ApplySolverTest.chooseCities;
import static com.elvaren.fanggo.ApplySolverTest.crop;
import static com.elvaren.fanggo.ApplySolverTest.fromGallery;
import static com.elvaren.fanggo.ApplySolverTest.type;
import static com.elvaren.fanggo.WalletTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvaren.fanggo.ui.EditSolverActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.view.MySwitchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** An answerer edits the profile, from the Mine tab's operate button. */
public class EditSolverTest extends AppTest {

    /** From Mine, opens the profile form filled from the server. */
    private EditSolverActivity openForm() throws Exception {
        // This number belongs to the answerer u_lee, whose Mine screen offers 修改资料 on btn_operate.
        logIn("13800000001");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals("修改资料", text(mine, R.id.btn_operate));
        mine.findViewById(R.id.btn_operate).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(EditSolverActivity.class.getName(), intent.getComponent().getClassName());
        EditSolverActivity edit = Robolectric.buildActivity(EditSolverActivity.class, intent).setup().get();
        // 广州、深圳 appearing marks the point where the server's profile has filled the form.
        assertTrue(until(() -> "广州、深圳".equals(text(edit, R.id.txt_citys))));
        return edit;
    }

    /** Goes to step 2, has the code sent, types it (or a wrong one) and submits. */
    private void verify(EditSolverActivity edit, boolean wrongCode) throws Exception {
        edit.findViewById(R.id.tv_next).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lv_verify).getVisibility());
        edit.findViewById(R.id.btn_send_code).performClick();
        // The code is generated on the test backend for this number and the modify type, so it is
        // read back from the store rather than guessed.
        assertTrue(until(() -> m_Backend.getStore().smsCode("13800000001", ElvaRenApi.SMS_TYPE_MODIFY) != null));
        String code = m_Backend.getStore().smsCode("13800000001", ElvaRenApi.SMS_TYPE_MODIFY);
        // The wrong code is chosen to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(edit, R.id.edt_code, wrongCode ? (code.equals("000000") ? "111111" : "000000") : code);
        edit.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void profileIsFilledFromTheServerAndSavedThere() throws Exception {
        EditSolverActivity edit = openForm();
        assertEquals("李明", text(edit, R.id.edt_real_name));
        // The real name is shown but cannot be edited.
        assertFalse(edit.findViewById(R.id.edt_real_name).isEnabled());
        assertEquals("广州安居地产", text(edit, R.id.edt_zhiwei));
        assertEquals("资深房产顾问", text(edit, R.id.edt_title));
        assertEquals("20", text(edit, R.id.edt_price));
        assertEquals("13800000001", text(edit, R.id.edt_mobile));
        assertTrue(((MySwitchView) edit.findViewById(R.id.sw_mobile)).isOff());
        assertTrue(((MySwitchView) edit.findViewById(R.id.sw_job)).isOn());

        // A 300 by 400 gallery image is picked for the avatar and cropped, and the upload is
        // reported by a toast before the form is saved.
        fromGallery(edit, edit.findViewById(R.id.cimg_icon), 300, 400);
        crop(edit);
        assertTrue(until(() -> "头像上传成功".equals(toast())));
        chooseCities(edit, 2);
        assertEquals("广州、深圳、佛山", text(edit, R.id.txt_citys));
        type(edit, R.id.edt_title, "首席房产顾问");
        type(edit, R.id.edt_price, "35");
        // The switch is toggled by clicking its inner lv_switch_view; the saved no_display_attr
        // checked below is what the server stores after this form is sent.
        edit.findViewById(R.id.sw_mobile).findViewById(R.id.lv_switch_view).performClick();
        verify(edit, false);
        assertTrue(until(edit::isFinishing));

        assertEquals("修改成功，我们将尽快审核并通过！", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject me = m_Backend.getStore().user("u_lee");
        assertEquals("首席房产顾问", me.getString("title"));
        assertEquals("35", me.getString("ask_price"));
        // A third city, 440600, is added after the two existing codes, in the order they were
        // chosen.
        assertEquals("[\"440100\",\"440300\",\"440600\"]", me.getJSONArray("city").toString());
        assertEquals("[\"introduction\"]", me.getJSONArray("no_display_attr").toString());
        assertTrue(me.getString("avatar").startsWith("/upload/"));
        // The avatar path is a new upload, not the seeded file.
        assertFalse(me.getString("avatar").equals("/upload/avatar_lee.png"));
    }

    @Test
    public void aWrongCodeSavesNothingAndKeepsTheForm() throws Exception {
        EditSolverActivity edit = openForm();
        type(edit, R.id.edt_title, "首席房产顾问");
        verify(edit, true);
        assertTrue(until(() -> "验证码错误".equals(toast())));
        assertFalse(edit.isFinishing());
        // The server still holds the old title, so nothing from the form was saved.
        assertEquals("资深房产顾问", m_Backend.getStore().user("u_lee").getString("title"));
    }
}
