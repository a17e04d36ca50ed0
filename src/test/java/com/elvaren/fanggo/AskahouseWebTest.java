/*
 * Drives the in-app web page screen under Robolectric. open builds the activity from an intent
 * carrying either webUrl plus params or raw content, and the tests then read back what its WebView
 * loaded. tapTelLink passes a tel: address to the page's WebViewClient, expects a dialog, clicks
 * one of its buttons by position and checks that the dialog closed. Each started intent is taken
 * with getNextStartedActivity right after its tap, so every button's intent is checked before the
 * next tap.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AskahouseWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A help or ad page in the app's web view, and its tel: links. */
public class AskahouseWebTest extends AppTest {

    /**
     * putExtras copies the caller's extras onto an explicit intent for the activity, and setup
     * runs create, start and resume, so the page has been asked to load before a test reads the
     * WebView.
     */
    static AskahouseWebActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AskahouseWebActivity.class).putExtras(extras);
        return Robolectric.buildActivity(AskahouseWebActivity.class, intent).setup().get();
    }

    /** Follows a tel: link in the page and taps the dialog's button at index. */
    static void tapTelLink(WebView web, int index) {
        // True means the client handles the tel: link itself instead of letting the WebView load
        // it; the tests expect this number back in each intent or on the clipboard.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:020-12345678"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(R.id.lv_buttons)).getChildAt(index).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePageLoadsWithJavaScriptAndATelLinkOffersCallCopyAndContacts() {
        String help = ElvaRenApi.FANGGO_BASE_API + "/index/?#/help/question_help";
        AskahouseWebActivity screen = open(new Intent().putExtra("webUrl", help).putExtra("params", ""));
        WebView web = screen.findViewById(R.id.lv_webview);
        assertEquals(help, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("宅问", ((TextView) screen.findViewById(R.id.tvHeaderTitle)).getText().toString());

        tapTelLink(web, 0);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:020-12345678", call.getData().toString());
        tapTelLink(web, 1);
        // Copy puts the bare number on the clipboard, without the tel: prefix, and shows the 已复制
        // toast.
        assertEquals("020-12345678", ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("已复制", toast());
        tapTelLink(web, 2);
        Intent insert = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The new-contact intent carries the number under secondary_phone, while the
        // insert-or-edit intent checked next carries it under phone.
        assertEquals("020-12345678", insert.getStringExtra("secondary_phone"));
        tapTelLink(web, 3);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals("020-12345678", edit.getStringExtra("phone"));

        // Other links stay in the web view, which loads them itself; back with no history closes the page.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, help + "/next"));
        // Nothing was started for the ordinary link, so no earlier intent is left unread either.
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.img_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBareAddressGetsHttpsParamsFollowAndContentShowsWithoutAddress() {
        WebView web = open(new Intent().putExtra("webUrl", "www.example.com/a").putExtra("params", "?from=app"))
                .findViewById(R.id.lv_webview);
        assertEquals("https://www.example.com/a?from=app", shadowOf(web).getLastLoadedUrl());

        WebView content = open(new Intent().putExtra("content", "<p>说明</p>")).findViewById(R.id.lv_webview);
        // With content and no webUrl, no URL is loaded and the HTML goes through
        // loadDataWithBaseURL instead.
        assertNull(shadowOf(content).getLastLoadedUrl());
        assertEquals("<p>说明</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);

        // Cancel closes the tel: dialog and does nothing else.
        AskahouseWebActivity screen = open(new Intent().putExtra("webUrl", "https://www.example.com/").putExtra("params", ""));
        WebView page = screen.findViewById(R.id.lv_webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
