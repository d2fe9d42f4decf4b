package com.galdalia.ramezgalal;

import android.content.Context;

/**
 * Reads the maximum content width, in px, from the max_content_width dimen; 0 means none.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static boolean hasMaxContentWidth(Context context) {
        return getMaxContentWidth(context) > 0;
    }

    public static int getMaxContentWidth(Context context) {
        // getDimensionPixelSize rounds to whole px and gives at least 1 for a nonzero dimension.
        return context.getResources().getDimensionPixelSize(R.dimen.max_content_width);
    }
}
