/*
 * Shows a fixed palette of 28 color swatches, plus a preview of the chosen color and a button that
 * asks the listener to open an advanced picker. The constructor stores the starting color and
 * builds the content view. Each swatch carries its color as an Integer tag, and a shared click
 * handler reads that tag into mColor and repaints the preview. The caller reads the final choice
 * through getColor, typically from a dialog button.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class SimpleColorPickerDialog extends AlertDialog {

    /**
     * The entries pair by index with the swatch views view0 to view27 built in init, so the array
     * and the view list must keep the same order and length: 20 hues, then 8 greys.
     */
    private static final int[] COLORS = new int[] {
            Color.rgb(255, 0, 0), 		/*  0 -  #F00 */
            Color.rgb(255, 77, 0), 		/*  1 */
            Color.rgb(255, 153, 0), 	/*  2 */
            Color.rgb(255, 230, 0), 	/*  3 */
            Color.rgb(204, 255, 0), 	/*  4 */
            Color.rgb(128, 255, 0), 	/*  5 */
            Color.rgb(51, 255, 0), 		/*  6 */
            Color.rgb(0, 255, 25), 		/*  7 */
            Color.rgb(0, 255, 102), 	/*  8 */
            Color.rgb(0, 255, 178), 	/*  9 */
            Color.rgb(0, 255, 255), 	/* 10 */
            Color.rgb(0, 178, 255), 	/* 11 */
            Color.rgb(0, 102, 255), 	/* 12 */
            Color.rgb(0, 26, 255), 		/* 13 */
            Color.rgb(51, 0, 255), 		/* 14 */
            Color.rgb(128, 0, 255), 	/* 15 */
            Color.rgb(204, 0, 255), 	/* 16 */
            Color.rgb(255, 0, 229), 	/* 17 */
            Color.rgb(255, 0, 153), 	/* 18 */
            Color.rgb(255, 0, 77), 		/* 19 */
            Color.rgb(0, 0, 0), 		/* 20 - #000 */
            Color.rgb(36, 36, 36), 		/* 21 */
            Color.rgb(73, 73, 73), 		/* 22 */
            Color.rgb(109, 109, 109), 	/* 23 */
            Color.rgb(146, 146, 146), 	/* 24 */
            Color.rgb(182, 182, 182),	/* 25 */
            Color.rgb(219, 219, 219), 	/* 26 */
            Color.rgb(255, 255, 255) 	/* 27 - #FFF */
    };

    public interface OnColorChangedListener {
        public void openAdvancedDialog();
    }

	private OnColorChangedListener mListener;
    /**
     * Starts as the color passed in and changes with each swatch click; it is not applied anywhere
     * until a caller reads it.
     */
    private int mColor;

    public SimpleColorPickerDialog(Context context, OnColorChangedListener listener,
            int color) {

        super(context);

        mListener = listener;
        mColor = color;

        // The view is built inside the constructor, so the listener and the starting color must
        // already be set, as they are in the two lines above.
        init();
    }

    protected void init() {

    	LayoutInflater inflater = getLayoutInflater();
    	View view = inflater.inflate(R.layout.simple_select_color_layout, null, false);
    	
    	final Button button = (Button)view.findViewById(R.id.advanced);
    	button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only asks the listener to open the advanced picker; this dialog does not dismiss
                // itself here.
                mListener.openAdvancedDialog();
            }
        });
    	
    	final View selectedColor = view.findViewById(R.id.selected_color);
    	selectedColor.setBackgroundColor(mColor);
    	
    	View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
            	// The tag was set in the loop below as Integer.valueOf(COLORS[i]), so unboxing it
            	// gives the swatch's exact color.
            	mColor = ((Integer)v.getTag()).intValue();
                selectedColor.setBackgroundColor(mColor);
            }
        };
    	
    	View[] views = new View[]{
        		view.findViewById(R.id.view0),
        		view.findViewById(R.id.view1),
        		view.findViewById(R.id.view2),
        		view.findViewById(R.id.view3),
        		view.findViewById(R.id.view4),
        		view.findViewById(R.id.view5),
        		view.findViewById(R.id.view6),
        		view.findViewById(R.id.view7),
        		view.findViewById(R.id.view8),
                view.findViewById(R.id.view9),
                view.findViewById(R.id.view10),
                view.findViewById(R.id.view11),
                view.findViewById(R.id.view12),
                view.findViewById(R.id.view13),
                view.findViewById(R.id.view14),
                view.findViewById(R.id.view15),
                view.findViewById(R.id.view16),
                view.findViewById(R.id.view17),
                view.findViewById(R.id.view18),
                view.findViewById(R.id.view19),
        		view.findViewById(R.id.view20),
        		view.findViewById(R.id.view21),
        		view.findViewById(R.id.view22),
        		view.findViewById(R.id.view23),
        		view.findViewById(R.id.view24),
                view.findViewById(R.id.view25),
                view.findViewById(R.id.view26),
                view.findViewById(R.id.view27)
        };
    	
    	// The loop runs over views.length and indexes COLORS with i, so a view list longer than
    	// COLORS would throw ArrayIndexOutOfBoundsException.
    	for(int i = 0; i < views.length; i++) {
    		views[i].setOnClickListener(listener);
    		views[i].setBackgroundColor(COLORS[i]);
    		views[i].setTag(Integer.valueOf(COLORS[i]));
    	}

        // The view is set before the dialog is shown, so buttons that callers add later appear
        // with this content.
        setView(view);
    }

    public int getColor() {
        return mColor;
    }
}
