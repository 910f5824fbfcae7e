/*
 * Asks the shared GeoManager to refresh the location for a question. The constructor hands a
 * required-permission list, holding only fine location, to the base request. onLaunch passes the
 * question to the GeoManager singleton, and onResult does nothing.
 */
package com.cytario.prontoforms.requests;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.GeoManager;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

public class GeoUpdateRequest extends AbstractRequest {
	
	/**
	 * The one permission given to the base request for this request type.
	 */
	private static final String[] PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new GeoUpdateRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(), REQUEST_GEO_UPDATE, null);
	}

	private GeoUpdateRequest(AbstractFormActivity activity, Form form) {
		super(activity, form, PERMISSIONS);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		// The whole question is handed over rather than a path, so the singleton receives the
		// question object itself.
		GeoManager.getInstance().requestUpdate(question);
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent payload) {
		// no such functionality for this kind of request
	}	
}
