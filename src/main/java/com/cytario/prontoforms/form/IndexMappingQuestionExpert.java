package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.IndexMapping;
import com.cytario.forms.manage.models.formdefinitions.IndexMappingItem;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes slices of this question's answer, or fixed values, to other questions, one entry per
 * mapping item keyed by the target question id.
 */
public class IndexMappingQuestionExpert extends RouterQuestionExpert<IndexMapping> {

  public IndexMappingQuestionExpert(Form form, QuestionWrapper question, IndexMapping mapping)
      throws QuestionNotFoundException, FormLoadException {
    super(form, question, mapping);
    // Every item needs a target question id. Non-static items also need both indexes, with end
    // not less than start, so a one-character slice (end == start) is accepted here.
    for (IndexMappingItem mappingItem : mapping.getMappings()) {
      if (LangUtils.isEmpty(mappingItem.getQuestionId())
          || !isStatic(mappingItem) && (mappingItem.getStartIndex() == null
              || mappingItem.getEndIndex() == null
              || mappingItem.getEndIndex() < mappingItem.getStartIndex())) {
        throw new FormLoadException(String.format("Invalid index mapping item in question '%s'",
            question.getLabel()));
      }

      onReferenceQuestion(mappingItem.getQuestionId());
    }
  }

  @Override
  protected Map<String, String> extractAnswers() {
    Map<String, String> map = new HashMap<>();
    String answer = getQuestion().getAnswer();
    List<IndexMappingItem> mappings = mMapping.getMappings();
    if (mappings == null) {
      return map;
    }

    for (IndexMappingItem mappingItem : mappings) {
      String value;
      if (isStatic(mappingItem)) {
        value = mappingItem.getValue();
      } else {
        // The end index is inclusive; an answer too short for any item yields no mapped answers
        if (LangUtils.isEmpty(answer) || answer.length() <= mappingItem.getEndIndex()) {
          map.clear();
          return map;
        }
        // The end index is inclusive, so the substring end is endIndex + 1. For example, start 2
        // and end 4 on "ABCDEFG" gives "CDE".
        value = answer.substring(mappingItem.getStartIndex(), mappingItem.getEndIndex() + 1);
      }

      map.put(mappingItem.getQuestionId(), value);
    }

    return map;
  }
}
