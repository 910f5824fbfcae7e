/*
 * Describes one data source record by identifier, name and description, with optional metadata,
 * and passes it between Android components as a Parcelable. Metadata pairs an expression with
 * display text and an optional Type. Type subclasses only supply a key string, except DataRecord,
 * which also carries a document type and value text. Parcel reads mirror the writes field by
 * field, and nested objects go through writeParcelable, which stores the class name so the right
 * subclass comes back. Equality and hashing use only the identifier.
 */
package com.cytario.prontoforms;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;

public class DataSourceHeader implements Parcelable {

    /**
     * Required by the Parcelable contract; rebuilds a header through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DataSourceHeader> CREATOR = new Parcelable.Creator<DataSourceHeader>() {
        @Override
        public DataSourceHeader createFromParcel(Parcel source) {
            return new DataSourceHeader(source);
        }
        @Override
        public DataSourceHeader[] newArray(int size) {
            return new DataSourceHeader[size];
        }
    };

    private String mIdentifier;
    private String mName;
    private String mDescription;

    private Metadata mMetadata;

    public DataSourceHeader() {
    }

    public DataSourceHeader(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Reads must follow the order writeToParcel writes them (identifier, name, description,
     * metadata), since swapping two reads would silently mix up fields.
     */
    protected DataSourceHeader(Parcel source) {
        mIdentifier = source.readString();
        mName = source.readString();
        mDescription = source.readString();
        // The class loader lets the Parcel instantiate the stored class, and metadata written as
        // null comes back as null.
        mMetadata = source.readParcelable(Metadata.class.getClassLoader());
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public void setMetadata(Metadata metadata) {
        mMetadata = metadata;
    }

    /**
     * Two headers are equal when their identifiers match, including both being null. Name,
     * description and metadata are ignored, so list lookups match by identifier alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSourceHeader that = (DataSourceHeader) o;
        return mIdentifier != null ? mIdentifier.equals(that.mIdentifier) : that.mIdentifier == null;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null identifier hashes to 0.
        return mIdentifier != null ? mIdentifier.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentifier);
        dest.writeString(mName);
        dest.writeString(mDescription);
        // writeParcelable records the class name that readParcelable later uses to find the
        // matching CREATOR.
        dest.writeParcelable(mMetadata, flags);
    }

    /**
     * Holds an expression string, a display text, and an optional Type assigned later through
     * setType.
     */
    public static class Metadata implements Parcelable {

        public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {
            @Override
            public Metadata createFromParcel(Parcel source) {
                return new Metadata(source);
            }
            @Override
            public Metadata[] newArray(int size) {
                return new Metadata[size];
            }
        };

        private String mExpression;
        private String mDisplayText;

        private Type mType;

        public Metadata(String expression, String displayText) {
            mExpression = expression;
            mDisplayText = displayText;
        }

        protected Metadata(Parcel source) {
            mExpression = source.readString();
            mDisplayText = source.readString();
            // The Type stays null until setType is called and round-trips through the parcel as
            // null.
            mType = source.readParcelable(Type.class.getClassLoader());
        }

        public String getDisplayText() {
            return mDisplayText;
        }

        public String getExpression() {
            return mExpression;
        }

        public void setType(Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mExpression);
            dest.writeString(mDisplayText);
            // Writes the concrete subclass name along with the Type, so reading restores, for
            // example, a Latitude rather than failing on the abstract base.
            dest.writeParcelable(mType, flags);
        }

    }

    /**
     * Base for the metadata kinds, where each subclass returns one of the KEY_ constants from
     * getKey. The base writes nothing to the parcel, so subclasses without fields need no write
     * logic of their own. A subclass with fields must call super before writing them.
     */
    public static abstract class Type implements Parcelable {

        /**
         * Keys returned by getKey of the matching subclass; for example, a Latitude returns "lat".
         */
        public static final String KEY_TITLE = "title";
        public static final String KEY_DESCRIPTION = "desc";
        public static final String KEY_LATITUDE = "lat";
        public static final String KEY_LONGITUDE = "lon";
        public static final String KEY_DATA_RECORD = "dr";

