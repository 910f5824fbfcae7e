/*
 * Base for form actions that launch an activity or dialog for a question and later handle what
 * comes back, keyed by integer request codes. A static table maps each code to a factory, and get
 * builds a new request for a code from the calling form activity and form. Subclasses implement
 * onLaunch to start the work and onResult to consume the returned Intent. Each instance also
 * carries the Android permissions it needs, which callers read through getPermissions.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

import java.util.Hashtable;

public abstract class AbstractRequest {
    /**
     * These codes are keys into FACTORIES, and subclasses also pass them as the requestCode to
     * startActivityForResult. They must stay distinct, because a duplicate would make the later
     * put in the static block replace the earlier factory.
     */
    public static final int REQUEST_ACTIVITY_CAMERA = 100;
    public static final int REQUEST_ACTIVITY_FILEBROWSER = 101;
    public static final int REQUEST_ACTIVITY_CONTACT_PICKER = 102;
    public static final int REQUEST_ACTIVITY_IMAGE_PREVIEW = 103;
    public static final int REQUEST_ACTIVITY_SIGNATURE = 104;
    public static final int REQUEST_ACTIVITY_SKETCHPAD = 105;
    public static final int REQUEST_ACTIVITY_BARCODE = 106;
    public static final int REQUEST_ACTIVITY_CREDITCARD_INNERFENCE = 107;
    public static final int REQUEST_ACTIVITY_CREDITCARD_PAYFIRMA = 108;
    public static final int REQUEST_ACTIVITY_CREDITCARD_FLINT = 109;
    public static final int REQUEST_ACTIVITY_RECORD_AUDIO = 110;
    public static final int REQUEST_ACTIVITY_REPEAT_SECTION = 111;
    public static final int REQUEST_ACTIVITY_REPEAT_SUMMARY = 112;
    public static final int REQUEST_ACTIVITY_SKETCHPAD_MAP = 113;
    public static final int REQUEST_ACTIVITY_GEO_MAP = 114;
    public static final int REQUEST_ACTIVITY_DOCUMENT_PICKER = 115;
    public static final int REQUEST_ACTIVITY_IMAGE_PICKER = 116;
    public static final int REQUEST_DIALOG_LAUNCH_CAMERA = 200;
    public static final int REQUEST_DIALOG_LAUNCH_SKETCHPAD = 201;
    public static final int REQUEST_DIALOG_REMOVE = 202;
    public static final int REQUEST_DIALOG_OVERWRITE = 203;
    public static final int REQUEST_DIALOG_DROPDOWN = 204;
    public static final int REQUEST_DIALOG_DATE_PICKER = 205;
    public static final int REQUEST_DIALOG_TIME_PICKER = 206;
    public static final int REQUEST_DIALOG_LAUNCH_CREDITCARD = 208;
    public static final int REQUEST_GEO_UPDATE = 5;
    public static final int REQUEST_DIALOG_CONTACT_PICKER = 209;
    public static final int REQUEST_DIALOG_RESOURCE_PICKER = 210;
    public static final int REQUEST_LOOKUP_MULTISELECT = 213;
    public static final int REQUEST_LOOKUP = 212;
    public static final int REQUEST_DIALOG_MAGSTRIPE = 211;

    public static final int REQUEST_EMAIL_LAUNCH = 300;
    public static final int REQUEST_HELP_LAUNCH = 301;
    public static final int REQUEST_PHONE_LAUNCH = 302;
    public static final int REQUEST_URL_LAUNCH = 303;
    public static final int REQUEST_ADD_REPEAT_ROWS = 304;
    
    /**
     * Filled once by the static initializer and afterwards only read by get; Hashtable
     * synchronizes each access.
     */
    private static Hashtable<Integer, RequestFactory> FACTORIES = new Hashtable<Integer, RequestFactory>();
    
    
    static {
        // Every code declared above is registered here, so get returns null only for other values.
        // A newly declared code needs its own line here, or it cannot be launched.
        FACTORIES.put(REQUEST_ACTIVITY_BARCODE, ActivityBarcodeRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_RECORD_AUDIO, ActivityAudioRecordingRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_SKETCHPAD, ActivitySketchPadRequest.createFactory());
        
        FACTORIES.put(REQUEST_ACTIVITY_FILEBROWSER, ActivityFileBrowserRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_CAMERA, ActivityCameraRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_CONTACT_PICKER, ActivityContactPickerRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_IMAGE_PREVIEW, ActivityImagePreviewRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_SIGNATURE, ActivitySignatureRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_CREDITCARD_INNERFENCE, ActivityInnerfenceCreditCardRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_CREDITCARD_PAYFIRMA, ActivityPayfirmaCreditCardRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_REPEAT_SECTION, ActivityRepeatSectionRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_CREDITCARD_FLINT, ActivityFlintCreditCardRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_REPEAT_SUMMARY, ActivityRepeatSummaryRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_SKETCHPAD_MAP, ActivitySketchPadMapRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_GEO_MAP, ActivityGeoMapRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_DOCUMENT_PICKER, ActivityDocumentPickerRequest.createFactory());
        FACTORIES.put(REQUEST_ACTIVITY_IMAGE_PICKER, ActivityImagePickerRequest.createFactory());

        FACTORIES.put(REQUEST_DIALOG_CONTACT_PICKER, DialogContactPickerRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_DATE_PICKER, DialogDatePickerRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_TIME_PICKER, DialogTimePickerRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_DROPDOWN, DialogDropdownRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_LAUNCH_CAMERA, DialogLaunchCameraRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_LAUNCH_CREDITCARD, DialogLaunchCreditCardRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_MAGSTRIPE, DialogLaunchMagStripeRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_LAUNCH_SKETCHPAD, DialogLaunchSketchPadRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_RESOURCE_PICKER, DialogResourcePickerRequest.createFactory());
        FACTORIES.put(REQUEST_LOOKUP_MULTISELECT, MultiSelectLookupRequest.createFactory());
        FACTORIES.put(REQUEST_LOOKUP, LookupRequest.createFactory());

        FACTORIES.put(REQUEST_DIALOG_OVERWRITE, DialogOverwriteRequest.createFactory());
        FACTORIES.put(REQUEST_GEO_UPDATE, GeoUpdateRequest.createFactory());
        FACTORIES.put(REQUEST_DIALOG_REMOVE, DialogRemoveRequest.createFactory());
        
        FACTORIES.put(REQUEST_EMAIL_LAUNCH, EmailRequest.createFactory());
        FACTORIES.put(REQUEST_HELP_LAUNCH, HelpRequest.createFactory());
        FACTORIES.put(REQUEST_PHONE_LAUNCH, PhoneRequest.createFactory());
        FACTORIES.put(REQUEST_URL_LAUNCH, URLRequest.createFactory());
        FACTORIES.put(REQUEST_ADD_REPEAT_ROWS, AddRepeatRowsRequest.createFactory());
    }
    
    private AbstractFormActivity mActivity;
    private Form mForm;
    private String[] mPermissions;

    /**
     * The containsKey check keeps an unknown code from dereferencing null. Each call builds a
     * fresh instance, so no request state carries over between launches.
     */
    public static AbstractRequest get(AbstractFormActivity activity, Form form, int request) {
        if (FACTORIES.containsKey(request))
            return FACTORIES.get(request).newInstance(activity, form);
        return null;
    }
    
    /**
     * Requests built this way need no permissions, and getPermissions returns null for them.
     */
    public AbstractRequest(AbstractFormActivity activity, Form form) {
        this(activity, form, null);
    }
    
    public AbstractRequest(AbstractFormActivity activity, Form form, String[] permissions) {
        mActivity = activity;
        mForm = form;
        mPermissions = permissions;
    }
    
    protected AbstractFormActivity getActivity() {
        return mActivity;
    }
    
    protected Form getForm() {
        return mForm;
    }

    /**
     * Starts the action for the given question. The arguments may be null, as the barcode request
     * passes none.
     */
    public abstract void onLaunch(QuestionWrapper questionItem, android.os.Bundle arguments);
    
    /**
     * Receives the result for the question; implementations check resultCode before reading data.
     */
    public abstract void onResult(QuestionWrapper questionItem, int resultCode, Intent data);
    
    /**
     * Returns the array passed to the constructor, or null when no permissions were given.
     */
    public String[] getPermissions() {
        return mPermissions;
    }
    
    /**
     * The factory lets the static table create a new instance per launch while subclass
     * constructors stay private.
     */
    public interface RequestFactory {
        public AbstractRequest newInstance(AbstractFormActivity activity, Form form);
    }
}
