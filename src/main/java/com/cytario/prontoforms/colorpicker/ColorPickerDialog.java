/*
 * Builds an alert dialog around a ColorPickerView, with two swatches side by side. The left swatch
 * keeps the starting colour. The right one follows the view, because the dialog is the view's
 * listener and recolours that swatch on each change. The outer listener hears only the colour that
 * is current when OK is pressed. The picked colour is saved to and restored from the instance
 * state Bundle under STATE_COLOR, so it survives recreation.
 */
package com.cytario.prontoforms.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Dialog with a ColorPickerView and two swatches, the starting colour and the picked one. OK hands
 * the picked colour to the listener; Cancel only closes.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

    private static final String STATE_COLOR = "colorpicker.color";

    private final ColorPickerView mColorPicker;
    private final View mNewColorView;
    private ColorPickerView.OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);

        // This is 16 dp in pixels, so at density 2 it gives 32 px. It serves as the side and top
        // padding and as the swatches' top margin.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        mColorPicker = new ColorPickerView(context);
        mColorPicker.setColor(initialColor);
        mColorPicker.setOnColorChangedListener(this);
        layout.addView(mColorPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout swatches = new LinearLayout(context);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        View oldColorView = new View(context);
        oldColorView.setBackgroundColor(initialColor);
        mNewColorView = new View(context);
        mNewColorView.setBackgroundColor(mColorPicker.getColor());
        // A width of 0 with weight 1 splits the row evenly between the two swatches, and the
        // height is 40 dp.
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(0, (int) (40 * density), 1f);
        swatchParams.topMargin = padding;
        swatches.addView(oldColorView, swatchParams);
        // The second swatch gets its own copy of the params rather than the same instance.
        swatches.addView(mNewColorView, new LinearLayout.LayoutParams(swatchParams));
        layout.addView(swatches);

        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onColorChanged(mColorPicker.getColor());
                }
            }
        });
        // A null click listener means Cancel only dismisses the dialog and reports nothing.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /**
     * The listener hears the picked colour when OK is pressed.
     */
    public void setOnColorChangedListener(ColorPickerView.OnColorChangedListener listener) {
        mListener = listener;
    }

    public int getColor() {
        return mColorPicker.getColor();
    }

    @Override
    public void onColorChanged(int color) {
        mNewColorView.setBackgroundColor(color);
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(STATE_COLOR, mColorPicker.getColor());
        return state;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onColorChanged is called directly because setColor does not notify listeners. Without
        // that call, the new swatch would keep the initial colour after a restore.
        if (savedInstanceState.containsKey(STATE_COLOR)) {
            mColorPicker.setColor(savedInstanceState.getInt(STATE_COLOR));
            onColorChanged(mColorPicker.getColor());
        }
    }
}
