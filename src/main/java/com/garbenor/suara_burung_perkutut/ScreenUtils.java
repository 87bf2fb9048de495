package com.garbenor.suara_burung_perkutut;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures that ColumnGridLayoutManager sizes its columns by.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The screen's width in portrait, in pixels: the smaller side of the display.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same in both orientations: 1080×1920 gives 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns may grow past the count asked for only in landscape.
     */
    public static boolean canAdjustColumns(Context context) {
        // Portrait, square and undefined orientations all count as not landscape.
        return Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation;
    }
}
