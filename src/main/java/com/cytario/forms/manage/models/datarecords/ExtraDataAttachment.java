package com.cytario.forms.manage.models.datarecords;

/**
 * Pairs a stored attachment with the file it was made from. A pending capture has only the
 * original.
 */
public class ExtraDataAttachment {
    private String filename;
    private String filenameOriginal;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilenameOriginal() {
        return filenameOriginal;
    }

    public void setFilenameOriginal(String filenameOriginal) {
        this.filenameOriginal = filenameOriginal;
    }
}
