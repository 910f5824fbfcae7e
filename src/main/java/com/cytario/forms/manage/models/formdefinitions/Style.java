/*
 * Section style flags for a bottom border, collapsing and starting collapsed. All three are
 * primitive, so unset flags read false, and nothing links startCollapsed to collapsible.
 */
package com.cytario.forms.manage.models.formdefinitions;

@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class Style {
    private boolean hasBottomBorder;
    private boolean collapsible;
    private boolean startCollapsed;

    public boolean getHasBottomBorder() {
        return hasBottomBorder;
    }

    public boolean getCollapsible() {
        return collapsible;
    }

    public boolean getStartCollapsed() {
        return startCollapsed;
    }
}
