package com.cytario.prontoforms.model.upload;

import java.util.List;

/**
 * manifest.json, uploaded first for each record: the record file with its byte size, and every
 * attachment with its upload name, byte size and original file name.
 */
public class UploadManifest {

    private int size;
    private String dataRecordId;
    private String fileName;
    private String clientUniqueId;
    private List<Attachment> attachments;

    public UploadManifest(int size, String dataRecordId, String fileName, String clientUniqueId, List<Attachment> attachments) {
        this.size = size;
        this.dataRecordId = dataRecordId;
        this.fileName = fileName;
        this.clientUniqueId = clientUniqueId;
        this.attachments = attachments;
    }

    public static class Attachment {
        private String uploadName;
        private long size;
        private String fileName;

        public Attachment(String uploadName, long size, String fileName) {
            this.uploadName = uploadName;
            this.size = size;
            this.fileName = fileName;
        }
    }
}