        protected Type() {
        }

        protected Type(Parcel source) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * CallSuper makes overriding subclasses such as DataRecord invoke this first, so base and
         * subclass data are written in the order the Parcel constructors read them.
         */
        @CallSuper
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public abstract String getKey();
    }

    /**
     * A type with no fields that only supplies the title key. It still needs its own CREATOR,
     * because readParcelable looks it up on the concrete class.
     */
    public static class Title extends Type {

        public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<Title>() {
            @Override
            public Title createFromParcel(Parcel source) {
                return new Title(source);
            }
            @Override
            public Title[] newArray(int size) {
                return new Title[size];
            }
        };

        protected Title(Parcel source) {
            super(source);
        }

        public Title() {
        }

        @Override
        public String getKey() {
            return Type.KEY_TITLE;
        }

    }

    /**
     * Like Title, it carries only its key, here "desc".
     */
    public static class Description extends Type {

        public static final Parcelable.Creator<Description> CREATOR = new Parcelable.Creator<Description>() {
            @Override
            public Description createFromParcel(Parcel source) {
                return new Description(source);
            }
            @Override
            public Description[] newArray(int size) {
                return new Description[size];
            }
        };

        protected Description(Parcel source) {
            super(source);
        }

        public Description() {
        }

        @Override
        public String getKey() {
            return Type.KEY_DESCRIPTION;
        }

    }

    /**
     * A type with no fields whose key is "lat".
     */
    public static class Latitude extends Type {

        public static final Parcelable.Creator<Latitude> CREATOR = new Parcelable.Creator<Latitude>() {
            @Override
            public Latitude createFromParcel(Parcel source) {
                return new Latitude(source);
            }
            @Override
            public Latitude[] newArray(int size) {
                return new Latitude[size];
            }
        };

        protected Latitude(Parcel source) {
            super(source);
        }

        public Latitude() {
        }

        @Override
        public String getKey() {
            return Type.KEY_LATITUDE;
        }

    }

    /**
     * A type with no fields whose key is "lon".
     */
    public static class Longitude extends Type {

        public static final Parcelable.Creator<Longitude> CREATOR = new Parcelable.Creator<Longitude>() {
            @Override
            public Longitude createFromParcel(Parcel source) {
                return new Longitude(source);
            }
            @Override
            public Longitude[] newArray(int size) {
                return new Longitude[size];
            }
        };

        protected Longitude(Parcel source) {
            super(source);
        }

        public Longitude() {
        }

        @Override
        public String getKey() {
            return Type.KEY_LONGITUDE;
        }

    }

    /**
     * The only type with its own data: a document type and a value display text, both written
     * after the base's empty data.
     */
    public static class DataRecord extends Type {

        public static final Parcelable.Creator<DataRecord> CREATOR = new Parcelable.Creator<DataRecord>() {
            @Override
            public DataRecord createFromParcel(Parcel source) {
                return new DataRecord(source);
            }
            @Override
            public DataRecord[] newArray(int size) {
                return new DataRecord[size];
            }
        };

        private String mDocumentType;
        private String mValueDisplayText;

        public DataRecord(String documentType, String valueDisplayText) {
            mDocumentType = documentType;
            mValueDisplayText = valueDisplayText;
        }

        /**
         * Reads after super(source), in the same order writeToParcel writes: document type, then
         * value display text.
         */
        protected DataRecord(Parcel source) {
            super(source);
            mDocumentType = source.readString();
            mValueDisplayText = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(mDocumentType);
            dest.writeString(mValueDisplayText);
        }

        public String getValueDisplayText() {
            return mValueDisplayText;
        }

        public String getDocumentType() {
            return mDocumentType;
        }

        @Override
        public String getKey() {
            return Type.KEY_DATA_RECORD;
        }

    }

}
