package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * One view of a form definition: its ordered pages. Only the first view of a form is used.
 */
@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class View {
    private String identifier;
    private List<PagesItem> pages = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public List<PagesItem> getPages() {
        return pages;
    }

    public void setPages(List<PagesItem> pages) {
        this.pages = pages;
    }
}
