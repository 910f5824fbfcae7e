package com.cytario.forms.manage.models.formdefinitions;

import com.cytario.prontoforms.utils.LangUtils;

import java.util.List;

/**
 * A column of a repeat table layout. A "Container" column holds nested rows instead of a cell.
 * minWidth is in dp.
 */
public class Column {
    private String type;
    private Cell cell;
    private int minWidth;
    private int priority;
    private boolean expandable;
    private List<Row> rows;

    public String getType() {
        return type;
    }

    public boolean isType(String value) {
        return LangUtils.equals(type, value);
    }

    public Cell getCell() {
        return cell;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public List<Row> getRows() {
        return rows;
    }
}
