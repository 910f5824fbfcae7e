/*
 * Holds Condition entries in a mutable ArrayList by default, so conditions can be added through
 * the getter.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

public class Trigger {
    private List<Condition> conditions = new ArrayList<>();

    public List<Condition> getConditions() {
        return conditions;
    }
}
