/*
 * Reads and builds the query parameters of inter-app x-callback-url requests. It strips the
 * request's own control parameters to leave the caller's payload, and pulls out the success,
 * cancel and error callback URIs. It also maps form and data-record lookup failures to
 * InterAppError code and message pairs. getErrorCallbackUri appends an error code and message to
 * the caller's error callback, and InterAppError is Parcelable so such a pair can travel in an
 * Intent or Bundle. Every member is static.
 */
package com.cytario.prontoforms.ui.interapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytario.prontoforms.DataRecordNotFoundException;
import com.cytario.prontoforms.FormNotFoundException;
import com.cytario.prontoforms.form.Tuple;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Parameters, callbacks and errors of inter-app x-callback-url requests. */
public class XCallbackUrl {
    public static final String CALLBACK_SUCCESS = "x-success";
    public static final String CALLBACK_CANCEL = "x-cancel";
    public static final String CALLBACK_ERROR = "x-error";
    /**
     * Not in KNOWN_PARAMS, so a pfStatus parameter on an incoming request is passed through by
     * extractDispatchDataUri.
     */
    public static final String CALLBACK_STATUS = "pfStatus";

    public static final String PARAM_LIST_TYPE = "type";
    private static final String PARAM_RECONCILE = "reconcile";
    public static final String PARAM_FORM_NAME = "formName";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_FORM_ID = "formID";
    public static final String PARAM_FORM_ITERATION_ID = "formIterationID";
    public static final String PARAM_DATA_RECORD_ID = "dataRecordID";
    public static final String PARAM_CLIENT_DATA_RECORD_ID = "clientDataRecordID";
    public static final String PARAM_TAG = "tag";
    private static final String PARAM_ERROR_CODE = "errorCode";
    private static final String PARAM_ERROR_MESSAGE = "errorMessage";

    /**
     * Names that extractDispatchDataUri removes; any other parameter, including tag and pfStatus,
     * is kept as dispatch data.
     */
    public static final HashSet<String> KNOWN_PARAMS = new HashSet<>(Arrays.asList(
            CALLBACK_CANCEL,
            CALLBACK_SUCCESS,
            CALLBACK_ERROR,
            PARAM_LIST_TYPE,
            PARAM_RECONCILE,
            PARAM_FORM_NAME,
            PARAM_NAME,
            PARAM_FORM_ID,
            PARAM_FORM_ITERATION_ID,
            PARAM_DATA_RECORD_ID,
            PARAM_CLIENT_DATA_RECORD_ID));

    /**
     * A narrower set of five names: the three callbacks, the list type and the client data record
     * id.
     */
    public static final HashSet<String> OUTBOX_KNOWN_PARAMS = new HashSet<>(Arrays.asList(
            CALLBACK_CANCEL,
            CALLBACK_SUCCESS,
            CALLBACK_ERROR,
            PARAM_LIST_TYPE,
            PARAM_CLIENT_DATA_RECORD_ID));

    public static final String LIST_TYPE_INBOX = "inbox";
    public static final String LIST_TYPE_SENT = "sent";
    public static final String LIST_TYPE_OUTBOX = "outbox";
    public static final String LIST_TYPE_DRAFTS = "drafts";
    public static final String LIST_TYPE_FORMS = "forms";

    public static final String ACTION_OPEN = "open";
    public static final String ACTION_LIST = "list";
    public static final String ACTION_SEND = "send";
    public static final String ACTION_LAUNCH = "launch";

    private static final int ERROR_CODE_LIST_NOT_FOUND = 2001;
    private static final int ERROR_CODE_ITEM_NOT_FOUND = 1010;
    private static final int ERROR_CODE_FORM_LOAD_ERROR = 1012;
    private static final int ERROR_CODE_INVALID_PARAMETERS = 3001;
    private static final int ERROR_CODE_TAG_NOT_FOUND = 1011;

