package com.cytario.prontoforms.data;

/**
 * The form_tags table: one row per (id, tag) pair.
 */
public class FormTagsTable extends TagsTable {

    public static final String TABLE_NAME = "form_tags";

    /**
     * The tags of each grouped row joined by ",", as column "_tags".
     */
    public static final String GROUP_CONCAT = "GROUP_CONCAT(" + getFullName(Columns.FORM_TAG) + ") AS " + Columns.TAGS;

    public FormTagsTable(DatabaseHelper helper) {
        super(helper, TABLE_NAME);
    }

    public static String getFullName(String column) {
        return TABLE_NAME + "." + column;
    }
}
