/*
 * Robolectric tests for GuideView and YMDialog on a plain Activity. guide() builds a GuideView in
 * a layout, records each tap as whether it hit the button area, shows it and idles 100 ms. The
 * guide tests then move the main looper's clock with idle() and idleUntil() to find when the
 * hint's detail view goes. The dialog tests build dialogs through YMDialog, read the title,
 * content and button visibility by id, and use m_Taps for clicks.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.ui.myview.GuideView;
import com.elvaren.base.ui.myview.YMDialog;
import com.elvaren.fanggo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** GuideView (a hint beside an icon, hidden after a while) and YMDialog (a text or list dialog). */
@RunWith(RobolectricTestRunner.class)
public class GuideAndDialogTest {

    private Activity m_Activity;
    /**
     * Filled both by the guide listener ("true" or "false") and by the content dialog's enter
     * button ("enter").
     */
    private final List<String> m_Taps = new ArrayList<String>();

    @Before
    public void open() {
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void guideShowsItsHintThenHidesItAndReportsTaps() {
        GuideView guide = guide();
        // Hide times are measured from this uptime, taken just before the hint is shown.
        long shown = SystemClock.uptimeMillis();
        guide.showGuideText("点这里提问", 2000);
        guide.showButtonText("知道了");
        idle(100);
        assertEquals("点这里提问", guide.getGuideView().getText().toString());
        assertEquals(View.VISIBLE, guide.getButton().getVisibility());
        guide.getButton().performClick();
        guide.getIconView().performClick();
        // A button tap reports true from isButtonArea(); an icon tap reports false.
        assertEquals("[true, false]", m_Taps.toString());

        // It fades out, for 1 s, 1 s (its fade-in) + 2 s after it was shown.
        idleUntil(shown + 2900);
        // The fade cannot end before shown + 4000 ms, so at 2.9 s the detail view is still
        // visible.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.v_detail).getVisibility());
        idleUntil(shown + 4100);
        assertEquals(View.GONE, guide.findViewById(R.id.v_detail).getVisibility());
    }

    @Test
    public void aNewHintCancelsTheOldHintsHideAndNoDelayNeverHides() {
        GuideView guide = guide();
        long first = SystemClock.uptimeMillis();
        // The first hint would hide after 1000 ms; the second one, shown 500 ms later, must cancel
        // that.
        guide.showGuideText("第一条", 1000);
        idle(500);
        long second = SystemClock.uptimeMillis();
        guide.showGuideText("第二条", 3000);
        idleUntil(first + 2500);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.v_detail).getVisibility());
        // An empty text changes nothing.
        guide.showGuideText("");
        assertEquals("第二条", guide.getGuideView().getText().toString());
        // The second hint ends at second + 1000 + 3000 + 1000 ms; 5100 ms is past that.
        idleUntil(second + 5100);
        assertEquals(View.GONE, guide.findViewById(R.id.v_detail).getVisibility());

        guide.showGuideText("一直在");
        // Ten seconds with no delay given leaves the hint showing.
        idle(10000);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.v_detail).getVisibility());
    }

    @Test
    public void contentDialogShowsItsTextAndTheProgramsButtons() {
        YMDialog ym = new YMDialog(m_Activity);
        // The list dialog below shows the two flags in order: the first is the enter button, the
        // second the cancel button.
        final Dialog dialog = ym.createContentDialog("提示", true, true, "确定删除这个问题吗？");
        // The caller sets the enter action; here it records the tap and dismisses, which is why
        // the dialog is closed afterwards.
        ym.getEnterButton().setOnClickListener(v -> {
            m_Taps.add("enter");
            dialog.dismiss();
        });
        dialog.show();
        idle(100);
        assertEquals("提示", text(dialog, R.id.tv_title));
        assertEquals("确定删除这个问题吗？", text(dialog, R.id.tv_content));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        ym.getEnterButton().performClick();
        assertEquals("[enter]", m_Taps.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listDialogShowsTheListAndOnlyTheButtonsAsked() {
        YMDialog ym = new YMDialog(m_Activity);
        Dialog dialog = ym.createListDialog("选择城市", false, true);
        ym.getListView().setAdapter(new ArrayAdapter<String>(m_Activity, android.R.layout.simple_list_item_1, new String[] {"北京", "上海"}));
        // Set after the adapter and before showing; the list then lays out at exactly 200 px.
        ym.setListHeight(200);
        dialog.show();
        idle(100);
        assertEquals(2, ym.getListView().getChildCount());
        assertEquals(200, ym.getListView().getHeight());
        // A list dialog hides the content text view.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_content).getVisibility());
        assertEquals(View.GONE, ym.getEnterButton().getVisibility());
        assertEquals(View.VISIBLE, ym.getCancelButton().getVisibility());
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());

        // No title, no buttons: neither bar shows; a number is a string resource.
        ym = new YMDialog(m_Activity);
        // An int content is read as a string resource id; a null title and both flags false hide
        // the title bar and the button bar.
        dialog = ym.createContentDialog(null, false, false, R.string.app_name);
        assertEquals(View.GONE, dialog.findViewById(R.id.v_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.v_buttons).getVisibility());
        assertEquals(m_Activity.getString(R.string.app_name), text(dialog, R.id.tv_content));
    }

    private GuideView guide() {
        LinearLayout root = new LinearLayout(m_Activity);
        GuideView guide = new GuideView(m_Activity);
        root.addView(guide);
        m_Activity.setContentView(root);
        guide.setOnGuideListener(new GuideView.GuideListener() {
            @Override
            public void onGuide(View v, GuideView g) {
                // g.isButtonArea(v) tells the button apart from the icon for the same callback.
                m_Taps.add(String.valueOf(g.isButtonArea(v)));
            }

            @Override
            public void guide() {
            }
        });
        // show() and then 100 ms of idling let the hint lay out before the tests read it.
        guide.show();
        idle(100);
        return guide;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The fades run whole as they start, moving the clock on by their second. */
    private static void idleUntil(long uptime) {
        // When the clock is already past the target, the wait is zero, never negative.
        idle(Math.max(0, uptime - SystemClock.uptimeMillis()));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
