/*
 * Holder for answer state kept only in drafts. Only the attachment list starts non-null; the row
 * map, the rows list and both strings start null, and commentVisible starts false.
 */
package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local state kept with an answer in drafts (it is not uploaded): an answer that failed validation,
 * the comment visibility, attachment originals, a selection, and the lookup row(s) picked.
 */
public class ExtraData {
    private String errorAnswer;
    private boolean commentVisible;
    /**
     * Starts as an empty list, and the getter returns it directly, so callers append pairs to it
     * in place.
     */
    private List<ExtraDataAttachment> extraDataAttachment = new ArrayList<>();
    private String extraSelection;
    /**
     * row holds a single map and rows a list of maps, both with String keys and values; nothing
     * here keeps the two in step.
     */
    private Map<String, String> row;
    private List<Map<String, String>> rows;

    public String getErrorAnswer() {
        return errorAnswer;
    }

    public void setErrorAnswer(String errorAnswer) {
        this.errorAnswer = errorAnswer;
    }

    public boolean isCommentVisible() {
        return commentVisible;
    }

    public void setCommentVisible(boolean commentVisible) {
        this.commentVisible = commentVisible;
    }

    public List<ExtraDataAttachment> getExtraDataAttachment() {
        return extraDataAttachment;
    }

    public void setExtraDataAttachment(List<ExtraDataAttachment> extraDataAttachment) {
        this.extraDataAttachment = extraDataAttachment;
    }

    public String getExtraSelection() {
        return extraSelection;
    }

    public void setExtraSelection(String extraSelection) {
        this.extraSelection = extraSelection;
    }

    public Map<String, String> getRow() {
        return row;
    }

    public void setRow(Map<String, String> row) {
        this.row = row;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, String>> rows) {
        this.rows = rows;
    }
}
