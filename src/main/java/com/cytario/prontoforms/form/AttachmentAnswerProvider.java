/*
 * Keeps a question's answer as an ordered list of Attachments, plus a selection number and at most
 * one pending path. The string form is the attachment paths joined with commas. toJSONAnswer
 * writes each attachment's filename and data, along with extra data: stored-to-original path
 * pairs, the pending path and the selection. fromJSONAnswer rebuilds that state and calls
 * encryptFailedAttachment on entries that do not exist but report isNotEncrypted. Most mutators
 * notify the question's listeners through notifyAnswerChanged.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;
import android.util.Log;

import com.cytario.forms.Attachment;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.ExtraData;
import com.cytario.forms.manage.models.datarecords.ExtraDataAttachment;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Attachment answer provider.
 * <p/>
 * String representation of attachments are the comma separated paths of the attachments.
 */
public class AttachmentAnswerProvider extends AnswerProvider {
    private final List<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * Set to the list size after adds, so adding a third attachment gives 3. It is saved as a
     * string in the extra data.
     */
    private int selection;
    /**
     * Saved as an extra-data entry that has an original filename but no filename.
     */
    private String pendingAttachmentPath;

    public AttachmentAnswerProvider(QuestionWrapper question) {
        super(question);
    }

    @Override
    public String getAnswer() {
        return StringUtil.join(attachments, ",", new StringUtil.Converter<Attachment>() {
            @Override
            public String convert(Attachment attachment) {
                return attachment.getPath();
            }
        });
    }

