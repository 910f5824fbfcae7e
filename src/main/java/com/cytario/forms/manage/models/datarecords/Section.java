package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;

/**
 * A "Repeat" section keeps its answers in rows (and its footer); any other section keeps them in
 * answers. Both lists start empty, so the upload can always find them.
 */
public class Section {
    private String sectionId;
    private String sectionType;
    private boolean ignored;
    private List<QuestionAnswer> answers = new ArrayList<>();
    private List<Row> rows = new ArrayList<>();
    private Footer footer;

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public List<QuestionAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<QuestionAnswer> answers) {
        this.answers = answers;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    public Footer getFooter() {
        return footer;
    }

    public void setFooter(Footer footer) {
        this.footer = footer;
    }
}
