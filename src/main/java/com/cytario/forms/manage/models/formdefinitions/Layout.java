/*
 * Display settings for a section layout: a column list, header and row colours, and a type string.
 * columns has no initializer, so it is null until assigned.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.List;

public class Layout {
    /**
     * Constant for the table layout type; type itself is an unchecked string and may hold other
     * values or null.
     */
    public static final String LAYOUT_TYPE_TABLE = "Table";
    
    private List<Column> columns;
    /**
     * Colours are plain strings, and no format is checked here.
     */
    private String headerBackgroundColour;
    private String headerFontColour;
    private String rowColour;
    private String rowAlternateColour;
    private String type;

    public String getType() {
        return type;
    }

    public String getHeaderBackgroundColour() {
        return headerBackgroundColour;
    }

    public String getHeaderFontColour() {
        return headerFontColour;
    }

    public String getRowColour() {
        return rowColour;
    }

    public String getRowAlternateColour() {
        return rowAlternateColour;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
