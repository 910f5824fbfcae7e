/*
 * Receives control back from an external application and hands the result to the form question
 * waiting for it. Before the external launch, savePendingCallbackResult records the question id
 * and request code in a private preferences file. When this activity starts, it posts a sticky
 * ActivityResult to the EventBus if both values are present. It then clears the file and finishes
 * at once.
 */
package com.cytario.prontoforms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.ActivityResult;

import de.greenrobot.event.EventBus;

public class ApplicationResultActivity extends FragmentActivity {
    public static final String CALLBACK = "com.prontoforms.mobileforms.application.result";

    private static String QUESTION_ID_KEY = "questionId";
    private static String REQUEST_CODE_KEY = "requestCode";

    public static void savePendingCallbackResult(Activity context, QuestionWrapper question, int requestCode){
        SharedPreferences preferences = context.getSharedPreferences(CALLBACK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(QUESTION_ID_KEY, question.getId());
        editor.putInt(REQUEST_CODE_KEY, requestCode);

        // commit writes synchronously, so the pending record is stored before this method returns.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_launch);

        SharedPreferences preferences = getSharedPreferences(CALLBACK, Context.MODE_PRIVATE);
        String questionId = preferences.getString(QUESTION_ID_KEY, null);
        // -1 marks a missing request code, so a stored -1 is treated as no pending callback.
        int requestCode = preferences.getInt(REQUEST_CODE_KEY, -1);

        if(!TextUtils.isEmpty(questionId) && requestCode != -1){
            // A callback result is pending: wrap it and pass it to the EventBus
            ActivityResult result = new ActivityResult(requestCode, RESULT_OK, getIntent());
            // Sticky, so a subscriber that registers after this activity has finished still
            // receives the result.
            EventBus.getDefault().postSticky(result);
        }

        // Clear shared preferences so that if the application is opened again, it doesn't then fool
        // the app into thinking this is an Intent-starting result.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        finish();
    }
}
