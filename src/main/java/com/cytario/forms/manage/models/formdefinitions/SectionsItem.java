/*
 * Wrapper pairing an identifier with a Section; only the section has a getter.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class SectionsItem {

    private String identifier;
    private Section section;

    public Section getSection() {
        return section;
    }
}
