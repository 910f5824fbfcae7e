package com.cytario.prontoforms.dao;

/**
 * Where an upload goes, as the server answers upload_start: {"dropbox": {...}, "dataRecord":
 * {"id": "..."}}. The drop box alone is the answer of cloud_storage.
 */
public class CloudStorageMetadata {

    private DropBox dropbox;
    private DataRecord dataRecord;

    public DropBox getDropbox() {
        return dropbox;
    }

    public DataRecord getDataRecord() {
        return dataRecord;
    }

    /**
     * Temporary credentials and the bucket and folder they may write to:
     * {"authentication": {"key", "secret", "token"}, "location": {"bucket", "folder"}}.
     */
    public static class DropBox {
        private Authentication authentication;
        private Location location;

        public Authentication getAuthentication() {
            return authentication;
        }

        public Location getLocation() {
            return location;
        }
    }

    public static class Authentication {
        private String key;
        private String secret;
        private String token;

        public String getKey() {
            return key;
        }

        public String getSecret() {
            return secret;
        }

        public String getToken() {
            return token;
        }
    }

    public static class Location {
        private String bucket;
        private String folder;

        public String getBucket() {
            return bucket;
        }

        public String getFolder() {
            return folder;
        }
    }

    /**
     * The server's id for the record being uploaded.
     */
    public static class DataRecord {
        private String id;

        public String getId() {
            return id;
        }
    }
}
