package com.cytario.forms.manage;

import java.io.File;

/**
 * A downloaded document: the (encrypted) cache file and the MIME type the server gave.
 */
public class DownloadResponse {

    private final File mFile;
    private final String mMimeType;

    public DownloadResponse(File file, String mimeType) {
        mFile = file;
        mMimeType = mimeType;
    }

    public File getFile() {
        return mFile;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
