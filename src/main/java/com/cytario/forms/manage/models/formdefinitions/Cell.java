/*
 * Read-only table cell settings: a header, where its data comes from, alignment and font. Callers
 * test the source kind with isDataSource instead of comparing the strings themselves.
 */
package com.cytario.forms.manage.models.formdefinitions;

import com.cytario.prontoforms.utils.LangUtils;

/**
 * A table cell. Its data source is "QuestionReference" (dataQuestion names a question label) or
 * "Drel" (dataExpression is evaluated).
 */
public class Cell {
    private String header;
    private String dataSource;
    private String dataQuestion;
    private String dataExpression;
    private String horizontalAlign;
    private String verticalAlign;
    private Font font;

    public String getHeader() {
        return header;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * True when the data source matches the given value as LangUtils.equals judges it, for example
     * isDataSource("Drel") before evaluating dataExpression.
     */
    public boolean isDataSource(String value) {
        return LangUtils.equals(dataSource, value);
    }

    public String getDataQuestion() {
        return dataQuestion;
    }

    public String getDataExpression() {
        return dataExpression;
    }

    public String getHorizontalAlign() {
        return horizontalAlign;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public Font getFont() {
        return font;
    }
}
