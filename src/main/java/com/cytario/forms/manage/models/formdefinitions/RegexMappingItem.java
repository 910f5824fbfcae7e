/*
 * Mapping item that adds a boxed groupNumber, which is null when absent.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class RegexMappingItem extends MappingItem {
    private Integer groupNumber;

    public Integer getGroupNumber() {
        return groupNumber;
    }
}
