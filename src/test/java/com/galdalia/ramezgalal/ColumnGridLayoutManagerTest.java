/*
 * Robolectric tests of ColumnGridLayoutManager's column choice. A RecyclerView with a proposed
 * count of 3 is laid out at a chosen width, with or without an explicit measure first, and
 * attached one or more times, before the span count is read.
 */
package com.galdalia.ramezgalal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays the view out at the given width first when measured is set, then attaches it as many
     * times as given, detaching it in between.
     */
    private static int columns(int widthPx, boolean measured, int attachments) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        if (measured) {
            view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, widthPx, 400);
        }
        for (int i = 0; i < attachments; i++) {
            // Swapping in a plain View detaches the RecyclerView, so each pass through the loop is
            // a fresh attach.
            activity.setContentView(new View(activity));
            activity.setContentView(view, new ViewGroup.LayoutParams(widthPx, 400));
            // Runs the posted layout passes so the span count reflects the attach before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    public void picksTheColumnCountClosestToTheMaxContentWidth() {
        // 1200 px max width over 3 proposed columns: 400 px a column is the ideal.
        assertEquals(3, columns(1000, true, 1));
        assertEquals(3, columns(800, true, 1));
        assertEquals(6, columns(2400, true, 1));
    }

    @Test
    public void aViewWithNoWidthGetsItsCountOnceLaidOut() {
        // With no explicit measure, the width comes only from the content view's layout params,
        // yet the same count of 6 results.
        assertEquals(6, columns(2400, false, 1));
    }

    @Test
    public void reattachingKeepsTheCount() {
        // Two attaches, measured or not, must leave the count at 6 rather than recomputing it
        // differently.
        assertEquals(6, columns(2400, true, 2));
        assertEquals(6, columns(2400, false, 2));
    }
}
