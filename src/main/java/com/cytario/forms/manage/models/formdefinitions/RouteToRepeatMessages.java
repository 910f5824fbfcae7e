/*
 * Message strings for the outcomes of routed operations. Add has already-exists, validation-error
 * and success messages; update has not-found, validation-error and success; delete has not-found
 * and success but no validation-error message. Each message is null until set.
 */
package com.cytario.forms.manage.models.formdefinitions;

public class RouteToRepeatMessages {
    private String addAlreadyExists;
    private String addValidationError;
    private String addSuccess;
    private String updateNotFound;
    private String updateValidationError;
    private String updateSuccess;
    private String deleteNotFound;
    private String deleteSuccess;

    public String getAddAlreadyExists() {
        return addAlreadyExists;
    }

    public String getAddValidationError() {
        return addValidationError;
    }

    public String getAddSuccess() {
        return addSuccess;
    }

    public String getUpdateNotFound() {
        return updateNotFound;
    }

    public String getUpdateValidationError() {
        return updateValidationError;
    }

    public String getUpdateSuccess() {
        return updateSuccess;
    }

    public String getDeleteNotFound() {
        return deleteNotFound;
    }

    public String getDeleteSuccess() {
        return deleteSuccess;
    }
}
