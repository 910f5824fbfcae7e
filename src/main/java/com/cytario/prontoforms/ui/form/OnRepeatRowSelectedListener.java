/*
 * Callback that receives a repeat section and the position of a selected row.
 */
package com.cytario.prontoforms.ui.form;

import com.cytario.forms.RepeatSectionWrapper;

public interface OnRepeatRowSelectedListener {
    void onRepeatRowSelected(RepeatSectionWrapper repeatSection, int position);
}
