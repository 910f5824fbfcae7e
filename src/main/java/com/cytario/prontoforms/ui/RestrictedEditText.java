/*
 * Edit text that checks restriction settings before running context-menu text actions. Select-all
 * always runs, paste needs the paste permission, and any other action, such as copy or cut, needs
 * the copy permission. A denied action shows a short toast and returns false.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.Toast;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.RestrictionSettings;

public class RestrictedEditText extends AppCompatEditText {
    /**
     * One toast per view is reused, so repeated denials update it rather than adding new ones.
     */
    private Toast mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);

    public RestrictedEditText(Context context) {
        super(context);
    }

    public RestrictedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestrictedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Settings are read on each menu action, so a change applies without recreating the view.
        RestrictionSettings settings = RestrictionSettings.getInstance(getContext());

        if (id == android.R.id.selectAll) {
            return super.onTextContextMenuItem(id);
        } else if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            if (settings.canPaste()) {
                return super.onTextContextMenuItem(id);
            } else {
                mToast.setText(R.string.restrictions_can_copy_paste_error_message);
                mToast.show();
                return false;
            }
        } else {
            if (settings.canCopy()) {
                return super.onTextContextMenuItem(id);
            } else {
                mToast.setText(R.string.restrictions_can_copy_paste_error_message);
                mToast.show();
                return false;
            }
        }
    }
}
