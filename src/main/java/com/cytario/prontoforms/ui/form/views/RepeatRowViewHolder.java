/*
 * Data item of a repeat-section table. Cells whose referenced question is YESNO become
 * non-clickable checkboxes; others use the base cell. bind fills each cell from either a resolved
 * expression or the first answer of a referenced question, then picks the background in priority
 * order: selected, failed validation, validation-exception category colours, or plain white. Row
 * taps go to the listener with the section and adapter position.
 */
package com.cytario.prontoforms.ui.form.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cytario.forms.DataRecordNameResolver;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.Cell;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionCategory;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.form.OnRepeatRowSelectedListener;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.List;

public class RepeatRowViewHolder extends AbstractRepeatRowViewHolder
        implements View.OnClickListener {

    private OnRepeatRowSelectedListener mListener;

    private RowWrapper mRow;

    public static RepeatRowViewHolder newInstance(ViewGroup parent, RepeatSectionWrapper section,
                                                      int cellWidth, OnRepeatRowSelectedListener listener) {
        return new RepeatRowViewHolder(parent, section, cellWidth, listener);
    }

    protected RepeatRowViewHolder(ViewGroup parent, RepeatSectionWrapper section, int cellWidth,
                                  OnRepeatRowSelectedListener listener) {
        super(parent, section, cellWidth);

        mListener = listener;

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the holder is no longer
        // bound to an adapter position, and that value is passed on unchanged.
        mListener.onRepeatRowSelected(getSectionWrapper(), getAdapterPosition());
    }

    @Override
    protected TextView createCell(final Cell cell, ViewGroup parent) {
        if (cell.isDataSource("QuestionReference")) {
            final RepeatSectionWrapper section = getSectionWrapper();

            final Question question = FormUtils.findQuestion(
                    section.getSection().getPages(), cell.getDataQuestion()
            );

            if (question != null && QuestionDataType.YESNO.isType(question.getDataConfiguration().getType())) {
                CheckBox cb = (CheckBox) LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.repeat_checkbox, parent, false);
                    cb.setGravity(Gravity.CENTER);
                    // Not clickable, so the checkbox only displays the answer and row taps go to
                    // the row's click listener.
                    cb.setClickable(false);
                return cb;
            }
        }

        return super.createCell(cell, parent);
    }

    public void bind(RowWrapper row, boolean selected) {
        mRow = row;

        for (CellReference cellReference : getCellReferences()) {
            setCellAnswer(cellReference);
        }

        // Selection wins over validation state, and a failed validate wins over any exception
        // colouring.
        if (selected) {
            itemView.setBackgroundResource(R.drawable.list_selected);
        } else if (!mRow.validate()) {
            itemView.setBackgroundResource(R.drawable.row_error_background);
        } else {

        	ValidationExceptionWrapper exceptionWrapper = mRow.getValidationExceptionWrapper();
        	
        	if(exceptionWrapper != null){
        		// The exception category is looked up by the wrapper's index in the row's data
        		// record.
        		ValidationExceptionCategory excCategory = row.getDataRecordWrapper().getExceptionCategory(exceptionWrapper.getExceptionCategoryIndex());
        		
        		// Empty colour strings leave white; a non-empty but malformed colour makes
        		// Color.parseColor throw IllegalArgumentException.
        		int backgroundColor = Color.WHITE;
        		if(!LangUtils.isEmpty(excCategory.getBackgroundColor())){
        			backgroundColor = Color.parseColor(excCategory.getBackgroundColor());
        		}
        		
        		int borderColor = Color.WHITE;
        		if(!LangUtils.isEmpty(excCategory.getBorderColor())){        			
        			borderColor = Color.parseColor(excCategory.getBorderColor());
        		}
        		
                LayerDrawable bgDrawable = (LayerDrawable) itemView.getResources().getDrawable(R.drawable.row_error_background);

                // Drawables loaded from the same resource share state, so mutate is needed before
                // recolouring; otherwise the new colours would also show on every other row using
                // row_error_background.
                bgDrawable.mutate();
                ColorDrawable borderDrawable = (ColorDrawable) bgDrawable.findDrawableByLayerId(R.id.row_background_border);
                if(borderColor != borderDrawable.getColor())
                	borderDrawable.setColor(borderColor);               
                
                ColorDrawable backgroundDrawable = (ColorDrawable) bgDrawable.findDrawableByLayerId(R.id.row_background_main);
                if(backgroundColor != backgroundDrawable.getColor())
                	backgroundDrawable.setColor(backgroundColor);                                               
                                
                itemView.setBackground(bgDrawable);        		        		        		
        	}else{
        		itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        	}                       
        }
    }

    private void setCellAnswer(CellReference cellReference) {
        Cell cell = cellReference.cell;
        TextView textView = cellReference.textView;

        // Cleared first so a recycled holder shows nothing stale when the cell's data source is
        // neither Drel nor QuestionReference.
        textView.setText(null);

        if (cell.isDataSource("Drel")) {
            String dataExpression = cell.getDataExpression();
            String value = DataRecordNameResolver.resolveExpression(
                    itemView.getContext(), mRow, dataExpression
            );
            cellReference.textView.setText(value);
        } else if (cell.isDataSource("QuestionReference")) {

            String qRefName = cell.getDataQuestion();

            // Only the first answer is shown; a null answer or empty list leaves the text blank or
            // the checkbox unchecked.
            QuestionAnswer answer = mRow.getQuestion(qRefName).toJSONAnswer();
            List<?> answers = (answer == null ? null : answer.getAnswers());
            Object obj = (answers == null || answers.isEmpty() ? null : answers.get(0));

            // The checkbox path assumes a YESNO answer's first element is a Boolean; any other
            // type throws ClassCastException.
            if (cellReference.textView instanceof CheckBox) {
                ((CheckBox)cellReference.textView).setChecked(obj != null && ((Boolean)obj).booleanValue());
            } else {
                cellReference.textView.setText(obj != null ? obj.toString() : null);
            }
        }
    }
}
