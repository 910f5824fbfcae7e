/*
 * Keeps the newest password policy as JSON in default SharedPreferences and turns it into a
 * sentence listing the password requirements. The constructor loads any stored policy;
 * savePasswordPolicy accepts a policy only when it is newer by its last updated date, then
 * rebuilds the checkers and persists it. Each checker pairs one minimum from the policy with a
 * formatted phrase, and only those with a positive minimum are kept for constructString.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cytario.forms.manage.PasswordPolicy;
import com.cytario.prontoforms.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PasswordHelper {
    private static final String PASSWORD_POLICY_KEY = "passwordpolicy";

    private SharedPreferences mPreferences;
    private List<PasswordPolicyChecker> mCheckers = new ArrayList<>();
    private PasswordPolicy mPasswordPolicy;

    public PasswordHelper(Context context)
    {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadPasswordPolicy();
    }

    public void savePasswordPolicy(PasswordPolicy passwordPolicy) {
        // A policy with the same or an older date is ignored; the first policy is always accepted.
        if(mPasswordPolicy != null && mPasswordPolicy.getLastUpdatedDate() >= passwordPolicy.getLastUpdatedDate()) {
            return;
        }

        mPasswordPolicy = passwordPolicy;
        updateCheckers();
        // apply writes in the background, while the in-memory policy and checkers are already
        // updated.
        mPreferences.edit().putString(PASSWORD_POLICY_KEY, JsonUtils.toJson(passwordPolicy)).apply();
    }

    private void loadPasswordPolicy() {
        if(mPreferences.contains(PASSWORD_POLICY_KEY)) {
            String policyJson = mPreferences.getString(PASSWORD_POLICY_KEY, "{}");
            // A stored policy is parsed and its checkers rebuilt, so constructString works right
            // after construction.
            mPasswordPolicy = JsonUtils.fromJson(policyJson, PasswordPolicy.class);
            updateCheckers();
        }
    }

    private void filterCheckers() {
        // Removing through the iterator avoids ConcurrentModificationException while filtering in
        // place.
        for (Iterator<PasswordPolicyChecker> it = mCheckers.iterator(); it.hasNext(); ) {
            PasswordPolicyChecker checker = it.next();
            if(!checker.isEnabled()) {
                it.remove();
            }
        }
    }

    private void updateCheckers() {
        // With no policy the existing checker list is left unchanged.
        if(mPasswordPolicy == null) {
            return;
        }

        mCheckers.clear();

        // The order of these adds is the order of the phrases in the sentence.
        mCheckers.add(new PasswordPolicyChecker(mPasswordPolicy.getMinPasswordLength(), "be at least %d characters long"));
        mCheckers.add(new PasswordPolicyChecker(mPasswordPolicy.getMinDigitChars(), "contain at least %d number"));
        mCheckers.add(new PasswordPolicyChecker(mPasswordPolicy.getMinLowerChars(), "contain at least %d lower character"));
        mCheckers.add(new PasswordPolicyChecker(mPasswordPolicy.getMinUpperChars(), "contain at least %d upper character"));
        mCheckers.add(new PasswordPolicyChecker(mPasswordPolicy.getMinSpecialChars(), "contain at least %d special character"));
        filterCheckers();
    }

    public String constructString()
    {
        // Returns an empty string when there is no policy or every minimum is zero.
        if(mPasswordPolicy == null || mCheckers.size() == 0) {
            return "";
        }

        int lastIndex = mCheckers.size() - 1;
        StringBuilder sb = new StringBuilder("Your password must ");
        for (int i = 0; i < mCheckers.size(); i++) {
            // For length 8, digits 1 and upper 1: "Your password must be at least 8 characters
            // long, contain at least 1 number and contain at least 1 upper character."; a single
            // checker gets no separator.
            sb.append((i == 0) ? "" : (i == lastIndex) ? " and " : ", ");
            sb.append(mCheckers.get(i).getString());
        }
        sb.append(".");
        return sb.toString();
    }

    private class PasswordPolicyChecker
    {
        private String text;
        private int value;

        public PasswordPolicyChecker(int value, String formatter)
        {
            this.value = value;
            // The phrase is formatted once with the minimum filling its %d.
            this.text = String.format(formatter, value);
        }

        public String getString()
        {
            return text;
        }

        public boolean isEnabled()
        {
            // A minimum of zero or below turns the rule off.
            return value > 0;
        }
    }
}
