package com.cytario.prontoforms.utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels with the screen density; usable without a Context.
 */
public final class PixelUtil {

    private PixelUtil() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
