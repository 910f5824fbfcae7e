/*
 * Shows a list of form definitions passed in by the caller and returns the one the user taps.
 * makeIntent packs the list as a serializable extra, and onCreate reads it back into an adapter. A
 * tap stores the chosen item in the intent and finishes with RESULT_OK; the caller reads that item
 * with getSelectedItem.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.prontoforms.adapters.FormsListAdapter;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of forms to choose from.
 */
public class SelectFormActivity extends PasscodeProtectedActivity {
    private static final String EXTRA_FORM_ITEMS = "prontoforms.intent.extra.EXTRA_FORM_ITEMS";
    private static final String EXTRA_SELECTED_FORM_ITEM = "prontoforms.intent.extra.EXTRA_SELECTED_FORM_ITEM";

    public static Intent makeIntent(Context context, ArrayList<FormDefinitionMetadata> formItems) {
        Intent intent = new Intent(context, SelectFormActivity.class);
        // ArrayList is Serializable, which is why the parameter is the concrete type rather than
        // List.
        intent.putExtra(EXTRA_FORM_ITEMS, formItems);

        return intent;
    }

    public static FormDefinitionMetadata getSelectedItem(Intent intent) {
        // Returns null if the intent holds no selected item.
        return (FormDefinitionMetadata) intent.getSerializableExtra(EXTRA_SELECTED_FORM_ITEM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Intent intent = getIntent();
        final List<FormDefinitionMetadata> formItems = (List<FormDefinitionMetadata>) intent.getSerializableExtra(EXTRA_FORM_ITEMS);

        // Without the extra, no adapter is set and the list stays empty.
        if (formItems != null ) {
            // The adapter reads positions directly from the passed list, so list order is display
            // order.
            FormsListAdapter adapter = new FormsListAdapter() {
                @Override
                public FormDefinitionMetadata getMetadataItem(int position) {
                    return formItems.get(position);
                }

                @Override
                public int getItemCount() {
                    return formItems.size();
                }

            };

            adapter.setItemClickListener(new FilteredAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The received intent is reused as the result, so the result carries the full
                    // form list alongside the selection.
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_SELECTED_FORM_ITEM, (Serializable) formItems.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }

}