    private static final String ERROR_MESSAGE_LIST_NOT_SPECIFIED = "List type not specified";
    private static final String ERROR_MESSAGE_LIST_NOT_FOUND = "%s list not found";
    private static final String ERROR_MESSAGE_ITEM_NOT_FOUND = "%s not found";
    private static final String ERROR_MESSAGE_TAG_NOT_FOUND = "Tag not found";
    private static final String ERROR_MESSAGE_FORM_LOAD_ERROR = "Error loading form. %s";
    private static final String ERROR_MESSAGE_INVALID_PARAMETERS = "Parameters invalid. %s";

    /**
     * Retained only in source, so it acts as a holder for the three string constants rather than
     * as a runtime marker.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface XSuccessPfStatus {
        String SENT = "Sent";
        String OUTBOX = "Outbox";
        String SAVED= "Saved";
    }

    /**
     * Filter out known {@link Uri} parameters.
     */
    public static Uri extractDispatchDataUri(Uri uri) {
        final Uri.Builder builder = Uri.EMPTY.buildUpon();
        // Each distinct name appears once here, and getQueryParameter returns only its first
        // decoded value, so a repeated parameter keeps only its first value.
        for (String param : uri.getQueryParameterNames()) {
            if (KNOWN_PARAMS.contains(param)) {
                continue;
            }
            builder.appendQueryParameter(param, uri.getQueryParameter(param));
        }
        return builder.build();
    }

    /** @return Whether {@code uri} has the given callback {@code type}. */
    public static boolean hasCallback(Uri uri, String type) {
        return !LangUtils.isEmpty(uri.getQueryParameter(type));
    }

    public static Uri getCancelCallbackUri(Uri uri) {
        return getCallbackUri(uri, XCallbackUrl.CALLBACK_CANCEL);
    }

    public static Uri getSuccessCallbackUri(Uri uri) {
        return getCallbackUri(uri, XCallbackUrl.CALLBACK_SUCCESS);
    }

    private static Uri getCallbackUri(Uri uri, String type) {
        // A null uri or a missing parameter gives null. A parameter present with an empty value
        // gives Uri.parse(""), not null, unlike hasCallback, which treats it as absent.
        final String callback = uri == null ? null : uri.getQueryParameter(type);
        return callback != null ? Uri.parse(callback) : null;
    }

    public static Uri getErrorCallbackUri(Uri uri, int errorcode, String errorMessage) {
        final String callback = uri == null ? null : uri.getQueryParameter(XCallbackUrl.CALLBACK_ERROR);
        return callback == null ?
               null :
               Uri.parse(callback).buildUpon()
                  .appendQueryParameter(PARAM_ERROR_CODE, String.valueOf(errorcode))
                  .appendQueryParameter(PARAM_ERROR_MESSAGE, errorMessage)
                  .build();
    }

    /**
     * @return Whether {@code uri} asks for a reconcile, i.e. its {@code PARAM_RECONCILE} equals 1.
     */
    public static boolean needReconcile(Uri uri) {
        // Only the exact string 1 counts; true, yes or an absent parameter all give false.
        return "1".equals(uri.getQueryParameter(PARAM_RECONCILE));
    }

    /**
     * An immutable code and message pair. The Parcel form is the int code followed by the string
     * message.
     */
    public static class InterAppError implements Parcelable {
        public final int code;
        public final String message;

        InterAppError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Reads in the same order writeToParcel writes, int then string; changing one order
         * without the other corrupts the values.
         */
        InterAppError(Parcel in) {
            code = in.readInt();
            message = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(code);
            dest.writeString(message);
        }

        public static final Creator<InterAppError> CREATOR = new Creator<InterAppError>() {
            @Override
            public InterAppError createFromParcel(Parcel in) {
                return new InterAppError(in);
            }

            @Override
            public InterAppError[] newArray(int size) {
                return new InterAppError[size];
            }
        };
    }

