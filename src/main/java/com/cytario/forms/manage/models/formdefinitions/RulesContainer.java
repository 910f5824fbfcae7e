/*
 * Groups Rule entries under a join string. The rules list starts as a mutable ArrayList, so rules
 * can be added through the getter.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

public class RulesContainer {
    private String join;

    private List<Rule> rules = new ArrayList<>();

    public String getJoin() {
        return join;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
