/*
 * Pairs one regex string with the items mapped from it; the item list defaults to an immutable
 * empty list.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

public class RegexMappingGroup {

    private String regex;
    private List<RegexMappingItem> mappings = Collections.emptyList();

    public String getRegex() {
        return regex;
    }

    public List<RegexMappingItem> getMappings() {
        return mappings;
    }
}
