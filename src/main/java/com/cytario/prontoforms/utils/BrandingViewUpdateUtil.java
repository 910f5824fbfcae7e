/*
 * Chooses an activity theme from the stored branding and whether the primary_alternate color is
 * white; some combinations set no theme, leaving the activity's own.
 */
package com.cytario.prontoforms.utils;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.dao.Branding;
import com.cytario.prontoforms.data.BrandingOpenHelper;

/**
 * Utility class for setting up theme.
 */
public final class BrandingViewUpdateUtil {

    /**
     * Call before the activity creates its views, since a theme set later does not restyle views
     * already inflated.
     */
    public static void setTheme(final Activity activity) {
        Branding branding = BrandingOpenHelper.getInstance(activity).getBranding();
        final int primaryAlternate = ResourcesCompat.getColor(activity.getResources(), R.color.primary_alternate, null);

        // With branding, a light theme always gets the legacy light style; a dark one changes only
        // when primary_alternate is white.
        if (branding != null) {
            if (!branding.isDarkTheme()) {
                activity.setTheme(R.style.ProntoForms_Light_Legacy);
            } else if (primaryAlternate == Color.WHITE) {
                activity.setTheme(R.style.ProntoForms_Dark_Alternate);
            }
        } else {
            // Without branding, the theme changes only for a white primary_alternate.
            if (primaryAlternate == Color.WHITE) {
                activity.setTheme(R.style.ProntoForms_Light_Alternate);
            }
        }
    }
}
