/*
 * Shows an exclusive-choice question as a row of equally wide buttons, one per configured option,
 * separated by one-pixel dividers in the theme's primary colour. onQuestionChanged grows or
 * shrinks a reused button pool to match the option count and then rebuilds the container. Each
 * button's ID is its option index, which a click writes to the ExclusiveChoiceAnswerProvider.
 * onAnswerChanged redraws the selection from the provider's selected index, and the attribute and
 * lock callbacks enable or disable the buttons.
 */
package com.cytario.prontoforms.ui.form.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ButtonGroupOption;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ButtonGroupView extends QuestionView {
	
	private LinearLayout mContainerLayout;
	
	/**
	 * Kept across question changes; a button's position in this list equals its option index.
	 */
	private LinkedList<Button> mButtons;

	public ButtonGroupView(ViewGroup parent) {
		super(parent);
		
		initialize();
	}
	
	private void initialize() {		
		addContentView(R.layout.question_button_group);
		
		mContainerLayout = (LinearLayout)findViewById(R.id.question_button_group);
		mButtons = new LinkedList<Button>();
	}
	
	@Override
	protected void onQuestionChanged(QuestionWrapper question) {
		super.onQuestionChanged(question);
		
		List<ButtonGroupOption> options = question.getControlConfiguration().getOptions();
		// Example: a pool of 4 with 2 options removes the last button twice, and a pool of 1 with
		// 3 options inflates two new buttons.
		while (mButtons.size() != options.size()) {
			if (mButtons.size() > options.size()) {
				mButtons.removeLast();
			} else {
				Button view = (Button)View.inflate(getContext(), R.layout.question_buttongroup_item, null);
				view.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View view) {
						// The clicked button is in mButtons, so clearing every button first makes
						// checked true below. A click therefore selects its own button and records
						// that button's ID as the selected index.
						for (Button button : mButtons) {
							setButtonSelected(button, false);
						}
						
						boolean checked = !view.isSelected();
						setButtonSelected((Button)view, checked);
						
						if (checked) {
							getProvider().setSelectedIndex(view.getId());
						}						
					}
				});
				mButtons.addLast(view);
			}
		}
		
		// The container is rebuilt on every question change, so buttons dropped from the pool and
		// old dividers leave the layout.
		mContainerLayout.removeAllViews();
		Iterator<Button> itr = mButtons.iterator();
		for (int i=0; i<options.size(); i++) {
			Button button = itr.next(); 
			
			// set colors
			String color = options.get(i).getColour(); 
			// An empty colour falls back to grey; otherwise the option holds hex digits without
			// '#', for example "FF0000" is parsed as "#FF0000".
			int colorCode = TextUtils.isEmpty(color) ? getResources().getColor(R.color.grey) : Color.parseColor("#" + color);
			StateListDrawable states = new StateListDrawable();
			// StateListDrawable uses the first state that matches, so the empty catch-all state
			// must be added after the selected state.
			states.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(colorCode));
			states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
			
			// set background and params
			button.setBackground(states);
			// Width 0 with weight 1 shares the row's width equally among the buttons.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			mContainerLayout.addView(button, params);
			
			// divider
			View divider = new View(getContext());
			ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
			divider.setLayoutParams(vParams);
			divider.setBackgroundColor(getThemeColor(getContext(), R.attr.colorPrimary));
			
			// Dividers go only between buttons, none after the last.
			if (i != options.size() - 1) {
				mContainerLayout.addView(divider);
			}
			
			button.setText(options.get(i).getDisplay());
			// The ID matches the button's pool position, which the click listener stores and
			// onAnswerChanged reads back through mButtons.get.
			button.setId(i);
		}		
	}
	
	@Override
	protected void onAnswerChanged() {
		super.onAnswerChanged();
		ExclusiveChoiceAnswerProvider provider = getProvider();
		for (Button button : mButtons) {
			if (button != null) {
				setButtonSelected(button, false);
			}				
		}		
		
		if (provider.isAnswered()) {
			// The provider's index selects by pool position, so it must be below the current
			// option count.
			setButtonSelected(mButtons.get(provider.getSelectedIndex()), true);
		}
	}
	
	@Override
	protected void onAttributesChanged() {
		super.onAttributesChanged();
		
		setClearIconVisible(!question.isReadonly());
		for (Button button : mButtons) {
			button.setEnabled(!question.isReadonly());
		}		
	}

	@Override
	protected void onLocked() {
		setClearIconVisible(false);
		// Disables every container child, dividers included, whereas onAttributesChanged changes
		// only the pooled buttons.
		for (int i=0; i<mContainerLayout.getChildCount(); i++) {
			mContainerLayout.getChildAt(i).setEnabled(false);
		}		
	}

	private ExclusiveChoiceAnswerProvider getProvider() {
		return (ExclusiveChoiceAnswerProvider)getQuestion().getAnswerProvider();
	}
	


	public static class Factory extends QuestionViewFactory.TypeBasedFactory {

		public Factory() {
			super(QuestionType.BUTTONGROUP);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent) {
			return new ButtonGroupView(parent);
		}

	}
	
	private void setButtonSelected(Button button, boolean isSelected) {
		button.setSelected(isSelected);
		button.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}
	
	public static int getThemeColor(Context context, int attr) {
	    TypedValue typedValue = new TypedValue();
	    // With resolveRefs set to true, references are followed, so data holds the final colour
	    // value.
	    context.getTheme().resolveAttribute(attr, typedValue, true);
	  	return typedValue.data;
	}
}
