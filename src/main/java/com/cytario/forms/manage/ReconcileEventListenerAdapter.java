/*
 * Implements every ReconcileEventListener method with an empty body, so a subclass overrides only
 * the events it needs.
 */
package com.cytario.forms.manage;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.FormDefinitionMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ReconcileEventListenerAdapter implements ReconcileEventListener {
    @Override
    public void onUploadStart() {
    }

    @Override
    public void onUploadStart(DataRecordMetadata metadata) {
    }

    @Override
    public void onUploadComplete(String requestIdentifier, DataRecordMetadata metadata, String remoteDataId) {
    }

    @Override
    public void onUploadFailed(DataRecordMetadata metadata, Exception exception) {
    }

    /**
     * Ignores the metadata and leaves the stream untouched.
     */
    @Override
    public void processFormDefinition(FormDefinitionMetadata metadata, InputStream formDefinitionContentStream) {
    }

    /**
     * Reads nothing from the stream and never throws, despite the declared IOException.
     */
    @Override
    public void processSentList(InputStream sentListContentStream) throws IOException {
    }

    /**
     * Leaves the list as passed, so every listed form stays scheduled for download.
     */
    @Override
    public void filterDownloadList(List<FormDefinitionMetadata> downloadList) {
    }

    @Override
    public void addDownloadingItemId(String identifier) {
    }

    @Override
    public void removeDownloadingItemId(String identifier) {
    }
}
