/*
 * Turns an exception into a PresentableError with a short message, optional details and, for some
 * server errors, a title and a modal flag. getError tests types in a fixed order: form load
 * failures (drafts first, then forms), lost connection, invalid username, server exceptions chosen
 * by cause or type string, then anything else. Most text comes from string resources formatted
 * with ids, names or messages taken from the exception. isServerError applies the same type-string
 * test for callers.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.text.TextUtils;

import com.cytario.forms.FormIncompleteException;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.manage.InvalidUsernameException;
import com.cytario.forms.manage.NotConnectedException;
import com.cytario.forms.manage.ServerException;
import com.cytario.prontoforms.data.DraftLoadException;
import com.cytario.prontoforms.utils.LangUtils;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorPresenter {

	public static PresentableError getError(Context context, Exception exception) {
		
		// Any field that the branch taken does not assign keeps the value a new PresentableError
		// starts with.
		PresentableError error = new PresentableError();
		
		if (exception instanceof FormLoadException) {
			// A draft failure is only reached here when it is also a FormLoadException.
			if (exception instanceof DraftLoadException) {
				error.message = context.getString(R.string.ErrorMessageShortUnableToLoadDataRecord);
				if (exception instanceof DataRecordNotFoundException) {
					DataRecordNotFoundException dataRecordException = (DataRecordNotFoundException)exception;
					// The first non-null of id, dispatched id, client id and tag is used; if all
					// are null, details stay unset and the exception message is not consulted.
					if (dataRecordException.getDataRecordId() != null) {
						error.details = context.getString(R.string.ErrorMessageDataRecordWithIdNotFound, dataRecordException.getDataRecordId());
					} else if (dataRecordException.getDispatchedDataRecordId() != null) {
						error.details = context.getString(R.string.ErrorMessageDataRecordWithDispatchedIdNotFound, dataRecordException.getDispatchedDataRecordId());
					} else if (dataRecordException.getClientDataRecordId() != null) {
						error.details = context.getString(R.string.ErrorMessageDataRecordWithClientIdNotFound, dataRecordException.getClientDataRecordId());
					} else if (dataRecordException.getDispatchedDataRecordTag() != null) {
						error.details = context.getString(R.string.ErrorMessageDataRecordWithTagNotFound, dataRecordException.getDispatchedDataRecordTag());
					}
				} else if (!LangUtils.isEmpty(exception.getMessage())) {
					error.details = exception.getMessage();
				} else {
					error.details = context.getString(R.string.ErrorMessageUnableToShowFormDraftError);
				}
			} else {
				error.message = context.getString(R.string.ErrorMessageShortUnableToShowForm);

				if (exception instanceof FormIncompleteException) {
					error.details = context.getString(R.string.ErrorMessageFormIncomplete);
				}
				// This is a separate if, so for an incomplete form the question-label step below
				// can replace the text set above, and the cause or message step can append to it.
				if (exception instanceof FormNotFoundException) {
					FormNotFoundException formException = (FormNotFoundException)exception;
					// Lookup order is id, then name, then tag; with all three null, details stay
					// unset.
					if (formException.getFormId() != null) {
						error.details = context.getString(R.string.ErrorMessageFormWithIdNotFound, formException.getFormId());
					} else if (formException.getFormName() != null) {
						error.details = context.getString(R.string.ErrorMessageFormWithNameNotFound, formException.getFormName());
					} else if (formException.getFormTag() != null) {
						error.details = context.getString(R.string.ErrorMessageFormWithTagNotFound, formException.getFormTag());
					}
				} else {
					// The cast holds because the outer check already matched FormLoadException.
					String questionLabel = ((FormLoadException) exception).getQuestionLabel();
					if (!LangUtils.isEmpty(questionLabel)) {
						error.details = context.getString(R.string.ErrorMessageFormLoadExceptionQuestionLabel, questionLabel);
					}
					if (exception.getCause() instanceof QuestionNotFoundException) {
						QuestionNotFoundException cause = (QuestionNotFoundException)exception.getCause();
						// With a question id of q7, the text is filled with the lowercased Id
						// resource and q7; with a null id it uses the Label resource and the
						// question label instead.
						String questionDetails = context.getString(
								R.string.ErrorMessageQuestionNotFound,
								context.getString(cause.getQuestionId() != null ? R.string.Id : R.string.Label).toLowerCase(),
										cause.getQuestionId() != null ? cause.getQuestionId() : cause.getQuestionLabel());

						// Joins with a newline when earlier details exist, for example the
						// question-label line followed by this not-found line.
						error.details = !LangUtils.isEmpty(error.details) ? error.details + "\n" + questionDetails : questionDetails;
					} else if (!TextUtils.isEmpty(exception.getMessage())) {
						error.details = LangUtils.isEmpty(error.details) ? exception.getMessage() : error.details + "\n" + exception.getMessage();
					}
				}
			}
		} else if (exception instanceof NotConnectedException) {
			error.message = context.getString(R.string.ErrorMessageShortNotConnectedToInternet);
			error.details = context.getString(R.string.ErrorMessageNotConnectedToInternet);
		} else if (exception instanceof InvalidUsernameException) {
			error.message = context.getString(R.string.ErrorUsernameDoesNotMatch);
		} else if (exception instanceof ServerException) {
			ServerException serverException = (ServerException) exception;
			// An unknown host and a malformed URL are both reported as an invalid host.
			if (serverException.getCause() instanceof UnknownHostException
					|| serverException.getCause() instanceof MalformedURLException) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				error.details = context.getString(R.string.ErrorMessageInvalidHost);
			} else if (serverException.getCause() instanceof SocketTimeoutException) {
				error.message = context.getString(R.string.ErrorMessageConnectTimeout);
				error.details = context.getString(R.string.ErrorMessageConnectTimeoutDetails);
			} else if (serverException.isType("JSONError")) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				error.details = context.getString(R.string.ErrorMessageServerJSONError);
			} else if (serverException.isType("IOError")) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				error.details = context.getString(R.string.ErrorMessageServerIOError);
			} else if (serverException.isType("UnauthorizedAccess")) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				error.details = context.getString(R.string.ErrorMessageAuthFailure);
			} else if (serverException.isType("ForbiddenAccess")) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				error.details = context.getString(R.string.ErrorMessageAuthDenied);
			} else if (serverException.isType("ProntoTeamRequiresConfiguration")) {
				// The server's own message becomes the main text under a fixed title, with no
				// details, and it is shown modally.
				error.isModal = true;
				error.message = exception.getMessage();
				error.title = context.getString(R.string.ErrorMessageRequiresConfigurationTitle);
			} else if (serverException.isType("ServerUnavailable")) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				// A non-empty server message is preferred over the built-in server-down text.
				error.details =  !TextUtils.isEmpty(exception.getMessage())
						? exception.getMessage() 
						: context.getString(R.string.ErrorMessageServerDown);

				error.isModal = true;
			} else if (serverException.isType("UnknownError")) {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				error.details =  TextUtils.isEmpty(exception.getMessage()) 
						? context.getString(R.string.ErrorMessageServerUnkownError)
						: exception.getMessage(); 
			} else {
				error.message = context.getString(R.string.ErrorMessageGeneric);
				// A null message leaves details unset, while an empty one is still copied.
				if (exception.getMessage() != null) {
					error.details = exception.getMessage();
				}
			}
		} else {
			error.message = context.getString(R.string.ErrorMessageGeneric);

			// Wraps the localized message of any other exception in a generic details resource.
			error.details = context.getString(R.string.ErrorMessageExceptionDetails, exception.getLocalizedMessage());
		}
		
		return error;
	}
	
	public static boolean isServerError(Exception exception, String serverErrorType) {
		// A non-server exception returns false without any type check.
		if (exception instanceof ServerException) {
			return ((ServerException)exception).isType(serverErrorType);
		} else {
			return false;
		}
	}
}
