/*
 * Extends MappingItem with one xpath string, exposed read-only and null by default.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class XpathMappingItem extends MappingItem {
    private String xpath;

    public String getXpath() {
        return xpath;
    }
}
