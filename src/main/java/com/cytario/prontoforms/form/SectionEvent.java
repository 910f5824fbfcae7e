/*
 * Describes a change to a section as an action plus either a row index or an item count, with no
 * setters after construction. Each factory sets one of the two numbers and leaves the other at 0,
 * so readers must use the one that matches the action.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.SectionWrapper;

public class SectionEvent {

    public enum Action {
        ROW_ADDED,
        ROW_REMOVED,
        ROWS_REMOVED,
        FOOTER_CHANGED,
        SECTION_CHANGED,
        SECTION_ERROR
    }

    private SectionWrapper mSection;
    private Action mAction;
    private int mIndex;
    private int mItemsCount;

    /**
     * Used for single-row events; the item count stays 0.
     */
    public static SectionEvent withIndex(SectionWrapper section, Action action, int index) {
        return new SectionEvent(section, action, index, 0);
    }

    /**
     * Used for events covering several items; the index stays 0.
     */
    public static SectionEvent withItemsCount(SectionWrapper section, Action action, int itemsCount) {
        return new SectionEvent(section, action, 0, itemsCount);
    }

    private SectionEvent(SectionWrapper section, Action action, int index, int itemsCount) {
        mSection = section;
        mAction = action;
        mIndex = index;
        mItemsCount = itemsCount;
    }

    public SectionWrapper getSection() {
        return mSection;
    }

    public Action getAction() {
        return mAction;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

}