    public static InterAppError getListNotFoundError(String listType) {
        // Both branches use code 2001. Without a list type the message is fixed; otherwise the
        // type is inserted, so archive gives "archive list not found".
        if (LangUtils.isEmpty(listType)) return new InterAppError(ERROR_CODE_LIST_NOT_FOUND, ERROR_MESSAGE_LIST_NOT_SPECIFIED);
        return new InterAppError(ERROR_CODE_LIST_NOT_FOUND, String.format(ERROR_MESSAGE_LIST_NOT_FOUND, listType));
    }

    /**
     * A form id or name takes precedence over a tag, so only a lone tag yields the tag-not-found
     * code 1011. Both other branches give "Form not found" with 1010.
     */
    private static InterAppError getFormNotFoundError(FormNotFoundException e) {
        final String field;
        if (e.getFormId() != null || e.getFormName() != null) {
            field = "Form";
        } else if (e.getFormTag() != null) {
            return new InterAppError(ERROR_CODE_TAG_NOT_FOUND, ERROR_MESSAGE_TAG_NOT_FOUND);
        } else {
            field = "Form";
        }
        return new InterAppError(ERROR_CODE_ITEM_NOT_FOUND, String.format(ERROR_MESSAGE_ITEM_NOT_FOUND, field));
    }

    /**
     * The first non-null field in this order picks the message: record id, dispatched id, client
     * id (reported as a draft), dispatched tag. A dispatched tag alone gives the tag code, and no
     * field set falls back to "Data record not found".
     */
    private static InterAppError getDataRecordNotFoundError(DataRecordNotFoundException e) {
        if (e.getDataRecordId() != null) {
            return new InterAppError(ERROR_CODE_ITEM_NOT_FOUND, String.format(ERROR_MESSAGE_ITEM_NOT_FOUND, "Data record"));
        } else if (e.getDispatchedDataRecordId() != null) {
            return new InterAppError(ERROR_CODE_ITEM_NOT_FOUND, String.format(ERROR_MESSAGE_ITEM_NOT_FOUND, "Dispatched data record"));
        } else if (e.getClientDataRecordId() != null) {
            return new InterAppError(ERROR_CODE_ITEM_NOT_FOUND, String.format(ERROR_MESSAGE_ITEM_NOT_FOUND, "Draft"));
        } else if (e.getDispatchedDataRecordTag() != null) {
            return new InterAppError(ERROR_CODE_TAG_NOT_FOUND, ERROR_MESSAGE_TAG_NOT_FOUND);
        } else {
            return new InterAppError(ERROR_CODE_ITEM_NOT_FOUND, String.format(ERROR_MESSAGE_ITEM_NOT_FOUND, "Data record"));
        }
    }

    public static InterAppError getFormLoadError(Exception e) {
        if (e instanceof FormNotFoundException) {
            return getFormNotFoundError((FormNotFoundException) e);
        } else if (e instanceof DataRecordNotFoundException) {
            return getDataRecordNotFoundError((DataRecordNotFoundException) e);
        }
        // Any other exception gets code 1012 with its message inserted; a null message appears as
        // the text null.
        return new InterAppError(ERROR_CODE_FORM_LOAD_ERROR, String.format(ERROR_MESSAGE_FORM_LOAD_ERROR, e.getMessage()));
    }

    public static InterAppError getInvalidParamsError(List<Tuple<String, String>> invalids) {
        // Each tuple is written as first=second and the results are joined with commas, so
        // (formID, abc) and (type, x) give "Parameters invalid. formID=abc, type=x".
        final String msg = StringUtil.join(invalids, ", ", new StringUtil.Converter<Tuple<String, String>>() {
            @Override
            public String convert(Tuple<String, String> p) {
                return p.first + "=" + p.second;
            }
        });
        return new InterAppError(ERROR_CODE_INVALID_PARAMETERS, String.format(ERROR_MESSAGE_INVALID_PARAMETERS, msg));
    }
}
