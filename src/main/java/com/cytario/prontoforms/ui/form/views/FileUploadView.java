/*
 * Shows a file upload question as an attach button above a list of attachments, backed by the
 * question's AttachmentAnswerProvider. The button launches either the legacy file browser or the
 * document picker, chosen by a user setting. Tapping or long-pressing a row asks to remove that
 * attachment through a dialog request keyed by its path. onQuestionChanged builds the list adapter
 * from the provider's attachments and photo compression, and onAnswerChanged pushes the current
 * attachment list into that adapter.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.cytario.forms.Attachment;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.AttachmentListAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.requests.ActivityDocumentPickerRequest;
import com.cytario.prontoforms.requests.ActivityFileBrowserRequest;
import com.cytario.prontoforms.requests.DialogRemoveRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

public class FileUploadView extends QuestionView implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private Button button;
    private AttachmentListView list;
    private String defaultText;

    protected FileUploadView(ViewGroup parent) {
        super(parent);
        initializeFileUploadView();
    }

    private void initializeFileUploadView() {
        addContentView(R.layout.question_attachment);

        list = (AttachmentListView) findViewById(R.id.question_attachment_list);
        button = (Button) findViewById(R.id.question_button);
        button.setOnClickListener(this);

        defaultText = getContext().getString(R.string.DefaultAttachButtonText);
    }

    @Override
    protected void onQuestionChanged(QuestionWrapper question) {
        super.onQuestionChanged(question);
        String custom = getQuestion().getAttachmentButtonLabel();
        // A null or empty custom label falls back to the default attach text.
        String buttonText = TextUtils.isEmpty(custom) ? defaultText : custom;

        button.setText(buttonText);
        button.setEnabled(!question.isReadonly());
        // Read-only questions get null row listeners, so rows neither open the remove dialog nor
        // consume long presses.
        list.setOnItemClickListener(question.isReadonly() ? null : this);
        list.setOnItemLongClickListener(question.isReadonly() ? null : this);

        list.setAdapter(new AttachmentListAdapter(getContext(),
                                                    R.layout.question_attachment_row,
                                                    R.id.question_attachment_row_label,
                                                    getProvider().getAttachments(),
                getProvider().getPhotoCompression()));
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        // Relies on the adapter set in onQuestionChanged, which is handed the provider's current
        // list instead of being rebuilt.
        list.getAdapter().updateAttachments(getProvider().getAttachments());
    }

    @Override
    protected void onLocked() {
        button.setEnabled(false);
        list.setOnItemClickListener(null);
        list.setOnItemLongClickListener(null);
    }

    protected final AttachmentAnswerProvider getProvider() {
        return (AttachmentAnswerProvider) question.getAnswerProvider();
    }

    @Override
    public final void onClick(View v) {
        // The setting is read on every tap, so a change to it takes effect without rebinding the
        // question.
        if (UserSettings.getInstance().useLegacyFileBrowser()) {
            ActivityFileBrowserRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
        } else {
            ActivityDocumentPickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the provider's attachment list directly, which relies on the
        // adapter showing that same list in the same order.
        launchRemoveDialog(getProvider().getAttachments().get(position));
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        launchRemoveDialog(getProvider().getAttachments().get(position));
        // Returning true consumes the long press, so the row's click is not also delivered and the
        // dialog is not launched twice.
        return true;
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        button.setEnabled(!question.isReadonly());
        list.setOnItemClickListener(question.isReadonly() ? null : this);
        list.setOnItemLongClickListener(question.isReadonly() ? null : this);
    }

    private void launchRemoveDialog(Attachment attachment) {
        // The attachment to remove is identified by its path, not by its position.
        DialogRemoveRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, attachment.getPath());
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.FILEUPLOAD);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new FileUploadView(parent);
        }
    }
}
