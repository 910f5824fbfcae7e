/*
 * Maps each question to a view type through an ordered static list of factories. getFactoryIndex
 * returns the position of the first factory whose canUseFor accepts the question, falling back to
 * the last entry. That index is what QuestionViewHolder passes to create, which builds the view
 * and attaches the page fragment. getFactorySize gives the number of view types.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.PageFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class QuestionViewFactory
{
	/**
	 * The index must lie between 0 and getFactorySize() - 1, or ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public static QuestionView create(ViewGroup parent, PageFragment fragment, int index)
	{
		QuestionViewFactory factory = getFactory(index);
		QuestionView view = factory.newInstance(parent);
		// The fragment is set before any question is bound, because the icon listeners and
		// getActivity use it.
		view.setPageFragment(fragment);
		return view;
	}

	private static QuestionViewFactory getFactory(int index)
	{
		return FACTORIES.get(index);
	}

	public static int getFactorySize()
	{
		return FACTORIES.size();
	}

	public static int getFactoryIndex(QuestionWrapper question)
	{
		// The first match wins, so list order decides between factories that could accept the same
		// question.
		for (int i = 0; i < FACTORIES.size(); i++)
		{
			QuestionViewFactory factory = FACTORIES.get(i);

			if (factory.canUseFor(question))
			{
				return i;
			}
		}
		// When nothing matches, the last index is returned, which with the 35 entries below is 34,
		// the UnsupportedView factory.
		return FACTORIES.size() - 1;
	}

	protected abstract boolean canUseFor(QuestionWrapper question);
	protected abstract QuestionView newInstance(ViewGroup parent);
	
	/**
	 * Filled once in the static block. List position is the index used as a view type, so
	 * inserting an entry shifts every later index, and the fallback entry must stay last.
	 */
	private static List<QuestionViewFactory> FACTORIES = new ArrayList<QuestionViewFactory>();
	static
	{
		FACTORIES.add(new InfoLabelView.Factory());
		FACTORIES.add(new TextBoxView.Factory());
		FACTORIES.add(new TextAreaView.Factory());
		FACTORIES.add(new NumericIdentifierView.Factory());
		FACTORIES.add(new CalculationView.Factory());
		FACTORIES.add(new ConcatenationView.Factory());
		FACTORIES.add(new CurrencyCalculationView.Factory());
		FACTORIES.add(new CheckBoxView.Factory());
		FACTORIES.add(new DropDownView.Factory());
		FACTORIES.add(new RadioButtonView.Factory());
		FACTORIES.add(new MultiSelectView.Factory());
		FACTORIES.add(new LookupView.Factory());
		FACTORIES.add(new LookupMultiSelectView.Factory());
		FACTORIES.add(new TimeBoxView.Factory());
		FACTORIES.add(new DateBoxView.Factory());
		FACTORIES.add(new DateTimeBoxView.Factory());
		FACTORIES.add(new TimestampView.Factory());
		FACTORIES.add(new GeoControlView.Factory());
		FACTORIES.add(new GeoStampView.Factory());
		FACTORIES.add(new FileUploadView.Factory());
		FACTORIES.add(new PhotoCaptureView.Factory());
		FACTORIES.add(new SignatureView.Factory());
		FACTORIES.add(new BarcodeView.Factory());
		FACTORIES.add(new CreditCardView.Factory());
		FACTORIES.add(new SketchPadView.Factory());
		FACTORIES.add(new MagStripeView.Factory());
		FACTORIES.add(new StepperView.Factory());
		FACTORIES.add(new DurationView.Factory());
		FACTORIES.add(new DurationCalculationView.Factory());
		FACTORIES.add(new DurationTimestampView.Factory());
		FACTORIES.add(new ButtonGroupView.Factory());
		FACTORIES.add(new RangeSliderView.Factory());
		FACTORIES.add(new AudioContolView.Factory());
		FACTORIES.add(new RecapView.Factory());
		FACTORIES.add(new UnsupportedView.Factory());
	}
	
	protected static abstract class TypeBasedFactory extends QuestionViewFactory
	{
		private QuestionType mQuestionType;

		public TypeBasedFactory(QuestionType type)
		{
			mQuestionType = type;
		}
		
		@Override
		protected final boolean canUseFor(QuestionWrapper question) 
		{
			// The question type is lowercased with Locale.US so locale-specific case rules do not
			// change the result. "TextBox" becomes "textbox", so a type value containing uppercase
			// letters would never match. A null type throws NullPointerException.
			return (mQuestionType.getValue().equals(question.getType().toLowerCase(Locale.US)));
		}		
	}
}