    @Override
    public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
        if (answer != null) {
            // A non-null answer appends to the existing list, and paths whose attachment does not
            // exist are dropped. For example, "a,b" with only a present adds one attachment.
            // Unlike addAttachment, this neither skips duplicates nor notifies listeners.
            for (String attachmentPath : TextUtils.split(answer, ",")) {
                Attachment attachment = new Attachment(attachmentPath);
                if (attachment.exists()) {
                    attachments.add(attachment);
                }
            }
        } else {
            // A null answer calls delete on every attachment and empties the list.
            clearAttachments();
        }
    }

    @Override
    public boolean isAnswered() {
        return !attachments.isEmpty();
    }

    @Override
    public QuestionAnswer toJSONAnswer() {
        List answers = new ArrayList<AttachmentAnswer>();
        for (Attachment attachment : attachments) {
            AttachmentAnswer cur = new AttachmentAnswer();
            if (attachment.isInMemory()) {
                // An in-memory attachment gets a generated filename with a signature_ prefix and a
                // PNG extension; the others keep their path.
                cur.setFilename(AttachmentStore.getInstance().generateFilename("signature_", Constants.PNG_EXT));
            } else {
                cur.setFilename(attachment.getPath());
            }
            cur.setData(attachment.getData());
            answers.add(cur);
        }

        // createQuestionAnswer always attaches an ExtraData, so the getExtraData call below
        // returns non-null.
        QuestionAnswer result = createQuestionAnswer();
        result.setAnswers(answers);

        ExtraData extraData = result.getExtraData();
        List<ExtraDataAttachment> extraDataAttachmentList = new ArrayList<ExtraDataAttachment>();
        for (Attachment attachment : attachments) {
            // Only attachments that have an original path get a mapping entry.
            if (!TextUtils.isEmpty(attachment.getOriginalPath())) {
                ExtraDataAttachment extraDataAttachment = new ExtraDataAttachment();
                extraDataAttachment.setFilename(attachment.getPath());
                extraDataAttachment.setFilenameOriginal(attachment.getOriginalPath());
                extraDataAttachmentList.add(extraDataAttachment);
            }
        }

        // The pending entry has no filename; fromJSONAnswer relies on that empty filename to
        // restore it as the pending path.
        if (!TextUtils.isEmpty(pendingAttachmentPath)) {
            ExtraDataAttachment extraDataAttachment = new ExtraDataAttachment();
            extraDataAttachment.setFilenameOriginal(pendingAttachmentPath);
            extraDataAttachmentList.add(extraDataAttachment);
        }
        extraData.setExtraDataAttachment(extraDataAttachmentList);
        extraData.setExtraSelection(Integer.toString(selection));
        return result;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer jsonAnswer) throws FormLoadException {
        readQuestionAnswer(jsonAnswer);

        List<?> attachmentAnswers = jsonAnswer.getAnswers();
        // The list is replaced, not merged. A FormLoadException is logged and rethrown, which
        // stops the load. Any other exception is logged, and that one attachment is skipped.
        // Entries that neither exist nor report isNotEncrypted are dropped without logging.
        attachments.clear();
        for (int i = 0; i < attachmentAnswers.size(); i++) {
            try {
                AttachmentAnswer answer = (AttachmentAnswer) attachmentAnswers.get(i);
                Attachment attachment;
                if (answer.isInMemory()) {
                    attachment = new Attachment(answer.getData());
                } else {
                    attachment = new Attachment(answer.getFilename());
                }
                attachment.setIdentifier(answer.getIdentifier());
                if (attachment.exists()) {
                    attachments.add(attachment);
                } else if (attachment.isNotEncrypted()) {
                    // Attachment was not yet encrypted; encrypt it now.
                    if (attachment.encryptFailedAttachment()) {
                        attachments.add(attachment);
                    } else {
                        throw new FormLoadException("Unable to encrypt attachments");
                    }
                }
            } catch (FormLoadException fle) {
                logMessage(attachmentAnswers.toString(), fle);
                throw fle;
            } catch (Exception e) {
                logMessage(attachmentAnswers.toString(), e);
            }
        }

        ExtraData extraData = jsonAnswer.getExtraData();
        if (extraData != null) {
            List<ExtraDataAttachment> extraDataAttachmentList = extraData.getExtraDataAttachment();
            for (int i = 0; i < extraDataAttachmentList.size(); i++) {
                ExtraDataAttachment extraDataAttachment = extraDataAttachmentList.get(i);

                //An empty filename means the attachment was still pending; keep it as the
                //pending attachment so that it can be processed later
                if (TextUtils.isEmpty(extraDataAttachment.getFilename())) {
                    pendingAttachmentPath = extraDataAttachment.getFilenameOriginal();
                } else {
                    // An original path is restored onto every loaded attachment whose path equals
                    // the stored filename.
                    for (Attachment attachment : attachments) {
                        if (LangUtils.equals(attachment.getPath(), extraDataAttachment.getFilename())) {
                            attachment.setOriginalPath(extraDataAttachment.getFilenameOriginal());
                        }
                    }
                }
            }
            // A missing or non-numeric selection leaves the current value unchanged.
            if (extraData.getExtraSelection() != null && StringUtil.isNumber(extraData.getExtraSelection())) {
                selection = Integer.parseInt(extraData.getExtraSelection());
            }
        }

        // Listeners are notified once, after the whole state has been restored.
        notifyAnswerChanged();
    }

    private void logMessage(String answer, Exception fle) {
        LogUtils.log(AttachmentAnswerProvider.class, Level.INFO, "Failed to convert JSON answer", fle);
        // The raw answer is replaced with a placeholder in the debug log when the question is in
        // memory.
        LogUtils.log(AttachmentAnswerProvider.class, Level.DEBUG, question.isInMemory() ? "<Value is hidden>" : answer);
        Log.e(Constants.TAG, "Failed to convert JSON answer to answer.", fle);
    }

    public void setPendingAttachmentPath(String attachmentPath) {
        pendingAttachmentPath = attachmentPath;
        notifyAnswerChanged();
    }

    public String getPendingAttachmentPath() {
        return pendingAttachmentPath;
    }

    public int getTotalSize() {
        int result = 0;
        for (Attachment attachment : attachments) {
            // Sums the attachment sizes. Image questions use the user's photo compression setting,
            // and all other types use 0.
            result += attachment.getSize(getPhotoCompression());
        }
        return result;
    }

    public int getPhotoCompression() {
        return QuestionDataType.IMAGE.isType(question.getDataType()) ? UserSettings.getInstance().getPhotoCompression() : 0;
    }

    // ATTACHMENTS

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public List<Attachment> getAttachments() {
        // Returns the internal list itself, so changes made through it skip listener notification.
        return attachments;
    }

    public void replaceAttachment(Attachment attachment) {
        // The list is cleared without calling delete on the old attachments, unlike
        // clearAttachments.
        attachments.clear();
        addAttachment(attachment);
    }

    public void addAttachment(Attachment attachment) {
        // Attachments that are equal to one already held are skipped, but listeners are notified
        // even when nothing was added.
        if (!attachments.contains(attachment)) {
            attachments.add(attachment);
            selection = attachments.size();
        }
        notifyAnswerChanged();
    }

    public void addAttachments(List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            if (!this.attachments.contains(attachment)) {
                this.attachments.add(attachment);
            }
        }
        // The selection is set to the new size even if every attachment was a duplicate.
        selection = this.attachments.size();
        notifyAnswerChanged();
    }

    public void removeAttachment(Attachment attachment) {
        // delete and the notification happen only for an attachment the list actually holds.
        if (attachments.contains(attachment)) {
            attachment.delete();
            attachments.remove(attachment);
            notifyAnswerChanged();
        }
    }

    private void clearAttachments() {
        // Removing through the iterator avoids a ConcurrentModificationException while looping.
        for (Iterator<Attachment> iterator = attachments.iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            attachment.delete();
            iterator.remove();
        }
        notifyAnswerChanged();
    }

    public boolean ensureAttachmentExist(Attachment attachment) {
        // A missing attachment is removed (and delete is called on it) before false is returned.
        boolean result = attachment.exists();
        if (!result) {
            removeAttachment(attachment);
        }
        return result;
    }
}
