/*
 * Scans a barcode for a question with an external scanner app and stores the scanned text and its
 * format as the answer. onLaunch checks for a camera and the scanner app, limits the allowed
 * formats to those listed in the question's row choices, then starts the scanner. onResult writes
 * the answer only when the scanner returns OK.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.BarcodeAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.BarcodeUtil;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;

import org.slf4j.event.Level;

public class ActivityBarcodeRequest extends AbstractRequest {
    public static final String BARCODE_APP_PACKAGE = "com.google.zxing.client.android";
    public static final String BARCODE_APP_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String BARCODE_APP_NAME = "Barcode Scanner";

    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    public static final String SCAN_FORMATS = "SCAN_FORMATS";
    
    public static RequestFactory createFactory() {
        return new RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new ActivityBarcodeRequest(activity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity activity, final QuestionWrapper questionItem) {
        // No arguments are passed, since onLaunch reads none.
        activity.launchRequest(questionItem.getPath(), REQUEST_ACTIVITY_BARCODE, null);
    }
    
    
    private ActivityBarcodeRequest(AbstractFormActivity activity, Form form) {
        super(activity, form);
    }

    @Override
    public void onLaunch(final QuestionWrapper questionItem, Bundle arguments) {
        Intent intent = new Intent(BARCODE_APP_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(BARCODE_APP_PACKAGE );
        // The scan starts only when both checks pass, and the app check runs only if the camera
        // check succeeds.
        if (FeatureUtils.ensureFeature(getActivity(), FeatureUtils.FEATURE_CAMERA)
            && FeatureUtils.ensureApplication(this.getActivity(), intent, BARCODE_APP_NAME, BARCODE_APP_PACKAGE)) {
            // Only choices that BarcodeUtil recognizes become encodings, joined with commas; if
            // none are recognized the extra is an empty string. Null choices set no format extra
            // at all.
            String[] choices = questionItem.getRowChoices();
            if (choices != null) {
                ArrayList<String> formats = new ArrayList<String>();
                for (String value : choices) {
                    if (BarcodeUtil.contains(value)) {
                        formats.add(BarcodeUtil.getEncoding(value));
                    }
                }
                intent.putExtra(SCAN_FORMATS, StringUtil.join(formats, ","));
            }
            LogUtils.log(ActivityBarcodeRequest.class, Level.INFO, "Leaving PF starting BarCode Scanner Activity");
            getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_BARCODE);
        }
    }

    @Override
    public void onResult(QuestionWrapper questionItem, int resultCode, Intent data){
        LogUtils.log(ActivityBarcodeRequest.class, Level.INFO, "Leaving BarCode Scanner Activity returned to PF");
        // Any result other than OK leaves the answer unchanged. The format is normalized through
        // BarcodeUtil.ensureFormat before it is stored with the scanned text.
        if (resultCode == Activity.RESULT_OK) {
            BarcodeAnswerProvider provider = (BarcodeAnswerProvider)questionItem.getAnswerProvider();
            provider.setBarcodeAnswer(BarcodeUtil.ensureFormat(data.getStringExtra(SCAN_RESULT_FORMAT)), data.getStringExtra(SCAN_RESULT));
        }
    }
}
