/*
 * Routes parts of this question's answer into other questions by matching it against a list of
 * regular-expression groups. The constructor compiles one pattern per group into an array indexed
 * like the mapping's groups, validates each mapping item, keeps static items aside and registers
 * every target through onReferenceQuestion. extractAnswers, which the router base class calls on
 * answer changes, builds a map from target question id to value: static values first, then
 * capture-group text from each group whose pattern finds a match, later groups overwriting earlier
 * ones for the same target.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.MappingItem;
import com.cytario.forms.manage.models.formdefinitions.RegexMapping;
import com.cytario.forms.manage.models.formdefinitions.RegexMappingGroup;
import com.cytario.forms.manage.models.formdefinitions.RegexMappingItem;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexMappingQuestionExpert extends RouterQuestionExpert<RegexMapping> {

    private final List<MappingItem> mStaticMappingItems = new ArrayList<>();
    /**
     * One slot per mapping group, at the same index as in mapping.getGroups(); a slot left null
     * marks a group that never yields dynamic values.
     */
    private final Pattern[] mPatterns;

    public RegexMappingQuestionExpert(Form form, QuestionWrapper question, RegexMapping mapping) throws FormLoadException, QuestionNotFoundException {
        super(form, question, mapping);

        final List<RegexMappingGroup> groups = mapping.getGroups();
        mPatterns = new Pattern[groups.size()];

        for (int i = 0; i < groups.size(); i++) {
            RegexMappingGroup group = groups.get(i);

            final String regex = group.getRegex();
            try {
                // An empty regex leaves the slot null, so extraction skips that group instead of
                // compiling it.
                if (!LangUtils.isEmpty(regex)) {
                    mPatterns[i] = Pattern.compile(regex);
                }
            } catch (PatternSyntaxException e) {
                // A syntax error fails form loading, with the PatternSyntaxException kept as the
                // cause.
                throw new FormLoadException(String.format("Invalid regex in mapping item in question '%s'", question.getLabel()), e);
            }

            for (RegexMappingItem mappingItem : group.getMappings()) {
                if (LangUtils.isEmpty(mappingItem.getQuestionId())) {
                    throw new FormLoadException(String.format("Invalid questionId in regex mapping in question '%s'", question.getLabel()));
                }

                if (isStatic(mappingItem)) {
                    mStaticMappingItems.add(mappingItem);
                } else {
                    // Dynamic items must name a capture group; checking it here lets extraction
                    // unbox getGroupNumber without a null check.
                    if (mappingItem.getGroupNumber() == null) {
                        throw new FormLoadException(String.format("Invalid group number in regex mapping in question '%s'", question.getLabel()));
                    }
                }

                // Every item, static or dynamic, registers its target, which is either checked
                // against the repeat section or looked up and marked controlled.
                onReferenceQuestion(mappingItem.getQuestionId());
            }
        }
    }

    @Override
    protected Map<String, String> extractAnswers() {
        Map<String, String> answers = new HashMap<>();

        // Static values go in before any matching, so a dynamic item for the same question id
        // overwrites them when its group matches.
        for (MappingItem mappingItem : mStaticMappingItems) {
            answers.put(mappingItem.getQuestionId(), mappingItem.getValue());
        }

        final String answer = getQuestion().getAnswer();
        final List<RegexMappingGroup> groups = mMapping.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            final Pattern pattern = mPatterns[i];
            if (pattern == null) {
                continue;
            }

            // An empty or null answer skips every group, leaving only the static values in the
            // map.
            if (LangUtils.isEmpty(answer)) {
                continue;
            }

            Matcher matcher = pattern.matcher(answer);

            // find() searches anywhere in the answer rather than requiring a full match, and only
            // the first match is used. Example: pattern "(\d+)-(\d+)" on "ab 12-34" gives group 1
            // "12" and group 2 "34".
            if (matcher.find()) {
                RegexMappingGroup group = groups.get(i);

                for (RegexMappingItem mappingItem : group.getMappings()) {
                    // Static items keep their fixed value and may have no group number
                    if (isStatic(mappingItem)) {
                        continue;
                    }
                    // A group that did not take part in the match gives null. A number above the
                    // pattern's group count is skipped.
                    if (mappingItem.getGroupNumber() > matcher.groupCount()) {
                        continue;
                    }
                    // Group number 0 yields the whole matched text.
                    String value = matcher.group(mappingItem.getGroupNumber());
                    answers.put(mappingItem.getQuestionId(), value);
                }
            }
        }

        return answers;
    }

}
