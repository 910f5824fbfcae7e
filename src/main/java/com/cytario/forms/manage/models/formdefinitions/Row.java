/*
 * A row as a list of Column entries; the list has no initializer and is null until assigned.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.List;

public class Row {
    private List<Column> columns;

    public List<Column> getColumns() {
        return columns;
    }
}
