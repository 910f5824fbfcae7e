/*
 * A form section with identity, type, header and style settings, an optional footer and layout,
 * row limits, row edit permissions, and lists of pages, questions and triggers. The three lists
 * start as mutable ArrayLists, and only pages can be replaced, through setPages. Through PagesItem
 * a section can hold further pages, so sections and pages form a recursive tree.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class Section {
    private String identifier;
    private String type;
    private String name;
    private Boolean showHeader;
    private Style style;
    private Footer footer;
    // Primitive, so 0 when unset, whereas minRows and maxRows are boxed and null when unset; no
    // check keeps minRows at most maxRows.
    private int columnCount;
    private Integer minRows;
    private Integer maxRows;
    // Primitive flags that default to false; their accessors are named canAdd, canEdit and
    // canDelete rather than following the getter pattern.
    private boolean canAdd;
    private boolean canEdit;
    private boolean canDelete;
    private Layout layout;

    private List<PagesItem> pages = new ArrayList<>();
    private List<QuestionItem> questions = new ArrayList<>();
    private List<Trigger> triggers = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Boolean getShowHeader() {
        return showHeader;
    }

    public Style getStyle() {
        return style;
    }

    public Footer getFooter() {
        return footer;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public Integer getMinRows() {
        return minRows;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public boolean canAdd() {
        return canAdd;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public boolean canDelete() {
        return canDelete;
    }

    public Layout getLayout() {
        return layout;
    }

    public List<QuestionItem> getQuestions() {
        return questions;
    }

    public List<PagesItem> getPages() {
        return pages;
    }

    // Stores the given list as is, so a null argument makes getPages return null, and later
    // changes to the caller's list show here.
    public void setPages(List<PagesItem> pages) {
        this.pages = pages;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }
}
