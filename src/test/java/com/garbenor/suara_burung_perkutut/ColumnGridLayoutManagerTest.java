/*
 * Checks that ColumnGridLayoutManager, asked for 2 columns, switches to 3 in a wide landscape
 * window only after the RecyclerView is laid out, and keeps 2 in portrait. showGrid puts the grid
 * into a real activity. Idling the main looper runs layout; before that the width is 0 and the
 * requested span count still applies.
 */
package com.garbenor.suara_burung_perkutut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(grid);
        return grid;
    }

    @Test
    @Config(qualifiers = "w1080dp-h720dp-land-mdpi")
    public void landscapeGridTakesThreeColumnsOnceMeasured() {
        RecyclerView grid = showGrid();
        GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(0, grid.getWidth());
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1080, grid.getWidth());
        assertEquals(3, manager.getSpanCount());

        Activity activity = (Activity) grid.getContext();
        // Detaching and reattaching the grid forces a fresh layout; the span count is expected to
        // stay 3 rather than revert to 2.
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w720dp-h1080dp-port-mdpi")
    public void portraitGridKeepsTheColumnsAskedFor() {
        RecyclerView grid = showGrid();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(720, grid.getWidth());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
