/*
 * Runs the device side of a form server protocol over Retrofit and OkHttp: it registers the
 * device, checks and reactivates device state, logs in, lists and downloads form items, uploads
 * filled data records and other files through cloud storage, and updates account settings. Every
 * request goes through the shared ServiceGenerator singleton, whose interceptor adds the
 * User-Agent, charset, optional MDM headers and an If-None-Match header taken from the static
 * etagsCache. downloadList and updateAccountDetails store each returned ETag, so a later 304 is
 * answered from downloadListCache or from ad.update(). Bulk downloads and uploads run on a fixed
 * pool of four threads, and each task hands one result back through an ArrayBlockingQueue that the
 * calling thread drains, invoking the ReconcileEventListener there. validateResponse and
 * parseServerError turn failed responses into ServerException, or into IOException for the
 * ObjectNotFound type.
 */
package com.cytario.forms.manage;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.cytario.forms.AccountDetails;
import com.cytario.forms.ClientInformation;
import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.manage.models.AccessToken;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.forms.manage.models.accountdetails.AccountDetailsModel;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.items.Item;
import com.cytario.forms.manage.models.items.ItemRef;
import com.cytario.forms.manage.models.supportinfo.ClientInfo;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UpdatedUserInfo;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.dao.CloudStorageMetadata;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.model.upload.UploadManifest;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.HttpUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.ReconcilerLoggingInterceptor;
import com.cytario.prontoforms.utils.StringUtil;
import com.urbanairship.UAirship;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.event.Level;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * <p>
 * This is the main class for the protocol.
 * </p>
 * <p>
 * It will download the list of form definitions and form definitions for download,
 * uploads filled out form definitions.
 * </p>
 */
public class Reconciler {

    /** The connection timeout for request is 45000ms = 45 seconds. */
    private static final int CONNECTION_TIMEOUT = 45000;

    /**
     * A pool of threads to download items on multiple threads at once, set to 4.
     */
    private static final ExecutorService REQUEST_EXECUTOR = Executors.newFixedThreadPool(4);

    /**
     * Sent as the Accept-Charset header on every request, and used to encode the data record text
     * before it is uploaded.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Prefix for the cloud path in uploadStuckDataRecord; uploadFile joins it with the file name,
     * so a file "dr.json" lands at "stuck_drs/dr.json".
     */
    private static final String FOLDER_STUCK_DRS = "stuck_drs/";

    /**
     * Object names inside a data record upload. The manifest names DATA_RECORD_FILENAME as the
     * record's file, so the name given to UploadManifest and the name used by uploadDataRecord
     * must stay the same.
     */
    private static final String UPLOAD_MANIFEST_FILENAME = "manifest.json";
    private static final String DATA_RECORD_FILENAME = "data-record.json";

    /**
     * Sent as the providerId form field by getGoogleLoginToken.
     */
    private static final String AUTH_PROVIDER_GOOGLE = "google";

    /**
     * Starts as an adapter so every callback works before a listener is registered. After
     * unregisterEventListener it is null until registerEventListener is called again. Only the
     * calling thread invokes it; the worker tasks never touch it.
     */
    private ReconcileEventListener handler = new ReconcileEventListenerAdapter();

    /**
     * Keyed by the full request URL string, static and concurrent, so all Reconciler instances and
     * pool threads share it. addEtag removes an entry when it sends it, and storeEtag puts one
     * back only when the response carries an Etag header. So after a 304 without that header, the
     * next request for the URL goes out without If-None-Match.
     */
    private static final Map<String, String> etagsCache = new ConcurrentHashMap<>();
    /**
     * Static like the ETag map, so a 304 is served from the list whichever Reconciler fetched it.
     */
    private static List<FormDefinitionMetadata> downloadListCache;

    /**
     * Shared singleton; settings changed through it affect every Reconciler instance.
     */
    private ServiceGenerator mServiceGenerator;

    public Reconciler() {
        // A static, process-wide switch for HttpURLConnection. The OkHttp client that makes the
        // calls here turns redirects off on its own builder.
        HttpURLConnection.setFollowRedirects(false);
        mServiceGenerator = ServiceGenerator.getInstance();
    }

    public void setRestrictionSettings(RestrictionSettings restrictionSettings) {
        // Stored on the singleton, so the MDM headers change for every Reconciler, not just this
        // one.
        mServiceGenerator.setRestrictionSettings(restrictionSettings);
    }

    /**
     * Prefix for the cloud path in uploadLogs, joined with the file name by uploadFile.
     */
    private static final String FOLDER_LOGS = "logs/";

    public void registerEventListener(ReconcileEventListener handler) {
        // Replaces the listener without synchronization. Callbacks run on whichever thread calls
        // downloadList, downloadFormDefinitions or uploadDataRecords.
        this.handler = handler;
    }

    public void unregisterEventListener() {
        this.handler = null;
    }

    public void clearCache() {
        // With both caches cleared, the next downloadList and updateAccountDetails send no
        // If-None-Match header and get full responses.
        LogUtils.log(Reconciler.class, Level.INFO, "Clearing Cache");
        etagsCache.clear();
        downloadListCache = null;
    }

