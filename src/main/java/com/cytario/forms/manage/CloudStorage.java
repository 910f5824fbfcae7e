package com.cytario.forms.manage;

import java.io.InputStream;

/**
 * Storage that uploads go to, under the folder a drop box names.
 */
public interface CloudStorage {

    void uploadFile(String filename, InputStream inputStream, long contentLength);

    void uploadDataRecord(String filename, byte[] data);

    String getUploadFolderUrl();
}
