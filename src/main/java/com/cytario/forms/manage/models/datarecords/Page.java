/*
 * One page of a data record: its id, the ignored and viewed flags, and its sections. Both flags
 * default to false. The sections list starts empty and the getter returns it without copying, so
 * edits through it change the page.
 */
package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;

public class Page {
    private String pageId;
    private boolean ignored;
    private boolean viewed;
    private List<Section> sections = new ArrayList<>();

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }
}
