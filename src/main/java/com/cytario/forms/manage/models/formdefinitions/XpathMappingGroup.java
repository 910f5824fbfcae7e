/*
 * Groups plain xpath mappings with repeat entries, and each repeat nests another group, so groups
 * form a tree of any depth. Both lists start empty rather than null.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

public class XpathMappingGroup {

    private List<XpathMappingItem> mappings = Collections.emptyList();
    private List<XpathMappingRepeatItem> repeats = Collections.emptyList();

    public List<XpathMappingItem> getMappings() {
        return mappings;
    }
    public List<XpathMappingRepeatItem> getRepeats() {
        return repeats;
    }

}
