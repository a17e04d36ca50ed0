/*
 * Drives the slide-show pager, the picture strip and the horizontal list adapter inside a
 * Robolectric activity whose main looper the tests advance by hand. Each test builds a widget
 * under m_Root and feeds it URLs and m_Handler. It then moves the looper with idle or frames, so
 * posted work and page scrolls run before it checks the page in view, the drawn pictures or the
 * messages m_Handler recorded. A local HttpServer held back by a CountDownLatch lets two tests
 * check the state both before and after a download lands.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.myview.HorizontalListAdapter;
import com.elvaren.base.ui.myview.HorizontalListView;
import com.elvaren.base.ui.myview.SlideListView;
import com.elvaren.base.ui.myview.SlideShowView;
import com.elvaren.fanggo.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.Backend;

/** SlideShowView (looping pages of pictures), SlideListView (a strip of pictures) and HorizontalListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class SlidesTest {

    /**
     * A file URI of the app icon read from the source tree, so the pictures need no server; the
     * tests append query suffixes such as ?1 so each page or item gets its own URL string.
     */
    private static final String PICTURE = new File("src/main/res/drawable/icon.png").toURI().toString();

    private FragmentBaseActivity m_Activity;
    private LinearLayout m_Root;
    /**
     * Messages m_Handler received, in arrival order, for this test only; assertions compare its
     * toString, such as "[what 3]".
     */
    private final List<String> m_Messages = new ArrayList<String>();
    /**
     * Runs on the main looper, which the tests advance with idle.
     */
    private final Handler m_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Records what, plus the slide position when obj is a SlideClickInfo; a strip tap
            // carries no such obj and shows as the bare what.
            m_Messages.add(msg.what + (msg.obj instanceof SlideShowView.SlideClickInfo ? " " + ((SlideShowView.SlideClickInfo) msg.obj).position : ""));
        }
    };

    @Before
    public void open() throws Exception {
        // Both widgets take their image cache from the app's base activity. It loads the app's
        // services, which read the backend's address once: the stand-in is started first, so the
        // tests that run after these still reach it.
        Backend.running();
        m_Activity = Robolectric.buildActivity(FragmentBaseActivity.class).setup().get();
        m_Root = new LinearLayout(m_Activity);
        m_Root.setOrientation(LinearLayout.VERTICAL);
        // The vertical root becomes the content view, so every widget the tests add is measured
        // and laid out in the activity's window.
        m_Activity.setContentView(m_Root);
    }

    @Test
    public void slideShowPagesBothWaysAndReportsTheTappedPage() {
        // Four pages; the shown text is the title, a space, then the page counter.
        SlideShowView show = slideShow(PICTURE + "?1", PICTURE + "?2", PICTURE + "?3", PICTURE + "?4");
        assertEquals("一 1/4", shownPage(show));
        // Steps from the pager's current item, so the test does not depend on which item index the
        // first page sits at.
        show.viewPager.setCurrentItem(show.viewPager.getCurrentItem() + 1);
        // A page change only shows once the scroll has been drawn through.
        frames();
        assertEquals("二 2/4", shownPage(show));
        // Two steps back from page 2 pass page 1 and wrap to the last page: 2, 1, 4.
        for (int i = 0; i < 2; i++) {
            show.viewPager.setCurrentItem(show.viewPager.getCurrentItem() - 1);
            frames();
        }
        assertEquals("四 4/4", shownPage(show));
        // Tapping the page in view, the fourth, reports OPERATION_CLICK with position 3.
        page(show).performClick();
        // Lets the posted message reach m_Handler.
        idle(100);
        assertEquals("[" + SlideShowView.OPERATION_CLICK + " 3]", m_Messages.toString());
    }

    @Test
    public void slideShowOfOneOrTwoPicturesShowsItsPagesBothWays() {
        assertEquals("一 1/1", shownPage(slideShow(PICTURE + "?1")));

        SlideShowView show = slideShow(PICTURE + "?1", PICTURE + "?2");
        assertEquals("一 1/2", shownPage(show));
        show.viewPager.setCurrentItem(show.viewPager.getCurrentItem() + 1);
        frames();
        assertEquals("二 2/2", shownPage(show));
        // With two pages, two steps back from page 2 go 2, 1, 2, so the pager wraps here too.
        for (int i = 0; i < 2; i++) {
            show.viewPager.setCurrentItem(show.viewPager.getCurrentItem() - 1);
            frames();
        }
        assertEquals("二 2/2", shownPage(show));
    }

    @Test
    public void slideShowPicturesArriveOnThePagesAlreadyShown() throws Exception {
        // Holds every request to the server until counted down, so the page is checked before its
        // picture arrives.
        CountDownLatch go = new CountDownLatch(1);
        HttpServer server = pictureServer(go);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
            // One picture on every page: it is fetched once.
            SlideShowView show = slideShow(url, url, url, url);
            ImageView picture = page(show).findViewById(R.id.img_ad);
            // Nothing is drawn while the server is still waiting on the latch.
            assertNull(picture.getDrawable());
            go.countDown();
            // Polls up to 40 times 50 ms, two seconds in all, sleeping so the download thread can
            // finish and idling so work posted to the main looper is applied.
            for (int i = 0; i < 40 && picture.getDrawable() == null; i++) {
                Thread.sleep(50);
                idle(0);
            }
            assertNotNull(picture.getDrawable());
        } finally {
            // stop(0) closes the server without waiting for open exchanges, and it runs even when
            // an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void slideListShowsThePicturesOfItsUrlsAndReportsATap() throws Exception {
        SlideListView strip = new SlideListView(m_Activity);
        m_Root.addView(strip);
        // The two URLs differ only in their query, so the strip gets two items.
        strip.setData(Arrays.asList(PICTURE + "?a", PICTURE + "?b"), m_Handler);
        HorizontalListView list = strip.findViewById(R.id.lv_images);
        // Waits up to two seconds until both item pictures have a drawable.
        for (int i = 0; i < 40 && drawn(list) < 2; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(2, drawn(list));
        // 70 % of the 320 px screen wide, at 750:400.
        ImageView first = list.getChildAt(0).findViewById(R.id.img_pd);
        assertEquals("224x170", first.getWidth() + "x" + first.getHeight());

        // A down and an up at one point with no move between form a tap on the first item.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        // Runs what the tap posted, so its message reaches m_Handler.
        idle(500);
        // The strip's tap message has no SlideClickInfo obj, so only its what is recorded.
        assertEquals("[" + SlideListView.OPERATION_CRAFT_CLICK + "]", m_Messages.toString());

        // New data goes into the same strip.
        strip.setData(Arrays.asList(PICTURE + "?c"), m_Handler);
        // A second setData leaves one child in the strip and replaces the list's data: the adapter
        // now counts one picture.
        assertEquals(1, strip.getChildCount());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void slideListKeepsALateDownloadOffAnItemViewReusedForAnotherPicture() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        HttpServer server = pictureServer(go);
        try {
            SlideListView strip = new SlideListView(m_Activity);
            m_Root.addView(strip);
            // Item 0 comes from the held-back server and item 1 from the local file.
            strip.setData(Arrays.asList("http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png", PICTURE + "?b"), m_Handler);
            HorizontalListView list = strip.findViewById(R.id.lv_images);
            // Only item 1 can draw while the server waits, so this waits for one drawable.
            for (int i = 0; i < 40 && drawn(list) < 1; i++) {
                Thread.sleep(50);
                idle(0);
            }
            // The first item's view is bound to the second picture, as a scroll reuses it, while
            // the first picture is still on its way.
            View reused = list.getChildAt(0);
            // getView with a convertView rebinds the existing item view to position 1, as a
            // scrolling list would.
            list.getAdapter().getView(1, reused, list);
            ImageView picture = reused.findViewById(R.id.img_pd);
            Drawable shown = picture.getDrawable();
            assertNotNull(shown);
            go.countDown();
            // Releases the first download, then waits up to two seconds for the drawable to
            // change; the loop simply runs out if it never does.
            for (int i = 0; i < 40 && picture.getDrawable() == shown; i++) {
                Thread.sleep(50);
                idle(0);
            }
            // The late picture for position 0 must not replace the one bound for position 1.
            assertSame(shown, picture.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void horizontalListAdapterFillsFivePlaceholders() {
        HorizontalListView list = new HorizontalListView(m_Activity, null);
        m_Root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        list.setAdapter(new HorizontalListAdapter(m_Activity));
        idle(100);
        // Four item views are laid out while the adapter reports five items; the fourth holds the
        // placeholder text.
        assertEquals(4, list.getChildCount());
        assertEquals("XXXXXX", ((TextView) list.getChildAt(3).findViewById(R.id.txt_pd)).getText().toString());
        assertEquals(5, list.getAdapter().getCount());
    }

    private SlideShowView slideShow(String... urls) {
        // Only four titles, so the helper takes at most four URLs; a fifth would index past the
        // array.
        String[] titles = {"一", "二", "三", "四"};
        List<SlideShowView.ShowInfo> pages = new ArrayList<SlideShowView.ShowInfo>();
        for (int i = 0; i < urls.length; i++) {
            pages.add(new SlideShowView.ShowInfo(urls[i], titles[i]));
        }
        SlideShowView show = new SlideShowView(m_Activity);
        m_Root.addView(show, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        show.setData(pages, m_Handler);
        // Lets the work setData posted run, so the first page is laid out before the caller
        // asserts.
        idle(100);
        return show;
    }

    /** The page in view: the one the pager has scrolled to. */
    private static View page(SlideShowView show) {
        ViewPager pager = show.viewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager sets pages side by side and scrolls to the current one, so the page in
            // view is the child whose left edge equals scrollX; in the middle of a scroll no child
            // matches.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static String shownPage(SlideShowView show) {
        View page = page(show);
        return ((TextView) page.findViewById(R.id.tv_title)).getText() + " " + ((TextView) page.findViewById(R.id.tv_page)).getText();
    }

    /** Serves the app icon to any path once go is counted down. */
    private static HttpServer pictureServer(CountDownLatch go) throws IOException {
        // Port 0 picks a free port; getAddress().getPort() gives the one in use.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
        server.createContext("/", exchange -> {
            try {
                // Each request waits here, on the server's thread, until the test releases it.
                go.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the picture.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Counts item views whose img_pd picture already has a drawable; each child must hold an
     * ImageView with that id.
     */
    private static int drawn(ViewGroup list) {
        int drawn = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            drawn += ((ImageView) list.getChildAt(i).findViewById(R.id.img_pd)).getDrawable() != null ? 1 : 0;
        }
        return drawn;
    }

    /** Drawn frames of 16 ms: the pager scrolls as the screen is drawn. */
    private void frames() {
        // A 320 by 480 bitmap as the target; each frame advances 16 ms, so 40 frames cover 640 ms.
        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            idle(16);
            // Drawing the decor view gives the pager its computeScroll calls, which move it along
            // its scroll.
            m_Activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
