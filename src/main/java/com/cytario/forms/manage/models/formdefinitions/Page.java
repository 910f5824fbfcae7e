/*
 * One form page with an identifier, a name, an alwaysSubmit flag and sections wrapped in
 * SectionsItem entries. A Section can in turn hold PagesItem entries, so pages and sections nest
 * recursively.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class Page {
    private String identifier;
    private String name;
    private Boolean alwaysSubmit;

    // Mutable ArrayList by default, unlike the immutable empty lists in FormModel.
    private List<SectionsItem> sections = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public Boolean getAlwaysSubmit() {
        return alwaysSubmit;
    }

    public List<SectionsItem> getSections() {
        return sections;
    }
}
