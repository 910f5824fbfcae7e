/*
 * Abstract base for the Index, Regex and XmlXpath mapping variants, giving all three an inputData
 * string and a RouteToRepeatConfiguration.
 */
package com.cytario.forms.manage.models.formdefinitions;

public abstract class Mapping {
    private String inputData;
    /**
     * Null when absent; nothing here requires it.
     */
    private RouteToRepeatConfiguration routeToRepeatConfiguration;

    public String getInputData() {
        return inputData;
    }

    public RouteToRepeatConfiguration getRouteToRepeatConfiguration() {
        return routeToRepeatConfiguration;
    }
}
