/*
 * Writes files to an S3-compatible object store for one drop box. The constructor builds a client
 * from the drop box's session credentials. Each upload puts one object under the drop box's bucket
 * and folder, with AES-256 server-side encryption requested. The optional data record is used only
 * to add its id to the upload log line.
 */
package com.cytario.forms.manage;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.dao.CloudStorageMetadata;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.event.Level;

public class S3CloudStorage implements CloudStorage
{
    private AmazonS3Client mS3Client;
    private CloudStorageMetadata.DropBox mDropBox;
    private CloudStorageMetadata.DataRecord mDataRecord;

    public S3CloudStorage(CloudStorageMetadata.DropBox dropBox)
    {
        // No data record is attached, so upload log lines carry no reference number.
        this(dropBox, null);
    }

    public S3CloudStorage(CloudStorageMetadata.DropBox dropBox, CloudStorageMetadata.DataRecord dataRecord)
    {
        CloudStorageMetadata.Authentication authentication = dropBox.getAuthentication();
        // Key, secret and token all come from the drop box's authentication block; the token makes
        // these session credentials rather than long-term keys.
        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
                authentication.getKey(),
                authentication.getSecret(),
                authentication.getToken());

        mS3Client = new AmazonS3Client(sessionCredentials);
        // The storage is reached at the app's own server setting, with the bucket in the path.
        mS3Client.setEndpoint(UserSettings.getInstance().getServer());
        mS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        mDropBox = dropBox;
        mDataRecord = dataRecord;
    }

    @Override
    public void uploadFile(String filename, InputStream inputStream, long contentLength)
    {
        String bucket = mDropBox.getLocation().getBucket();
        String prefix = mDropBox.getLocation().getFolder();

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        // The caller's contentLength is sent as given and has to match what the stream delivers.
        // With it set, the SDK can stream the body instead of buffering it to learn the size.
        metadata.setContentLength(contentLength);

        // The key is plain concatenation with no separator added: folder "in/" and file "a.xml"
        // give "in/a.xml", while folder "in" gives "ina.xml".
        PutObjectRequest request = new PutObjectRequest(bucket, prefix + filename, inputStream, metadata);
        mS3Client.putObject(request);
        LogUtils.log(S3CloudStorage.class, Level.INFO, "     Uploaded: " + request.getKey());
    }

    @Override
    public void uploadDataRecord(String filename, byte[] data)
    {
        String bucket = mDropBox.getLocation().getBucket();
        String prefix = mDropBox.getLocation().getFolder();

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        // The length comes from the array itself, so it always matches the bytes sent.
        metadata.setContentLength(data.length);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

        PutObjectRequest request = new PutObjectRequest(bucket, prefix + filename, inputStream, metadata);
        mS3Client.putObject(request);

        StringBuilder builder = new StringBuilder();
        builder.append("     Uploaded: ");
        builder.append(prefix);
        builder.append(filename);

        if(mDataRecord != null)
        {
            builder.append(" Ref#: ");
            builder.append(mDataRecord.getId());
        }

        LogUtils.log(S3CloudStorage.class, Level.INFO, builder.toString());
    }

    @Override
    public String getUploadFolderUrl()
    {
        String bucket = mDropBox.getLocation().getBucket();
        String prefix = mDropBox.getLocation().getFolder();

        // Builds the URL for the folder prefix under the configured endpoint without contacting
        // the store.
        return mS3Client.getResourceUrl(bucket, prefix);
    }
}
