/*
 * Base for experts that watch one form section. The constructor registers the new expert with the
 * form, and each onSectionEvent call hands the stored section to the subclass's onSectionChanged.
 */
package com.cytario.prontoforms.form;

import android.content.Context;

import com.cytario.forms.Form;
import com.cytario.forms.SectionWrapper;

public abstract class BaseSectionExpert {

	private final Context mContext;
	private final Form mForm;
	private final SectionWrapper mSection;
	
	
	public BaseSectionExpert(Context context, Form form, SectionWrapper section) {
		mContext = context;
		mForm = form;
		mSection = section;
		form.addSectionExpert(section, this);
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected Form getForm() {
		return mForm;
	}
	
	protected SectionWrapper getSection() {
		return mSection;
	}
	
	public void onSectionEvent() {
		onSectionChanged(mSection);
	}
	
	protected abstract void onSectionChanged(SectionWrapper section);

}
