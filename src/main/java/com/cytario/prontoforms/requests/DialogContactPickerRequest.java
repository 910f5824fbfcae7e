/*
 * Shows a contact picker dialog for a question and writes the chosen value into the question's
 * answer. launch stores a name and candidate strings under NAME_KEY and VALUES_KEY together with
 * the contact picker request code. onLaunch reads them back and shows ContactPickerDialog.
 * onResult takes SELECTED_VALUE_KEY from the returned intent and applies it according to the
 * question's type.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.ChoiceAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.ContactPickerDialog;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.StringUtil;

public class DialogContactPickerRequest extends AbstractRequest {
   
   public static RequestFactory createFactory() {
      return new RequestFactory() {
         @Override
         public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
            return new DialogContactPickerRequest(activity, form);
         }
      };
   }
   
   public static void launch(AbstractFormActivity activity, QuestionWrapper question,
                             String name, String[] candidates) {
      Bundle extras = new Bundle();
      extras.putString("NAME_KEY", name);
      extras.putStringArray("VALUES_KEY", candidates);
      activity.launchRequest(question.getPath(), 
                             REQUEST_DIALOG_CONTACT_PICKER, 
                             extras);
   }

   private DialogContactPickerRequest(AbstractFormActivity activity, Form form) {
      super(activity, form);
   }
   
   @Override
   public void onLaunch(QuestionWrapper question, Bundle extras) {
      String name = extras.getString("NAME_KEY");
      String[] choices = extras.getStringArray("VALUES_KEY");
      // The dialog is given the question path and request code along with the name and choices.
      ContactPickerDialog contactPickerDialog = ContactPickerDialog.newInstance(question.getPath(), 
                                                                                REQUEST_DIALOG_CONTACT_PICKER,
                                                                                name, 
                                                                                choices);
      // The dialog is tagged with its class name and shown even if the activity state is already
      // saved.
      DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                                        contactPickerDialog,
                                        contactPickerDialog.getClass().getName());
   }

   @Override
   public void onResult(QuestionWrapper question, int resultCode, Intent data) {
      boolean isEmail = QuestionDataType.EMAIL.isType(question);
      String selectedValue = data.getStringExtra("SELECTED_VALUE_KEY");
      // Email questions accumulate picks. A multi-select choice question appends the pick to its
      // Other text. Any other email question appends it to its answer. Both pass the current
      // value, the pick and "; " to StringUtil.append.
      if (isEmail && QuestionType.isMultiSelectChoice(question.getType())) {
         ChoiceAnswerProvider answerProvider = (ChoiceAnswerProvider) question.getAnswerProvider();
         String other = answerProvider.getOther();
         answerProvider.setOther(StringUtil.append(other, selectedValue, "; "));
      } else if (isEmail) {
         String email = question.getAnswer();
         question.setAnswer(StringUtil.append(email, selectedValue, "; "));
      } else {
         // A question that is not an email question has its answer replaced by the pick.
         question.setAnswer(selectedValue);
      }
   }

}
