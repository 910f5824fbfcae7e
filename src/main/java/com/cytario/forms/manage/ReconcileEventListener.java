/*
 * Callbacks that a reconcile run reports to. They cover the start, completion and failure of data
 * record uploads, streams of form definitions and the sent list handed over for processing, a
 * chance to prune the list of forms to download, and adding or removing ids of items being
 * downloaded.
 */
package com.cytario.forms.manage;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.FormDefinitionMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ReconcileEventListener {
    public void onUploadStart();
    public void onUploadStart(DataRecordMetadata metadata);
    public void onUploadComplete(String requestIdentifier, DataRecordMetadata metadata, String remoteDataId);
    public void onUploadFailed(DataRecordMetadata metadata, Exception exception);
    public void processFormDefinition(FormDefinitionMetadata metadata, InputStream formDefinitionContentStream);
    public void processSentList(InputStream sentListContentStream) throws IOException;
    public void filterDownloadList(List<FormDefinitionMetadata> downloadList);

    public void addDownloadingItemId(String identifier);
    public void removeDownloadingItemId(String identifier);
}
