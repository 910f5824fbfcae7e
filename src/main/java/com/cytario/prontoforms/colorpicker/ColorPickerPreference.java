package com.cytario.prontoforms.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;

import com.cytario.prontoforms.SketchPadActivity;
import com.cytario.prontoforms.UserSettings;

/**
 * The sketch pad's drawing colour as a preference. The summary holds the colour as "#AARRGGBB";
 * showDialog builds mDialog starting from it, and a colour confirmed there is stored as the sketch
 * pad colour and applied to the activity set with setActivity.
 */
public class ColorPickerPreference extends Preference implements ColorPickerView.OnColorChangedListener {

    /**
     * Set by showDialog. The caller shows it (DrawingColorSelectDialog returns it from
     * onCreateDialog).
     */
    public ColorPickerDialog mDialog;

    private Activity mActivity;

    public ColorPickerPreference(Context context) {
        super(context);
    }

    /**
     * Builds mDialog with the summary's colour, or the stored sketch pad colour when the summary is
     * not a colour. A non-null state is the dialog's saved state and is restored into it.
     */
    public void showDialog(Bundle state) {
        int color;
        try {
            color = convertToColorInt(String.valueOf(getSummary()));
        } catch (IllegalArgumentException e) {
            color = UserSettings.getInstance().getSketchPadColor();
        }

        mDialog = new ColorPickerDialog(getContext(), color);
        mDialog.setOnColorChangedListener(this);
        if (state != null) {
            mDialog.onRestoreInstanceState(state);
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onColorChanged(int color) {
        UserSettings.getInstance().setSketchPadColor(color);
        setSummary(convertToARGB(color));

        if (mActivity instanceof SketchPadActivity) {
            ((SketchPadActivity) mActivity).updatePaintPreferences();
        }
    }

    /**
     * For example 0xFF2E2E2E gives "#FF2E2E2E".
     */
    public static String convertToARGB(int color) {
        return String.format("#%02X%02X%02X%02X", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; throws IllegalArgumentException for anything else.
     */
    public static int convertToColorInt(String argb) {
        return Color.parseColor(argb);
    }
}
