/*
 * Settings for routing mapped data into a repeat section: a target section id, a rowKey list,
 * add/update/delete permissions and the messages to use. The permissions are boxed Booleans and
 * may be null.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

public class RouteToRepeatConfiguration {
    private String sectionId;
    /**
     * Immutable empty default, so adding keys requires replacing the list.
     */
    private List<String> rowKey = Collections.emptyList();
    private Boolean allowAdd;
    private Boolean allowUpdate;
    private Boolean allowDelete;
    private RouteToRepeatMessages messages;

    public String getSectionId() {
        return sectionId;
    }

    public List<String> getRowKey() {
        return rowKey;
    }

    public Boolean getAllowAdd() {
        return allowAdd;
    }

    public Boolean getAllowUpdate() {
        return allowUpdate;
    }

    public Boolean getAllowDelete() {
        return allowDelete;
    }

    public RouteToRepeatMessages getMessages() {
        return messages;
    }
}
