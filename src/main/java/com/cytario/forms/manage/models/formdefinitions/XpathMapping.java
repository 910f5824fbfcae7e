/*
 * Mapping variant holding an XSLT string and one XpathMappingGroup, where RegexMapping holds a
 * list of groups.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class XpathMapping extends Mapping {
    public static final String INPUT_DATA = "XmlXpath";

    /**
     * Plain string, not parsed or checked here.
     */
    private String xslt;
    private XpathMappingGroup mappingGroup;

    public String getXslt() {
        return xslt;
    }

    public XpathMappingGroup getMappingGroup() {
        return mappingGroup;
    }
}
