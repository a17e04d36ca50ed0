/*
 * Checks pure helpers and one permission wrapper by giving them fixed inputs and comparing the
 * outputs. They cover HTML reduced to text by two routes, list joining, counting whole days, the
 * AUTO_LOGIN config flag and checks that all of a set of permissions are granted. The tests share
 * no state; only the permission test builds an activity, and it grants permissions through
 * Robolectric's shadow application.
 */
package com.elvaren.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.elvaren.base.tool.HtmlFormater;
import com.elvaren.base.tool.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** HtmlFormater, Utils, SysConfig and the static PermissionHelper. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * One hour in milliseconds; the L keeps products such as 75 * HOUR in long arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void htmlFormaterKeepsOnlyTheText() {
        // Tags and their attributes go, while the text between them stays, spaces included.
        assertEquals("买房要看 地段", HtmlFormater.htmlTotext("<p class=\"a\">买房<b>要</b>看 <i>地段</i></p>"));
        // Comments (a '>' inside them too) and scripts, whatever their case, add nothing.
        assertEquals("abc", HtmlFormater.htmlTotext("a<!-- 注释 > 还是注释 -->b<SCRIPT>if (x<y) go();</script>c"));
        assertEquals("  房价\n    涨了", HtmlFormater.htmlTotext("<pre>  房价\n    涨了</pre>"));
        // Entities are left as written, unlike in Utils.decodeHTML below.
        assertEquals("&nbsp;", HtmlFormater.htmlTotext("&nbsp;"));
        assertEquals("", HtmlFormater.htmlTotext(""));
    }

    @Test
    public void htmlFormaterOnUnclosedTagsCommentsAndScripts() {
        // A '<' with no '>' after it is text; a comment or script left open runs to the end.
        assertEquals("1 < 2", HtmlFormater.htmlTotext("1 < 2"));
        // The '>' inside the unclosed comment does not end it.
        assertEquals("a", HtmlFormater.htmlTotext("a<!-- b > c"));
        assertEquals("a", HtmlFormater.htmlTotext("a<script>var b = 1;"));
    }

    @Test
    public void utilsJoinAndDecode() {
        assertEquals("1、2、3", Utils.joinList(Arrays.asList(1, 2, 3), "、"));
        // A null separator joins the items with nothing between them.
        assertEquals("ab", Utils.joinList(Arrays.asList("a", "b"), null));
        assertEquals("", Utils.joinList(Collections.emptyList(), ","));
        assertEquals("", Utils.joinList(null, ","));
        // Closing p tags and br become newlines, and &lt;, &gt; and &nbsp; are decoded to '<', '>'
        // and a space.
        assertEquals("第一段\n第二段\n换行<b> 完\n",
                Utils.decodeHTML("<p>第一段</p><p>第二段<br>换行&lt;b&gt;&nbsp;完</p>"));
        assertEquals(null, Utils.decodeHTML(null));
    }

    @Test
    public void utilsCountWholeDays() {
        Date now = new Date();
        // Whole days, rounded down: 23 h gives 0 and 49 h gives 2; the order of the arguments sets
        // the sign, so -25 h gives -1.
        assertEquals(0, Utils.getDayCount(new Date(now.getTime() - 23 * HOUR), now));
        assertEquals(2, Utils.getDayCount(new Date(now.getTime() - 49 * HOUR), now));
        assertEquals(-1, Utils.getDayCount(now, new Date(now.getTime() - 25 * HOUR)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Takes the time as yyyy-MM-dd HH:mm:ss text; 75 h back counts as 3 days.
        assertEquals("今天", Utils.getTimePassString(format.format(new Date(now.getTime() - HOUR))));
        assertEquals("3天前", Utils.getTimePassString(format.format(new Date(now.getTime() - 75 * HOUR))));
    }

    @Test
    public void sysConfigIsTrueOnlyForOne() {
        // Only the exact value "1" is true; "true", the empty string and null are false, and null
        // does not throw.
        assertTrue(new SysConfig(SysConfig.AUTO_LOGIN, "1", new Date()).isTrue());
        for (String value : new String[] {"0", "true", "", null}) {
            assertFalse(value, new SysConfig(SysConfig.AUTO_LOGIN, value, new Date()).isTrue());
        }
    }

    @Test
    public void permissionHelperChecksAllAndAsksForThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
        // Only one of the two permissions is granted, so the all-granted check must fail.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(PermissionHelper.checkPermissionAllGranted(activity, both));
        // The request asks for the whole array, the granted one too, with request code 7.
        PermissionHelper.requestPermissionAllGranted(activity, both, 7);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(both, asked.requestedPermissions);
        assertEquals(7, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionHelper.checkPermissionAllGranted(activity, both));
    }
}
