/*
 * Receives a data source row and whether it was just checked.
 */
package com.cytario.prontoforms.adapters;

import com.cytario.forms.DataSourceRow;

public interface OnItemSelectedListener {
    void onItemSelected(DataSourceRow row, boolean isChecked);
}
