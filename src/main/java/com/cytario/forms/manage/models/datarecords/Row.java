package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a repeat section: its own pages.
 */
public class Row {
    private List<Page> pages = new ArrayList<>();

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }
}
