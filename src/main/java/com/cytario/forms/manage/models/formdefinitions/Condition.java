package com.cytario.forms.manage.models.formdefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition without a rules container is the "else" condition of its trigger.
 */
public class Condition {
    private RulesContainer rulesContainer;
    private List<Action> actions = new ArrayList<>();

    public RulesContainer getRulesContainer() {
        return rulesContainer;
    }

    public List<Action> getActions() {
        return actions;
    }
}
