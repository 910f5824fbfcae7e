/*
 * Mapping variant holding RegexMappingGroup entries, kept in an immutable empty list by default.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

public class RegexMapping extends Mapping {

    public static final String INPUT_DATA = "Regex";

    private List<RegexMappingGroup> groups = Collections.emptyList();

    public List<RegexMappingGroup> getGroups() {
        return groups;
    }
}
