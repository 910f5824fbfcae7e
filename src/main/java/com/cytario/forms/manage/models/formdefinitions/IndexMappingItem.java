/*
 * Mapping item with optional start and end indexes plus several card field question ids. It
 * overrides getQuestionId so that one of those ids stands in when the inherited id is empty.
 */
package com.cytario.forms.manage.models.formdefinitions;

import com.cytario.prontoforms.utils.LangUtils;

public class IndexMappingItem extends MappingItem {
    /**
     * Boxed, so null when absent; nothing here checks that startIndex is at most endIndex.
     */
    private Integer startIndex;
    private Integer endIndex;
    private String prefixId;
    private String accountNumberId;
    private String goodThroughMonthId;
    private String goodThroughYearId;
    private String cardNumberId;

    public Integer getStartIndex() {
        return startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    // Falls back to the first non-empty card field id when no question id is set.
    @Override
    public String getQuestionId() {
        // The inherited id wins whenever LangUtils.isEmpty reports it non-empty.
        if (!LangUtils.isEmpty(super.getQuestionId())) {
            return super.getQuestionId();
        }

        // Checks run in a fixed order: prefix, account number, good-through month, good-through
        // year, card number. For example, with only accountNumberId "acct" and cardNumberId "card"
        // set, "acct" is returned.
        if (!LangUtils.isEmpty(prefixId)) {
            return prefixId;
        }
        if (!LangUtils.isEmpty(accountNumberId)) {
            return accountNumberId;
        }
        if (!LangUtils.isEmpty(goodThroughMonthId)) {
            return goodThroughMonthId;
        }
        if (!LangUtils.isEmpty(goodThroughYearId)) {
            return goodThroughYearId;
        }
        if (!LangUtils.isEmpty(cardNumberId)) {
            return cardNumberId;
        }

        // Returned when every candidate is empty, so callers must handle a missing question id.
        return null;
    }


}
