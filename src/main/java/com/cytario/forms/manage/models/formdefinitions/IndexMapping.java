/*
 * Mapping variant whose items are IndexMappingItem entries, kept in an immutable empty list by
 * default.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

public class IndexMapping extends Mapping {

    /**
     * Constant naming this variant; RegexMapping uses "Regex" and XpathMapping uses "XmlXpath".
     */
    public static final String INPUT_DATA = "Index";

    private List<IndexMappingItem> mappings = Collections.emptyList();

    public List<IndexMappingItem> getMappings() {
        return mappings;
    }
}
