/*
 * Holds one sent item as described by the server. Most fields have no setter, so they are filled
 * from outside this class. Timestamps are kept as raw strings and converted on request to epoch
 * milliseconds by parseTime, which yields -1 when a value is missing or does not parse. The nested
 * Document holds an item's attachment descriptors and implements Parcelable so it can be passed
 * between Android components.
 */
package com.cytario.forms.manage;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytario.prontoforms.utils.DateTimeUtil;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class SentItemResponse
{
    /**
     * Known string values for an item's status; nothing in this class compares against them.
     */
    public static final String STATE_ERROR = "Error";
    public static final String STATE_PROCESSING = "Processing";
    public static final String STATE_SUCCESS = "Success";
    public static final String STATE_UPLOADED = "Uploaded";

    private String identifier;
    private String name;
    private String clientId;
    private String referenceNumber;
    private String iterationId;
    private String state;
    private String sentboxState;
    private String errorMessage;
    private String created;
    private String uploaded;
    private String lastUpdated;
    private boolean keepData;
    private long reconcileId;
    private long position;
    private boolean editable;

    /**
     * Both lists default to immutable empty lists, so their getters return an empty list rather
     * than null until a populated value replaces them. Adding to a default list throws
     * UnsupportedOperationException.
     */
    private List<Document> documents = Collections.emptyList();
    private List<String> tags = Collections.emptyList();

    public SentItemResponse()
    {
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public String getIterationId()
    {
        return iterationId;
    }

    public String getState()
    {
        return state;
    }

    public String getSentboxState()
    {
        return sentboxState;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getCreated()
    {
        return created;
    }

    public long getCreatedTime()
    {
        // Returns -1 when created is null or not in the UTC format that DateTimeUtil expects, so
        // -1 marks an unknown time.
        return parseTime(created);
    }

    public String getUploaded()
    {
        return uploaded;
    }

    public long getUploadedTime()
    {
        return parseTime(uploaded);
    }

    public String getLastUpdated()
    {
        return lastUpdated;
    }

    public long getLastUpdatedTime()
    {
        return parseTime(lastUpdated);
    }

    public boolean keepData()
    {
        return keepData;
    }

    public long getReconcileId()
    {
        return reconcileId;
    }

    public void setReconcileId(final long reconcileId)
    {
        this.reconcileId = reconcileId;
    }

    public long getPosition()
    {
        return position;
    }

    public void setPosition(final long position)
    {
        this.position = position;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public List<Document> getDocuments()
    {
        return documents;
    }

    public List<String> getTags()
    {
        return tags;
    }

    private long parseTime(final String time)
    {
        if (time != null)
        {
            try
            {
                // A parse failure is swallowed and falls through to the -1 result, the same as a
                // null string.
                return DateTimeUtil.parseDateTimeFromUTC(time).getTime();

            }
            catch (ParseException ignore)
            {
            }
        }
        return -1;
    }

    public static class Document implements Parcelable
    {
        private String identifier;
        private String name;
        private String type;
        private String extension;
        private String mimeType;

        /**
         * Reads the five strings in the same order that writeToParcel writes them. Changing one
         * order without the other would shift every field.
         */
        protected Document(Parcel in)
        {
            identifier = in.readString();
            name = in.readString();
            type = in.readString();
            extension = in.readString();
            mimeType = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(identifier);
            dest.writeString(name);
            dest.writeString(type);
            dest.writeString(extension);
            dest.writeString(mimeType);
        }

        @Override
        public int describeContents()
        {
            // Returning 0 declares that no file descriptors are part of the parceled content.
            return 0;
        }

        /**
         * Android uses this static CREATOR to rebuild Documents, and arrays of them, from a
         * Parcel.
         */
        public static final Creator<Document> CREATOR = new Creator<Document>()
        {
            @Override
            public Document createFromParcel(Parcel in)
            {
                return new Document(in);
            }

            @Override
            public Document[] newArray(int size)
            {
                return new Document[size];
            }
        };

        public String getIdentifier()
        {
            return identifier;
        }

        public String getName()
        {
            return name;
        }

        public String getType()
        {
            return type;
        }

        public String getExtension()
        {
            return extension;
        }

        public String getMimeType()
        {
            return mimeType;
        }
    }
}
