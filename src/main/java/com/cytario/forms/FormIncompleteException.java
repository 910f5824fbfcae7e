package com.cytario.forms;

/**
 * A form cannot open yet because a data source or an attachment it needs is still downloading.
 */
public class FormIncompleteException extends FormLoadException {

    public FormIncompleteException() {
        super("The form is not completely downloaded");
    }
}
