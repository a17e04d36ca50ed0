/*
 * Drives the image picker screen in Robolectric as the reward-question page opens it and as
 * ImageSelectorUtils.openPhoto opens it from a bare activity. The tests check which grid cells are
 * marked, the cap on how many can be picked, and the path list the picker puts in its result
 * intent. The helpers galleryOf, openPicker and returnPicked come from AskOnlineTest. The list
 * galleryOf returns is compared in order against the result extra, so its index i stands for grid
 * position i, and returnPicked hands the picker's result back to the page so the page's thumbnails
 * can be checked.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.AskOnlineTest.galleryOf;
import static com.elvaren.fanggo.AskOnlineTest.openPicker;
import static com.elvaren.fanggo.AskOnlineTest.returnPicked;
import static com.elvaren.fanggo.AskOnlineTest.tapListButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.fanggo.ui.AskRewardActivity;
import com.elvaren.fanggo.ui.ImagePickActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** The gallery grid that ImageSelectorUtils opens, returning the chosen paths. */
public class ImagePickTest extends AppTest {

    /**
     * Goes through the grid's item-click listener as a touch would, passing the position also as
     * the row id. getChildAt counts from the first cell laid out, so a child index equals the
     * adapter position only while the grid shows its top.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * The cell's checkBox1 is VISIBLE when that picture is marked and GONE when it is not.
     */
    private static int checked(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.checkBox1).getVisibility();
    }

    @Test
    public void pickUpToFourPicturesAndChangeThemLater() throws Exception {
        List<String> gallery = galleryOf(5);
        logIn("13800000004");
        AskRewardActivity page = Robolectric.buildActivity(AskRewardActivity.class).setup().get();
        page.findViewById(R.id.img_add_pic).performClick();
        tapListButton("相册");
        ImagePickActivity picker = openPicker(page);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.v_headRight).getVisibility());
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(5, grid.getAdapter().getCount());
        // The taps are deliberately out of grid order, so the result checked below shows that the
        // picker keeps the order of tapping and not the order of positions.
        for (int i : new int[]{3, 0, 1, 2}) {
            tap(grid, i);
        }
        // A fifth tap is refused with a toast, and the first four marks are kept.
        tap(grid, 4);
        assertEquals("最多只能选择4张图片", toast());
        assertEquals(View.GONE, checked(grid, 4));
        assertEquals(View.VISIBLE, checked(grid, 3));
        // v_headRight confirms the choice; its click fills the result intent with the
        // SELECT_RESULT string list.
        picker.findViewById(R.id.v_headRight).performClick();
        assertEquals(Arrays.asList(gallery.get(3), gallery.get(0), gallery.get(1), gallery.get(2)),
                shadowOf(picker).getResultIntent().getStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT));
        returnPicked(page, picker);
        // With four pictures the fourth slot shows and the add button hides, so four is the page's
        // cap as well as the picker's.
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_four).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.img_add_pic).getVisibility());

        // A picture reopens the picker with the four marked; one is let go.
        page.findViewById(R.id.img_select_two).performClick();
        // The reopened picker starts with the page's current paths already marked, and cell 4 is
        // still unmarked.
        picker = openPicker(page);
        grid = picker.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, checked(grid, 0));
        assertEquals(View.GONE, checked(grid, 4));
        tap(grid, 0);
        assertEquals(View.GONE, checked(grid, 0));
        picker.findViewById(R.id.v_headRight).performClick();
        returnPicked(page, picker);
        // Dropping one picture leaves three slots and brings the add button back.
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_three).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.img_select_four).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_add_pic).getVisibility());

        // Back leaves the selection as it was.
        page.findViewById(R.id.img_select_one).performClick();
        picker = openPicker(page);
        // Back finishes with RESULT_CANCELED, and the page keeps its three pictures after
        // returnPicked.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnPicked(page, picker);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_select_three).getVisibility());
    }

    @Test
    public void aSinglePickReturnsAtTheFirstTap() throws Exception {
        List<String> gallery = galleryOf(3);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened for a single picture, with request code 7.
        ImageSelectorUtils.openPhoto(caller, 7, true, 1);
        ImagePickActivity picker = openPicker(caller);
        // In single mode there is no confirm button; the first tap ends the pick.
        assertEquals(View.GONE, picker.findViewById(R.id.v_headRight).getVisibility());
        tap(picker.findViewById(R.id.gridview), 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(gallery.get(2)),
                shadowOf(picker).getResultIntent().getStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT));
    }
}
