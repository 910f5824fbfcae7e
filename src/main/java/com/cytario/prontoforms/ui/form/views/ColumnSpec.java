/*
 * A plain holder that pairs a table Column with its expandable flag, width and minimum width.
 */
package com.cytario.prontoforms.ui.form.views;

import com.cytario.forms.manage.models.formdefinitions.Column;

public class ColumnSpec {
	public Column column;
	public boolean expandable;
	public int width;
	public int minWidth;
}