    /**
     * Posts the device's client information and, on success, applies what the server sends back:
     * the push named user, the Google client id and the registered flag. An IOException from the
     * call is wrapped in ServerException; a failed response throws from validateResponse before
     * any setting is changed.
     */
    public ClientInfo register() throws ServerException {
        LogUtils.log(Reconciler.class, Level.INFO, "registering device");
        try {
            // The push channel id is only logged here; it isn't sent in the request.
            String token = UAirship.shared().getPushManager().getChannelId();
            LogUtils.log(Reconciler.class, Level.INFO, "UA CHANNEL ID: " + token);

            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            ProntoFormsService prontoFormsService = mServiceGenerator.createService(clientInfo);
            // The protocol version is sent both as the path protocol and as the "protocol" field.
            // "features.supportsPush" is always "true", whatever isPushEnabled() says.
            Call<ClientInfo> call = prontoFormsService.register(
                Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                Constants.PROTOCOL_VERSION,
                clientInfo.getOS(),
                clientInfo.getOSVersion(),
                clientInfo.getDeviceModel(),
                clientInfo.getDeviceModelNumber(),
                "NativeAndroid",
                clientInfo.getClientVersion(),
                Boolean.toString(true),
                clientInfo.getDeviceType(),
                "com.prontoforms.mobileforms");
            Response<ClientInfo> response = call.execute();
            // Throws on any non-2xx response, so the settings below are only written after a
            // successful registration.
            validateResponse(response);

            ClientInfo clientInfoResult = response.body();

            String namedUser = clientInfoResult.getDevicePushId();
            // Push is switched on only when the client allows it and the server returned a push
            // id; otherwise the push settings are left as they are.
            if (clientInfo.isPushEnabled() && namedUser != null) {
                UAirship.shared().getNamedUser().setId(namedUser);
                UAirship.shared().getPushManager().setPushEnabled(true);
                LogUtils.log(Reconciler.class, Level.INFO, "Push Enabled  " + namedUser);
                Log.i(Constants.TAG, "Enabling UrbanAirship push using named user: " + namedUser);
            }

            // Only overwritten when the server sends a non-empty id, so a previously stored id
            // survives a response without one.
            if (!TextUtils.isEmpty(clientInfoResult.getGoogleClientId())) {
                UserSettings.getInstance().setGoogleClientId(clientInfoResult.getGoogleClientId());
            }

            // Set last, after all earlier steps succeeded; an exception above leaves the flag
            // unchanged.
            UserSettings.getInstance().setDeviceRegistered(true);

            return clientInfoResult;
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.INFO, "Failed processing registration", e);
            throw new ServerException(e);
        }
    }

    /**
     * Fetches the state and decides whether to accept it, reactivate or throw. A never-used device
     * is returned when it is allowed or reactivate is true, and otherwise throws. A past device
     * that isn't allowed is reactivated when reactivation is permitted and requested, and
     * otherwise throws. Every other state is returned as is. For example: past, not allowed,
     * reactivation permitted but reactivate false gives DeviceStateException. The object returned
     * after reactivation is the state fetched before the reactivate call.
     */
    public DeviceState checkDeviceState(boolean reactivate) throws ServerException, DeviceStateException {
        DeviceState deviceState = getDeviceState();
        if (deviceState.isNeverUsed()) {
            if (deviceState.isDeviceAllowed() || reactivate) {
                return deviceState;
            }
            throw new DeviceStateException(deviceState);
        } else if (deviceState.isPast()) {
            if (!deviceState.isDeviceAllowed()) {
                if (deviceState.isDeviceAllowedReactivate() && reactivate) {
                    // Posts the reactivation; a failure there propagates as ServerException out of
                    // this method.
                    reactivateDeviceState();
                } else {
                    throw new DeviceStateException(deviceState);
                }
            }
        }
        return deviceState;
    }

    /**
     * Fetches the item list with the device's ETag, turns ItemReference entries into
     * FormDefinitionMetadata, lets the listener filter the result and returns it. IOException,
     * including an ObjectNotFound response converted by validateResponse, is logged and wrapped in
     * ServerException.
     */
    public List<FormDefinitionMetadata> downloadList() throws ServerException {
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            ProntoFormsService service = mServiceGenerator.createService(clientInfo);
            Call<List<Item>> call = service.getItems(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(), getAuthorization(clientInfo));
            Response<List<Item>> response = call.execute();
            ArrayList<FormDefinitionMetadata> metadata = new ArrayList<>();
            // A 304 answer carries no body, so the list is rebuilt from downloadListCache, which
            // the full response that stored the ETag filled.
            if (response.code() == 304) {
                // The cached entries are copied, so the listener's filtering below changes only
                // this list, not the cache.
                metadata.addAll(downloadListCache);
            } else {
                validateResponse(response);
                populateItemsFromResponse(metadata, response.body());
                // The cache gets its own list copied before filterDownloadList runs. A later 304
                // therefore restores the unfiltered list, though the metadata objects themselves
                // are shared.
                downloadListCache = new ArrayList<>(metadata);
            }
            // Runs for both the 304 and the full response, so the tag sent next time matches the
            // list held in downloadListCache.
            storeEtag(call.request(), response);
            // The listener may remove entries in place; the caller receives the filtered list.
            handler.filterDownloadList(metadata);
            return metadata;
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.INFO, "Failed processing downloadList", e);
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Downloading the Sentlist document and let the {@link ReconcileEventListener} handles the processing of the Sentlist
     */
    public void downloadSentList() throws ServerException{
        // Streams the sent list straight to the listener without parsing it here. Non-2xx
        // responses throw from validateResponse before the listener is called.
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            ProntoFormsService service = mServiceGenerator.createService(clientInfo);
            Call<ResponseBody> call = service.getSentItems(Constants.PROTOCOL_VERSION, clientInfo.getDeviceID(), getAuthorization(clientInfo));
            Response<ResponseBody> response = call.execute();

            validateResponse(response);

            // The listener reads the response body stream directly, so the whole document is never
            // held in a string here.
            handler.processSentList(response.body().byteStream());
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.INFO, "problem processing the SentList", e);
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Make HTTP requests for the downloadable form definitions and can be processed in the {@link ReconcileEventListener#processFormDefinition(FormDefinitionMetadata, InputStream)}
     * handler!
     *
     * @param downloadList a list from the result of {@link #downloadList()}
     */
    public void downloadFormDefinitions(Context context, final List<FormDefinitionMetadata> downloadList) throws ServerException {
        // Start time for the total download-and-process duration logged at the end.
        long start = System.currentTimeMillis();
        // An empty list skips the queue and the tasks and only logs the time.
        if (downloadList.size() > 0) {
            // The capacity equals the number of tasks, and each task puts exactly one item, so no
            // put has to wait for room.
            final ArrayBlockingQueue<FormDefinitionMetadata> mQueue = new ArrayBlockingQueue<FormDefinitionMetadata>(downloadList.size());

            for (FormDefinitionMetadata item : downloadList) {
                // The listener learns every id before its task starts, so it can track which items
                // are still in flight.
                handler.addDownloadingItemId(item.getId());
                // Runs on the shared four-thread pool, so at most four item downloads from all
                // Reconcilers run at once.
                REQUEST_EXECUTOR.execute(new DownloadItemTask(context, mQueue, item));
            }

            // The counter advances only after a successful take, so an interrupt retries the take
            // instead of skipping an item. The loop ends after exactly downloadList.size() items.
            // They arrive in completion order, not in list order.
            for (int i = 0; i < downloadList.size(); ) {
                try {
                    // Blocks until some task finishes; each DownloadItemTask puts its item even
                    // when the download failed.
                    FormDefinitionMetadata item = mQueue.take();

                    InputStream is = null;
                    try {
                        is = FileUtils.getItemFromCache(context, item.getId());
                        // A failed download leaves no cached file, so opening it throws
                        // FileNotFoundException and the listener is not called for that item.
                        handler.processFormDefinition(item, is);
                    } catch (FileNotFoundException e) {
                        // ignore, happens when item fails to download
                    } finally {
                        // Closed before the cached file is deleted just below.
                        IOUtils.closeQuietly(is);
                    }

                    // Runs whether or not the listener processed the item, so no cached item
                    // outlives this loop.
                    FileUtils.deleteItemFromCache(context, item.getId());
                    i++;
                } catch (InterruptedException e) {
                    // ignore not very important
                }
            }
        }

        LogUtils.log(Reconciler.class, Level.INFO, "Items downloaded and processed in: " + (System.currentTimeMillis() - start) + "ms");

    }

    /**
     * Uploads each record on the shared pool and reports each outcome to the listener from the
     * calling thread. The listener is told of the batch start once and then of each item before
     * its task is queued.
     */
    public void uploadDataRecords(Context context, List<DataRecordMetadata> items) {

        // The capacity equals the number of tasks, and each task adds exactly one Result.
        final ArrayBlockingQueue<UploadDataRecordTask.Result> mQueue = new ArrayBlockingQueue<UploadDataRecordTask.Result>(items.size());
        handler.onUploadStart();
        for (final DataRecordMetadata item : items) {
            handler.onUploadStart(item);
            REQUEST_EXECUTOR.execute(new UploadDataRecordTask(context, mQueue, item));
        }

        // Like the download loop, the counter moves only after a successful take, so an interrupt
        // retries the wait and every Result is consumed.
        for (int i = 0; i < items.size(); ) {
            try {
                UploadDataRecordTask.Result result = mQueue.take();

                // A null exception means every step, including finishUpload, succeeded. The record
                // is reported as "Sent" under the id the server assigned in startUpload.
                if (result.exception == null) {
                    handler.onUploadComplete(result.mCloudStorageMetadata.getDataRecord().getId(), result.mDataRecordMetadata, "Sent");
                } else if (result.exception instanceof ServerException) {
                    ServerException serverError = (ServerException) result.exception;
                    // These three server error types are reported as completed, not failed. The id
                    // passed is the metadata's dispatched id and the status is "Outbox";
                    // mCloudStorageMetadata may be null here, so it isn't read.
                    if("DataRecordExists".equals(serverError.getType()) || "DataRecordFormNotFound".equals(serverError.getType()) || "DispatchAlreadySubmitted".equals(serverError.getType())){
                        LogUtils.log(Reconciler.class, Level.INFO, "Server returned: " + serverError.getType() + " for data record " + result.mDataRecordMetadata.getClientUniqueId() + " (" + result.mDataRecordMetadata.getFormId() + ")");
                        handler.onUploadComplete(result.mDataRecordMetadata.getDispatchedId(), result.mDataRecordMetadata, "Outbox");
                    } else {
                        // Any other server error type, such as "UnauthorizedAccess" from a 401, is
                        // reported as a failure with the ServerException.
                        handler.onUploadFailed(result.mDataRecordMetadata, serverError);
                        LogUtils.log(Reconciler.class, Level.INFO, "Failed uploading data record", result.exception);
                    }

                } else {
                    // Non-server failures arrive here: I/O errors, an ObjectNotFound response that
                    // validateResponse turned into IOException, and any other Exception caught in
                    // the task.
                    handler.onUploadFailed(result.mDataRecordMetadata, result.exception);
                    LogUtils.log(Reconciler.class, Level.INFO, "Failed uploading data record", result.exception);
                }

                i++;
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Uploads one data record in a fixed order: startUpload gets the drop box and the server's
     * record id, then the manifest, the record content and each attachment go to cloud storage,
     * and finishUpload closes the upload. Any Exception from any step is caught into the Result,
     * finishUpload is skipped, and the Result is still queued.
     */
    private class UploadDataRecordTask implements Runnable {

        private Context mContext;
        private DataRecordMetadata mDataRecordMetadata;
        private ArrayBlockingQueue<Result> mQueue;

        UploadDataRecordTask(Context context, ArrayBlockingQueue<Result> queue, DataRecordMetadata item) {
            mContext = context;
            mQueue = queue;
            mDataRecordMetadata = item;
        }

        @Override
        public void run() {
            // Created before the try so the metadata is reported even if startUpload fails;
            // mCloudStorageMetadata then stays null.
            Result result = new Result();
            result.mDataRecordMetadata = mDataRecordMetadata;
            try {
                CloudStorageMetadata cloudStorageMetadata = startUpload(mDataRecordMetadata);
                result.mCloudStorageMetadata = cloudStorageMetadata;

                // The storage target comes from the drop box and the data record that startUpload
                // returned, so every file of this record goes to the place the server assigned.
                CloudStorage cloudStorage = new S3CloudStorage(cloudStorageMetadata.getDropbox(), cloudStorageMetadata.getDataRecord());

                List<UploadAttachment> attachments;
                String content;

                if (mDataRecordMetadata.isInMemory()) {
                    // In-memory uploads take the single record held by ApplicationStore; it isn't
                    // looked up by this metadata's id.
                    DataRecord dataRecord = ApplicationStore.getInstance().getInMemoryUpload();

                    content = dataRecord.toUploadString();
                    attachments = makeUploadAttachments(dataRecord);
                } else {
                    // Stored records read their content and attachment rows from the database by
                    // the metadata's id.
                    content = ItemDatabaseHelper.getInstance(mContext).getUploadDRsTable().getDataRecordContent(mDataRecordMetadata.getId());

                    // attachments
                    Cursor cursor = ItemDatabaseHelper.getInstance(mContext).getUploadDRAttachmentsTable().query(mDataRecordMetadata.getId());
                    try {
                        // The cursor is closed in the finally block below even when building an
                        // attachment throws.
                        attachments = makeUploadAttachments(cursor);
                    } finally {
                        IOUtils.closeQuietly(cursor);
                    }
                }

                // upload manifest first
                List<UploadManifest.Attachment> manifestAttachments = new ArrayList<>();
                for (UploadAttachment upload : attachments) {
                    // The manifest's third value is the attachment's own file name: the in-memory
                    // name for in-memory answers, or the name of the file on disk.
                    String filename = upload.isInMemory() ? upload.mInMemoryFilename : upload.file.getName();

                    manifestAttachments.add(new UploadManifest.Attachment(upload.filename, upload.size, filename));
                }

                // The size is counted in default-charset bytes. On Android the default charset is
                // UTF-8, the same encoding used for the bytes uploaded below.
                UploadManifest uploadManifest = new UploadManifest(content.getBytes().length, cloudStorageMetadata.getDataRecord().getId(), DATA_RECORD_FILENAME, mDataRecordMetadata.getClientUniqueId(), manifestAttachments);

                String manifest = JsonUtils.toJson(uploadManifest, UploadManifest.class);
                byte[] manifestData = manifest.getBytes();
                // The length passed is the byte count of the JSON, not its character count.
                cloudStorage.uploadFile(UPLOAD_MANIFEST_FILENAME, new ByteArrayInputStream(manifestData), manifestData.length);

                // data record
                cloudStorage.uploadDataRecord(DATA_RECORD_FILENAME, content.getBytes(CHARSET));

                // attachments
                for (UploadAttachment attachment : attachments) {
                    InputStream is = null;
                    try {
                        // In-memory data is streamed from its byte array. File-backed attachments
                        // are decrypted through EncryptionManager when encrypted, or read directly
                        // otherwise.
                        if (attachment.isInMemory()) {
                            is = new ByteArrayInputStream(attachment.mData);
                        } else {
                            if (attachment.encrypted) {
                                is = EncryptionManager.getInstance().createInputStream(attachment.file);
                            } else {
                                is = new FileInputStream(attachment.file);
                            }
                        }
                        // The size passed is the original, unencrypted size computed in
                        // makeUploadAttachments, which matches what the decrypting stream yields.
                        cloudStorage.uploadFile(attachment.filename, is, attachment.size);
                    } finally {
                        // Closed after each upload even when it throws, so a failing attachment
                        // doesn't leave a file stream open.
                        IOUtils.closeQuietly(is);
                    }
                }

                // Reached only when the manifest, the record and every attachment were uploaded;
                // any earlier exception skips completion.
                finishUpload(mDataRecordMetadata, cloudStorageMetadata);

            } catch (Exception e) {
                result.exception = e;
            }
            // Called once per task whatever happened above, which the waiting loop in
            // uploadDataRecords relies on to finish.
            mQueue.add(result);
        }

        /**
         * Builds one UploadAttachment per cursor row from its "_filename" and "_path" columns. The
         * cursor is read from its current position to the end and isn't closed here; the caller
         * owns it.
         */
        private List<UploadAttachment> makeUploadAttachments(Cursor cursor) throws IOException {
            List<UploadAttachment> attachments = new ArrayList<>();

            File attachmentsDir = AttachmentStore.getInstance().getLegacyAttachmentsDirectory();
            while(cursor.moveToNext()) {
                String filename = cursor.getString(cursor.getColumnIndex("_filename"));
                String path = cursor.getString(cursor.getColumnIndex("_path"));
                File file = new File(path);
                // A file outside the legacy attachments directory is treated as encrypted, and its
                // size is then the original size recorded by EncryptionManager, not the encrypted
                // file length.
                boolean encrypted = !FileUtils.isInDirectory(file, attachmentsDir);
                long size;
                if (encrypted) {
                    size = EncryptionManager.getInstance().getOriginalFileSize(file);
                } else {
                    size = file.length();
                }

                UploadAttachment attachment = new UploadAttachment();
                attachment.filename = filename;
                attachment.file = file;
                attachment.size = size;
                attachment.encrypted = encrypted;

                attachments.add(attachment);
            }

            return attachments;
        }

        /**
         * Collects attachment answers from the record's pages, starting at index 0, into in-memory
         * UploadAttachments. A declined record yields an empty list, so only the manifest and the
         * record content are uploaded.
         */
        private List<UploadAttachment> makeUploadAttachments(final DataRecord dataRecord) throws IOException {
            final List<UploadAttachment> attachments = new ArrayList<>();
            if (!dataRecord.getMetadata().isDeclined()) {
                FormUtils.parseAttachments(0, dataRecord.getPages(), new FormUtils.OnAttachmentHandler() {
                    @Override
                    public void onAttachment(String filename, AttachmentAnswer attachment) {
                        UploadAttachment uploadAttachment = new UploadAttachment();
                        uploadAttachment.mData = attachment.getData();
                        uploadAttachment.filename = filename;
                        // The size is the byte array length, which is what the
                        // ByteArrayInputStream in run() delivers.
                        uploadAttachment.size = attachment.getData().length;
                        uploadAttachment.mInMemoryFilename = attachment.getFilename();

                        attachments.add(uploadAttachment);
                    }
                });
            }

            return attachments;
        }

        /**
         * Carries one task's outcome back to the waiting loop: exception is null on success, and
         * mCloudStorageMetadata is null when startUpload failed.
         */
        class Result {
            Exception exception;
            CloudStorageMetadata mCloudStorageMetadata;
            DataRecordMetadata mDataRecordMetadata;
        }
    }

    /**
     * Has one of two shapes: file-backed (file and encrypted set, mData null) or in-memory (mData
     * and mInMemoryFilename set). isInMemory tells them apart by mData alone.
     */
    private static class UploadAttachment {
        public File file;
        public String filename;
        public long size;
        public boolean encrypted;
        public byte[] mData;
        public String mInMemoryFilename;

        public boolean isInMemory() {
            return mData != null;
        }
    }

    /**
     * Returns the cloud URL of the uploaded file, the drop box folder URL followed by "logs/" and
     * the file name.
     */
    public String uploadLogs(File logFile) throws ServerException, IOException {
        return uploadFile(logFile, FOLDER_LOGS);
    }

    /**
     * Returns the cloud URL of the uploaded file under the "stuck_drs/" prefix.
     */
    public String uploadStuckDataRecord(File drFile) throws ServerException, IOException {
        return uploadFile(drFile, FOLDER_STUCK_DRS);
    }

    /**
     * Fetches a fresh drop box on every call, uploads the file under cloudPath plus its name and
     * returns the folder URL joined with that path. For example, with "logs/" and "app.log" it
     * returns the folder URL followed by "logs/app.log".
     */
    private String uploadFile(File tmpFile, String cloudPath) throws ServerException, IOException {
        CloudStorageMetadata.DropBox dropbox = getCloudStorageDropBox();
        CloudStorage cloudStorage = new S3CloudStorage(dropbox);
        String targetFilename = cloudPath + tmpFile.getName();
        // The try-with-resources closes the stream even when the upload throws.
        try (FileInputStream fileInputStream = new FileInputStream(tmpFile)) {
            try {
                cloudStorage.uploadFile(targetFilename, fileInputStream, tmpFile.length());
            } catch (Exception e) {
                LogUtils.log(Reconciler.class, Level.ERROR, "Failed to upload stuck data record", e);
                // The exception is logged and then rethrown unchanged to the caller.
                throw e;
            }
        }
        return cloudStorage.getUploadFolderUrl() + targetFilename;
    }

    /**
     * Sends the current and new password with the device's authorization and returns the AuthToken
     * the server sends back. Errors are handled inline rather than through validateResponse, so
     * every error type, ObjectNotFound included, becomes a ServerException carrying the parsed
     * ServerError.
     */
    public AuthToken changePassword(String currentPassword, String newPassword) throws ServerException{
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            ProntoFormsService service = mServiceGenerator.createService(clientInfo);
            Call<AuthToken> call = service.changePassword(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(), getAuthorization(clientInfo), currentPassword, newPassword);
            Response<AuthToken> response = call.execute();

            if (!response.isSuccessful()) {
                //process Errors.
                int responseCode = response.code();
                ServerError serverError = parseServerError(responseCode, response.errorBody().string());
                LogUtils.log(Reconciler.class, Level.ERROR, "Invalid server response (" + responseCode + ")", response.errorBody().string());
                throw new ServerException(serverError);
            }

            return response.body();
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed changing password", e);
            throw new ServerException(e);
        }
    }

    /**
     * Maps the setting key to a single form field on either the team or the user account endpoint.
     * An unknown key leaves call null, so nothing is sent and no error is raised. The key must not
     * be null, and for the two locale keys getUpdatedInfo() must return a Locale.
     */
    public void updateAccountInformation(UpdatedUserInfo updatedUserInfo) throws ServerException{
        String key = updatedUserInfo.getKey();
        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();

        try {
            Call<Void> call = null;

            // The three contact keys, "accountemail", and the team locale and time zone keys go to
            // the team endpoint; "useremail" and the user locale and time zone keys go to the user
            // endpoint.
            if (key.equals("accountemail")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountTeam(Constants.PROTOCOL_VERSION,
                    clientInfo.getDeviceID(),
                    getAuthorization(clientInfo),
                    LangUtils.mapOf("problemContactEmail", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            } else if (key.equals("useremail")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountUser(Constants.PROTOCOL_VERSION,
                    clientInfo.getDeviceID(),
                    getAuthorization(clientInfo),
                    LangUtils.mapOf("email", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            } else if (key.equals("accountcontactemail")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountTeam(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("primaryContact.email", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            } else if (key.equals("accountcontactname")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountTeam(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("primaryContact.name", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            } else if (key.equals("accountcontactphone")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountTeam(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("primaryContact.phoneNumber", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            } else if (key.equals("accountteamlocale")) {
                // The locale is sent as language, underscore, country: Locale("fr", "CA") gives
                // "fr_CA", and a locale with no country gives "fr_".
                call = mServiceGenerator.createService(clientInfo).updateAccountTeam(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("locale", ((Locale) updatedUserInfo.getUpdatedInfo()).getLanguage() + "_" + ((Locale) updatedUserInfo.getUpdatedInfo()).getCountry()));
            } else if (key.equals("accountuserlocale")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountUser(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("locale", ((Locale) updatedUserInfo.getUpdatedInfo()).getLanguage() + "_" + ((Locale) updatedUserInfo.getUpdatedInfo()).getCountry()));
            } else if (key.equals("accountteamtimezone")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountTeam(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("timeZone", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            } else if (key.equals("accountusertimezone")) {
                call = mServiceGenerator.createService(clientInfo).updateAccountUser(Constants.PROTOCOL_VERSION,
                        clientInfo.getDeviceID(),
                        getAuthorization(clientInfo),
                        LangUtils.mapOf("timeZone", String.valueOf(updatedUserInfo.getUpdatedInfo())));
            }

            // Only runs when one of the known keys matched.
            if (call != null) {
                Response<Void> response = call.execute();
                validateResponse(response);
            }
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed updating account information", e);
            throw new ServerException(e);
        }
    }


    /**
     * Sent without an Authorization header, and returns the "message" string from the JSON
     * response. A body that isn't JSON, or has no "message" key, ends in ServerException through
     * the JSONException branch.
     */
    public String forgotPassword(String email) throws ServerException {
        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        try {
            Call<ResponseBody> call = mServiceGenerator.createService(clientInfo).recoverAccount(Constants.PROTOCOL_VERSION, clientInfo
                .getDeviceID(), email);
            Response<ResponseBody> response = call.execute();
            validateResponse(response);

            ResponseBody responseBody = response.body();
            JSONObject jsonObject = new JSONObject(responseBody.string());
            return jsonObject.getString("message");
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed recovering account", e);
            throw new ServerException(e);
        } catch (JSONException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed to parse response body", e);
            throw new ServerException(e);
        }
    }

    /**
     * Posts the target and returns the login URL from the AccessToken the server sends back.
     */
    public String getAuthPortalURL(String target) throws ServerException {
        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        try {
            Call<AccessToken> call = mServiceGenerator.createService(clientInfo).generateToken(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo),
                target);
            Response<AccessToken> response = call.execute();
            validateResponse(response);

            AccessToken accessToken = response.body();
            return accessToken.getLoginUrl();
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Plain fetch of the device state. validateResponse failures propagate as ServerException, and
     * I/O failures, including ObjectNotFound, are wrapped in one.
     */
    public DeviceState getDeviceState() throws ServerException{
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            ProntoFormsService service = mServiceGenerator.createService(clientInfo);
            Call<DeviceState> call = service.getDeviceState(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo));

            Response<DeviceState> response = call.execute();
            validateResponse(response);

            return response.body();
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed getting device state", e);
            throw new ServerException(e);
        }
    }

    /**
     * Joins the action names with commas, so ("a", "b") is sent as "a,b", and sends logLevel in
     * the "logLevel" field. The AuthToken in the response body is not used.
     */
    public void clearForcedActions(Boolean logLevel, String... actions) throws ServerException {
        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        try {
            Call<AuthToken> call = mServiceGenerator.createService(clientInfo).clearActions(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo),
                StringUtil.join(actions, ","),
                logLevel);

            Response<AuthToken> response = call.execute();
            validateResponse(response);
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Posts an empty reactivation request; checkDeviceState calls it when the server permits
     * reactivation and the caller asked for it.
     */
    public void reactivateDeviceState() throws ServerException{
        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        try {
            Call<Void> call = mServiceGenerator.createService(clientInfo).reactivate(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo));

            Response<Void> response = call.execute();
            validateResponse(response);
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed reactivating", e);
            throw new ServerException(e);
        }
    }

    /**
     * Updates the given AccountDetails from the server. A 304 calls ad.update() with no response
     * data; any other successful response passes the parsed model to ad.update(body). The ETag is
     * stored in both cases, so the next call can get a 304 again.
     */
    public void updateAccountDetails(AccountDetails ad) throws ServerException {
        LogUtils.log(Reconciler.class, Level.INFO, "Updating Account Details");

        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            Call<AccountDetailsModel> call = mServiceGenerator.createService(clientInfo).getAccountDetails(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo));
            Response<AccountDetailsModel> response = call.execute();

            if (response.code() == 304) {
                ad.update();
            } else {
                validateResponse(response);
                ad.update(response.body());
            }
            storeEtag(call.request(), response);
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Logs in with HTTP Basic credentials instead of the device's client authorization, and
     * returns the AuthToken from the response.
     */
    public AuthToken getLoginToken(String username, String password) throws ServerException {
        try {
            LogUtils.log(Reconciler.class, Level.INFO, "Logging in with " + username);

            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            Call<AuthToken> call = mServiceGenerator.createService(clientInfo).getAuthToken(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(), Credentials.basic(username, password));
            Response<AuthToken> response = call.execute();

            if (!response.isSuccessful()) {
                //process Errors.
                ServerError serverError = parseServerError(response.code(), response.errorBody().string());
                throw new ServerException(serverError);
            }

            return response.body();
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed getting auth token", e);
            throw new ServerException(e);
        }
    }

    public AuthToken getGoogleLoginToken(String code, String clientId, String clientSecret) throws ServerException{
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();

            String credentials = null;
            // Client credentials are sent only when both parts are non-empty. Otherwise the header
            // value is null, and Retrofit leaves a header out when its value is null.
            if (!LangUtils.isEmpty(clientId) && !LangUtils.isEmpty(clientSecret)) {
                credentials = Credentials.basic(clientId, clientSecret);
            }

            ProntoFormsService service = mServiceGenerator.createService(clientInfo);
            Call<AuthToken> call = service.getSocialAuthToken(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                credentials,
                AUTH_PROVIDER_GOOGLE,
                code);
            Response<AuthToken> response = call.execute();

            if (!response.isSuccessful()) {
                //process Errors.
                int responseCode = response.code();
                ServerError serverError = parseServerError(responseCode, response.errorBody().string());
                LogUtils.log(Reconciler.class, Level.ERROR, "Invalid server response (" + responseCode + ")", response.errorBody().string());
                throw new ServerException(serverError);
            }

            return response.body();
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.ERROR, "Failed getting social auth token", e);
            throw new ServerException(e);
        }
    }

    /**
     * Builds the Authorization header value: the fixed scheme word, a space and the client's
     * encoded credentials.
     */
    private String getAuthorization(ClientInformation clientInfo) {
        return "ProntoFormsClient " + clientInfo.getEncodedCredentials();
    }


    /**
     * Fetches the drop box that uploadFile writes to; a failed response or I/O error surfaces as
     * ServerException.
     */
    private CloudStorageMetadata.DropBox getCloudStorageDropBox() throws ServerException {
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            Call<CloudStorageMetadata.DropBox> call = mServiceGenerator.createService(clientInfo).getCloudStorageDropBox(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo));
            Response<CloudStorageMetadata.DropBox> response = call.execute();

            validateResponse(response);

            return response.body();
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Opens a data record upload. The client unique id goes out both as a header and as the
     * clientUniqueId field, the form id as iterationId, and the dispatched id as dataRecordId.
     * Exceptions propagate to UploadDataRecordTask, which stores them in its Result.
     */
    private CloudStorageMetadata startUpload(DataRecordMetadata item) throws IOException, ServerException {

        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        Call<CloudStorageMetadata> call = mServiceGenerator.createService(clientInfo).startDataRecordUpload(Constants.PROTOCOL_VERSION,
            clientInfo.getDeviceID(),
            getAuthorization(clientInfo),
            item.getClientUniqueId(),
            item.getClientUniqueId(),
            item.getFormId(),
            item.getName(),
            item.getDispatchedId());
        Response<CloudStorageMetadata> response = call.execute();

        validateResponse(response);

        LogUtils.log(Reconciler.class, Level.INFO, "Upload started");

        return response.body();
    }

    /**
     * Completes the upload for the server data record id that startUpload returned; a failure here
     * makes the whole record's upload fail.
     */
    private void finishUpload(DataRecordMetadata item, CloudStorageMetadata cloudStorageMetadata) throws IOException, ServerException {

        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        // Completion uses the record's own protocol version in the path, while every other call
        // here uses PROTOCOL_VERSION.
        Call<Void> call = mServiceGenerator.createService(clientInfo).completeDataRecordUpload(item.getProtocolVersion(),
            clientInfo.getDeviceID(),
            getAuthorization(clientInfo),
            cloudStorageMetadata.getDataRecord().getId());
        Response<Void> response = call.execute();

        validateResponse(response);

        LogUtils.log(Reconciler.class, Level.INFO, "Upload finished.");
    }

    /**
     * Posts an edit request for a sent record by its dispatch id, with no body.
     */
    public void editSentDataRecord(String formDispatchId) throws ServerException{
        ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
        try {
            Call<Void> call = mServiceGenerator.createService(clientInfo).editDataRecord(Constants.PROTOCOL_VERSION, clientInfo.getDeviceID(), getAuthorization(clientInfo), formDispatchId);
            Response<Void> response = call.execute();

            validateResponse(response);
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Downloads one document into cacheDir, naming the file from Content-Disposition and writing
     * it encrypted through EncryptionManager. It returns null when either header can't be parsed
     * or when the name resolves outside cacheDir, and otherwise returns the file with its MIME
     * type.
     */
    public DownloadResponse downloadDataRecord(File cacheDir, String formDefinitionId, String dataRecordId) throws ServerException {
        try {
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            Call<ResponseBody> call = mServiceGenerator.createService(clientInfo).getDocument(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(), getAuthorization(clientInfo), formDefinitionId, dataRecordId);
            Response<ResponseBody> response = call.execute();

            boolean success = validateResponse(response);
            if (!success) {
                return null;
            }

            String contentType = HttpUtils.extractMimeType(response.headers().get("Content-Type"));
            String filename = HttpUtils.extractFilename(response.headers().get("Content-Disposition"));

            if (TextUtils.isEmpty(contentType) || TextUtils.isEmpty(filename)) {
                LogUtils.log(Reconciler.class, Level.INFO, String.format("Failed to parse Content-Type (%s) and Content-Disposition (%s)!",
                    response.headers().get("Content-Type"),
                    response.headers().get("Content-Disposition")));
                Log.e(Constants.TAG, String.format("Failed to parse Content-Type (%s) and Content-Disposition (%s)!", response.headers().get("Content-Type"),
                    response.headers().get("Content-Disposition")));
                return null;
            }

            File file = new File(cacheDir, filename);
            // A name such as "../x" resolves outside cacheDir, so nothing is written and null is
            // returned.
            if (!isInDirectory(file, cacheDir)) {
                LogUtils.log(Reconciler.class, Level.INFO, String.format("Content-Disposition (%s) names a file outside the cache directory!",
                    response.headers().get("Content-Disposition")));
                Log.e(Constants.TAG, String.format("Content-Disposition (%s) names a file outside the cache directory!",
                    response.headers().get("Content-Disposition")));
                return null;
            }
            // The file is created first so the encrypting output stream has an existing file to
            // open.
            file.createNewFile();

            EncryptionManager encryptionManager = EncryptionManager.getInstance();
            // Both streams are closed by try-with-resources, the output stream before the input.
            try (InputStream is = response.body().byteStream()) {
                try (OutputStream os = encryptionManager.createOutputStream(file)) {
                    IOUtils.copy(is, os);
                }
            }

            return new DownloadResponse(file, contentType);
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getMessage(), e);
            throw new ServerException(e);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The trailing
     * separator stops "/cache2/a" from counting as inside "/cache".
     */
    private static boolean isInDirectory(File file, File directory) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Reads the stream line by line and joins the lines without line breaks. On a read error it
     * logs and returns whatever was read so far; the stream is not closed here.
     */
    private String readResponse(InputStream is) {
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "Failed to read input stream!", e);
        }
        return stringBuilder.toString();
    }

    /**
     * Downloads the form definition content for given {@link FormDefinitionMetadata}.
     * Note! the method must be executed from background thread.
     */
    public String downloadItemContents(Context context, FormDefinitionMetadata item) {
        // A one-element array lets the anonymous callback store the result. It stays null when the
        // download fails, because downloadItem then never calls the callback.
        final String[] content = {null};
        downloadItem(context, item, new DownloadItemCallback() {
            @Override
            public void onDownload(Context context, String id, InputStream is) {
                content[0] = FileUtils.convertStreamToString(is);
            }
        });

        return content[0];
    }

    /**
     * Downloads one item and hands its body stream to the callback, then logs the time and the
     * cached size. Every failure is caught and logged here, except deployment-state server errors,
     * which are dropped silently, so callers only see that the callback was never run.
     */
    private void downloadItem(Context context, FormDefinitionMetadata item, DownloadItemCallback callback) {
        try {
            long start = System.currentTimeMillis();
            ClientInformation clientInfo = UserSettings.getInstance().getClientInfo();
            Call<ResponseBody> call = mServiceGenerator.createService(clientInfo).getItem(Constants.PROTOCOL_VERSION,
                clientInfo.getDeviceID(),
                getAuthorization(clientInfo),
                item.getType(),
                item.getId());
            Response<ResponseBody> response = call.execute();

            validateResponse(response);

            try (InputStream is = response.body().byteStream()) {
                // The content type is set before the callback runs, with parameters stripped, so
                // the callback sees it on the item.
                item.setContentType(getContentType(response));
                callback.onDownload(context, item.getId(), is);
            }

            long end = System.currentTimeMillis();

            // The size is read from the item cache, where DownloadItemTask's callback saved the
            // body, and logged in kilobytes of 1000 bytes.
            long itemSize = FileUtils.getItemFromCacheSize(context, item.getId());
            item.setSize(itemSize);
            LogUtils.log(Reconciler.class, Level.INFO, "Downloaded " + item.getType() + " " + item.getId() + " in " + (end
                - start) + "ms (" + itemSize / 1000.0 + "kb)");
        } catch (IOException e) {
            LogUtils.log(Reconciler.class, Level.INFO, "Failed to download item with identifier: " + item.getId(), e);
        } catch (ServerException se) {
            if("FormDefinitionNotDeployable".equals(se.getType()) || "InvalidFormDeployState".equals(se.getType())){
                // don't log if the failure was because of deployment issues
                return;
            }
            LogUtils.log(Reconciler.class, Level.INFO, "Failed to download item with identifier: " + item.getId(), se);
        }
    }

    /**
     * Keeps only entries of type "ItemReference" and copies their fields into new metadata; other
     * entry types are dropped. A null edit or storage flag counts as false.
     */
    private void populateItemsFromResponse(ArrayList<FormDefinitionMetadata> metadata, List<Item> items) throws ServerException {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType().equals("ItemReference")) {
                ItemRef ref = items.get(i).getItemRef();
                FormDefinitionMetadata item = new FormDefinitionMetadata(ref.getIdentifier());
                item.setType(ref.getType());
                item.setTimestamp(ref.getLastUpdated());
                item.setTopLevel(ref.isTopLevel());
                item.setDependencies(ref.getDependencies());
                item.setDispatchMetadata(ref.getDispatchMetadata());
                item.setEditRequested(ref.getEdit() != null && ref.getEdit() == true);
                item.setTags(ref.getTags());
                item.setName(ref.getName());
                item.setDisableDataRecordStorage(ref.getDisableDataRecordStorage() != null && ref.getDisableDataRecordStorage() == true);
                metadata.add(item);
            }
        }
    }

    /**
     * Downloads one item into the file cache and always puts the item on the queue afterwards,
     * whether the download worked or not. It keeps the application context, not the caller's
     * context.
     */
    private class DownloadItemTask implements Runnable {
        private final Context mContext;
        private final ArrayBlockingQueue<FormDefinitionMetadata> mQueue;
        private final FormDefinitionMetadata mItem;

        private DownloadItemTask(Context context, ArrayBlockingQueue<FormDefinitionMetadata> queue, FormDefinitionMetadata item) {
            mContext = context.getApplicationContext();
            mQueue = queue;
            mItem = item;
        }

        @Override
        public void run() {
            boolean queued = false;
            try {
                downloadItem(mContext, mItem, new DownloadItemCallback() {
                    @Override
                    public void onDownload(Context context, String id, InputStream is) {
                        FileUtils.saveItemToCache(context, id, is);
                    }
                });
            } finally {
                // always hand the item back so the waiting loop can finish, even if the download failed
                while (!queued) {
                    try {
                        // put may wait and may be interrupted, so it is retried until the item is
                        // queued; the waiting loop relies on getting one item from each task.
                        mQueue.put(mItem);
                        queued = true;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Receives the open body stream, which is closed by downloadItem after the callback returns.
     */
    private interface DownloadItemCallback {
        void onDownload(Context context, String id, InputStream is);
    }

    /**
     * Holds one OkHttp client for all requests and builds the Retrofit service only when the base
     * URL changes. The User-Agent value is written on every createService(ClientInformation) call
     * and read by the interceptor when a request is sent, so the most recent value is the one
     * used.
     */
    private static class ServiceGenerator {

        private static ServiceGenerator instance = new ServiceGenerator();

        private ProntoFormsService mService;
        private String mBaseUrl;
        private String mUserAgentValue;
        private RestrictionSettings mRestrictionSettings;
        /**
         * Connect and read timeouts are both 45 seconds, and redirects are not followed.
         */
        private OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).followRedirects(false)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        final okhttp3.Request original = chain.request();
                        okhttp3.Request.Builder builder = original.newBuilder()
                            .header("User-Agent", mUserAgentValue)
                            .header("Accept-Charset", CHARSET);
                        // The MDM headers are added only when restriction settings are present and
                        // the matching value is non-empty.
                        if (mRestrictionSettings != null) {
                            if (!LangUtils.isEmpty(mRestrictionSettings.getMDMName())) {
                                builder.header("X-ProntoForms-MDMName", mRestrictionSettings.getMDMName());
                            }
                            if (!LangUtils.isEmpty(mRestrictionSettings.getMDMTeamKey())){
                                builder.header("X-ProntoForms-DeviceHash", mRestrictionSettings.getMDMTeamKey());
                            }
                        }

                        // Adds If-None-Match when a tag is cached for this exact URL, and consumes
                        // that cache entry.
                        addEtag(original, builder);

                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new ReconcilerLoggingInterceptor())
            .build();

        public static ServiceGenerator getInstance(){
            return instance;
        }

        /**
         * Updates the User-Agent used by the interceptor, then returns the service for the
         * client's base URL.
         */
        private ProntoFormsService createService(ClientInformation clientInfo){
            this.mUserAgentValue = clientInfo.getUserAgent();
            return createService(clientInfo.getBaseURL());
        }

        /**
         * Synchronized, so threads calling it together can't interleave the URL check and the
         * rebuild.
         */
        private synchronized ProntoFormsService createService(String baseUrl){
            if(!LangUtils.equals(mBaseUrl, baseUrl)) {
                mBaseUrl = baseUrl;
                mService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(mOkHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ProntoFormsService.class);
            }
            return mService;
        }

        public void setRestrictionSettings(RestrictionSettings restrictionSettings) {
            mRestrictionSettings = restrictionSettings;
        }
    }

    /**
     * Uses remove, not get, so a stored tag is sent with only one request; storeEtag must see an
     * Etag header in the response for the next request to be conditional again.
     */
    private static void addEtag(okhttp3.Request request, okhttp3.Request.Builder builder) {
        String etag = etagsCache.remove(request.url().toString());
        if (etag != null) {
            builder.header("If-None-Match", etag);
        }
    }

    private static <T> void storeEtag(okhttp3.Request request, Response<T> response) {
        // OkHttp header lookup ignores case, so an "ETag" header is found as well.
        String etag = response.headers().get("Etag");
        if (etag != null) {
            etagsCache.put(request.url().toString(), etag);
        }
    }

    /**
     * Drops any parameters from the header: "application/json; charset=UTF-8" becomes
     * "application/json". A header without ';', or a missing one, is returned as it is.
     */
    private String getContentType(Response<ResponseBody> response) {
        String contentType = response.headers().get("Content-Type");
        if (!TextUtils.isEmpty(contentType) && contentType.indexOf(';') != -1) {
            return contentType.substring(0, contentType.indexOf(';'));
        } else {
            return contentType;
        }
    }

    /**
     * Returns true for a 2xx response and otherwise always throws. The ObjectNotFound type is
     * thrown as IOException with the raw body, so callers that wrap IOException report it as
     * ServerException(IOException), while UploadDataRecordTask treats it as a non-server failure.
     */
    private <T> boolean validateResponse(Response<T> response) throws ServerException, IOException {
        int responseCode = response.code();
        boolean successful = response.isSuccessful();
        if (!successful) {
            String errorBody = response.errorBody().string();
            ServerError serverError = parseServerError(responseCode, errorBody);
            LogUtils.log(Reconciler.class, Level.ERROR, "Invalid server response (" + responseCode + ")", serverError.getMessage());
            // this error type is reported as an I/O failure instead of a server error
            if (!"ObjectNotFound".equals(serverError.getType())) {
                throw new ServerException(serverError);
            }
            throw new IOException(errorBody);
        }
        return successful;
    }

    /**
     * Starts from an "UnknownError" error and replaces it with the parsed JSON body when there is
     * one. The status codes 401, 403, 405 and 503 then override the type, so a 401 whose body says
     * some other type still yields "UnauthorizedAccess", while every other status keeps the type
     * from the body.
     */
    private ServerError parseServerError(int responseCode, String errorBody) {
        ServerError serverError = new ServerError("UnknownError", null);
        try {
            if (!TextUtils.isEmpty(errorBody)) {
                serverError = JsonUtils.fromJson(errorBody, ServerError.class);
            }
        } catch (JsonParseException e) {
            // keep the generic error when the body is not valid JSON
        }
        if (responseCode == 401) {
            serverError.setType("UnauthorizedAccess");
        } else if (responseCode == 403) {
            serverError.setType("ForbiddenAccess");
        } else if (responseCode == 405) {
            serverError.setType("ProntoTeamRequiresConfiguration");
        } else if (responseCode == 503) {
            serverError.setType("ServerUnavailable");
        }
        return serverError;
    }

    /**
     * Every path starts with "/", so Retrofit resolves it against the host of the base URL and
     * drops any path the base URL has.
     */
    interface ProntoFormsService {

        /**
         * Sent form-encoded without an Authorization header; the device key identifies the device.
         */
        @FormUrlEncoded
        @POST("/device/{protocol}/register")
        Call<ClientInfo> register(@Path("protocol") String protocol,
            @Field("deviceKey") String deviceKey,
            @Field("protocol") String protocolVersion,
            @Field("os") String os,
            @Field("osVersion") String osVersion,
            @Field("model") String model,
            @Field("modelNumber") String modelNumber,
            @Field("prontoFormsClient") String prontoFormsClient,
            @Field("prontoFormsClientVersion") String prontoFormsClientVersion,
            @Field("features.supportsPush") String pushEnabled,
            @Field("deviceType") String deviceType,
            @Field("bundleId") String bundleId);

        @GET("/device/{protocol}/{device_id}/items")
        Call<List<Item>> getItems(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        @GET("/device/{protocol}/{device_id}/items/{type}/{item_id}")
        @Streaming
        Call<ResponseBody> getItem(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Path("type") String type,
            @Path("item_id") String itemId);

        @GET("/device/{protocol}/{device_id}/document/{item_id}/{doc_id}")
        @Streaming
        Call<ResponseBody> getDocument(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Path("item_id") String itemId,
            @Path("doc_id") String docId);

        @GET("/device/{protocol}/{device_id}/sent")
        @Streaming
        Call<ResponseBody> getSentItems(
            @Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        @GET("/device/{protocol}/{device_id}/state")
        Call<DeviceState> getDeviceState(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        /**
         * Takes the HTTP Basic credentials built in getLoginToken as its Authorization value.
         */
        @GET("/device/{protocol}/{device_id}/auth/token")
        Call<AuthToken> getAuthToken(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        @GET("/device/{protocol}/{device_id}/account")
        Call<AccountDetailsModel> getAccountDetails(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/auth/social")
        Call<AuthToken> getSocialAuthToken(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String clientCredentials,
            @Field("providerId") String providerId,
            @Field("code") String code);

        @GET("/device/{protocol}/{device_id}/cloud_storage")
        Call<CloudStorageMetadata.DropBox> getCloudStorageDropBox(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        /**
         * The client unique id is sent twice, as a header and as a form field; startUpload passes
         * the same value to both.
         */
        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/upload_start/DataRecord")
        Call<CloudStorageMetadata> startDataRecordUpload(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Header("X-ProntoForms-ClientUniqueId") String clientUniqueId,
            @Field("clientUniqueId") String clientUniqueIdParam,
            @Field("iterationId") String iterationId,
            @Field("name") String name,
            @Field("dataRecordId") String dataRecordId);

        /**
         * No body is sent; the server record id in the path is enough to complete the upload.
         */
        @POST("/device/{protocol}/{device_id}/upload_complete/DataRecord/{item_id}")
        Call<Void> completeDataRecordUpload(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Path("item_id") String itemId);

        @POST("/device/{protocol}/{device_id}/edit/DataRecord/{item_id}")
        Call<Void> editDataRecord(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Path("item_id") String itemId);

        @POST("/device/{protocol}/{device_id}/reactivate")
        Call<Void> reactivate(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization);

        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/password")
        Call<AuthToken> changePassword(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Field("oldPassword") String currentPassword,
            @Field("password") String newPassword);

        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/recover_account")
        Call<ResponseBody> recoverAccount(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Field("email") String email);

        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/account/team")
        Call<Void> updateAccountTeam(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @FieldMap Map<String, String> value);

        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/account/user")
        Call<Void> updateAccountUser(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @FieldMap Map<String, String> value);

        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/generate_token")
        Call<AccessToken> generateToken(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Field("target") String target);

        /**
         * Retrofit leaves out a form field whose value is null, so a null logLevel omits the
         * "logLevel" field.
         */
        @FormUrlEncoded
        @POST("/device/{protocol}/{device_id}/clear_actions")
        Call<AuthToken> clearActions(@Path("protocol") String protocol,
            @Path("device_id") String deviceId,
            @Header("Authorization") String authorization,
            @Field("actions") String actions,
            @Field("logLevel") Boolean clearLog);

    }


}
