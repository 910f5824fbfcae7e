/*
 * Renders every adapter item as a direct child of this LinearLayout, with no view recycling. Each
 * time the adapter reports a change, all children are removed and rebuilt through adapter.getView.
 * The row's label TextView carries the item index as its tag, and clicks and long clicks on it are
 * forwarded to the listeners. The listeners are read at click time, so they can be set before or
 * after the adapter.
 */
package com.cytario.prontoforms.ui.form.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytario.prontoforms.AttachmentListAdapter;
import com.cytario.prontoforms.R;

/**
 * A <code>View</code> facilitates the display of list of attachments accessible through a <code>ListAdapter</code>.
 * All rows are recreated whenever the adapter's data changes.
 */
public class AttachmentListView extends LinearLayout
{
	private AttachmentListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;

	public AttachmentListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AttachmentListAdapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(AttachmentListAdapter adapter)
	{
		this.adapter = adapter;
		// Calling notifyDataSetChanged straight after registering fires this observer at once, so
		// the rows are built as soon as the adapter is set.
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				updateViews();
			}
		});
		this.adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listaner)
	{
		this.itemClickListener = listaner;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
	{
		this.itemLongClickListener = listener;
	}

	private void updateViews()
	{
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// getView receives null for both convertView and the parent, so every row is inflated
			// fresh.
			View child = adapter.getView(i, null, null);

			final TextView desc = (TextView) child.findViewById(R.id.question_attachment_row_label);
			// The tag stores the item position for the listeners. They receive a null AdapterView
			// and use the label's view id as the item id.
			desc.setTag(i);
			desc.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (itemClickListener != null)
						itemClickListener.onItemClick(null, v, (int) v.getTag(), v.getId());

				}
			});
			desc.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if (itemLongClickListener != null)
						return itemLongClickListener.onItemLongClick(null, v, (int) v.getTag(), v.getId());
					// Without a listener the long press is not reported as consumed, so the label may
					// still deliver a click when released.
					return false;
				}
			});

			addView(child);
		}
	}
}
