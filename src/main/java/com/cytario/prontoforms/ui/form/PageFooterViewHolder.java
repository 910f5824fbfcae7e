/*
 * Holds the page footer view and wires its send button to a listener. The layout is inflated with
 * the parent for layout parameters but is not attached, because RecyclerView attaches item views
 * itself.
 */
package com.cytario.prontoforms.ui.form;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.prontoforms.R;

class PageFooterViewHolder extends RecyclerView.ViewHolder {
    private final OnSendClickListener mListener;

    public static RecyclerView.ViewHolder newInstance(ViewGroup parent, OnSendClickListener listener) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_page_footer, parent, false);
        return new PageFooterViewHolder(view, listener);
    }

    protected PageFooterViewHolder(View itemView, OnSendClickListener listener) {
        super(itemView);
        mListener = listener;
        // Without a listener, the send button gets no click handler.
        if (mListener == null) {
            return;
        }

        Button sendButton = (Button) itemView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSendClick();
            }
        });
    }
}
