/*
 * Wrapper pairing an identifier with a Page; only the page has a getter.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class PagesItem {

    private String identifier;
    private Page page;

    public Page getPage() {
        return page;
    }
}
