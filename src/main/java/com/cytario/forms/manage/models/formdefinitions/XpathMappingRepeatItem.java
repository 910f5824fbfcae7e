/*
 * Describes a repeated section by an id, an xpath selecting its children and a nested
 * XpathMappingGroup. Through that nested group, repeats can contain further repeats.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class XpathMappingRepeatItem {
    private String sectionId;
    private String childrenXpath;
    private XpathMappingGroup mappingGroup;

    public String getChildrenXpath() {
        return childrenXpath;
    }

    public String getSectionId() {
        return sectionId;
    }

    public XpathMappingGroup getMappingGroup() {
        return mappingGroup;
    }
}
