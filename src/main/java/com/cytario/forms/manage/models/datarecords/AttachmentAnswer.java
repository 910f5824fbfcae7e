package com.cytario.forms.manage.models.datarecords;

/**
 * An attachment is either a file (filename is its path) or held in memory (data), as for
 * signatures of forms that keep no data record storage.
 */
public class AttachmentAnswer {
    private String filename;
    private String identifier;
    private byte[] data;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isInMemory() {
        return data != null;
    }
}
