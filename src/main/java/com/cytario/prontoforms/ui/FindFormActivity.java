/*
 * Resolves an inter-app request to one form definition or inbox record and opens it. The activity
 * reads a list type, a name filter and tags from its intent, picks the matching list fragment, and
 * hands it the filter and tags as arguments; an unknown type shows an error dialog instead. The
 * fragment queries a content provider through a loader. A single match opens at once, no match
 * shows a not-found error dialog, and several matches stay listed for the user to choose. The
 * launched FormActivity gets the caller's dispatch data URI, and its result, or a cancel or error
 * callback URI, becomes this activity's result before it finishes.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.FormLoadException;
import com.cytario.prontoforms.DataRecordNotFoundException;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormNotFoundException;
import com.cytario.prontoforms.InterAppErrorDialog;
import com.cytario.prontoforms.MultiSelectListAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.adapters.FormsListAdapter;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.form.Tuple;
import com.cytario.prontoforms.ui.interapp.XCallbackUrl;
import com.cytario.prontoforms.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FindFormActivity extends PasscodeProtectedActivity
        implements InterAppErrorDialog.OnCloseListener {
    public static final String EXTRA_TYPE = "prontoforms.intent.extra.TYPE";
    public static final String EXTRA_FORM_NAME = "prontoforms.intent.extra.FORM_NAME";
    public static final String EXTRA_TAGS = "prontoforms.intent.extra.TAGS";
    public static final int REQUEST_CODE_INTER_APP = 0;
    private static final int LOADER_ID_FORMS = 0;

    /**
     * A null listType falls back to the forms list in onCreate, "inbox" selects the inbox list,
     * and any other value ends in an error dialog.
     */
    public static Intent makeIntent(Context context,
                                    String formName,
                                    ArrayList<String> tags,
                                    String listType) {
        Intent intent = new Intent(context, FindFormActivity.class);
        intent.putExtra(EXTRA_FORM_NAME, formName);
        intent.putExtra(EXTRA_TAGS, tags);
        intent.putExtra(EXTRA_TYPE, listType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_find_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (state == null) {
            String listType = getIntent().getStringExtra(EXTRA_TYPE);
            FindFragment listFragment;
            if (listType == null || listType.equals("forms")) {
                listFragment = new FindFormsListFragment();
            } else if (listType.equals("inbox")) {
                listFragment = new FindInboxListFragment();
            } else {
                // Any other type, for example "drafts", gets an invalid-params error that names
                // the "type" parameter; the activity finishes only when this dialog reports that
                // it closed.
                InterAppErrorDialog dialog = InterAppErrorDialog.newInstance(FindFormActivity.this,
                        new FormLoadException(getString(R.string.ErrorMessageIncorrectListType, listType)),
                        XCallbackUrl.getInvalidParamsError(Collections.singletonList(Tuple.create("type", listType))));
                DialogUtils.show(getSupportFragmentManager(), dialog, InterAppErrorDialog.class.getName());
                return;
            }

            // The fragment reads the name filter and tags under these keys;
            // getStringArrayListExtra gives null when the caller sent no tags.
            Bundle args = new Bundle();
            args.putString("arg.filter", getIntent().getStringExtra(EXTRA_FORM_NAME));
            args.putStringArrayList("arg.tags", getIntent().getStringArrayListExtra(EXTRA_TAGS));
            listFragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, listFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // When the dispatch data yields a cancel callback URI, it is returned as RESULT_OK so the
        // caller receives its cancel callback; otherwise the result is left as it was.
        Uri dispatchDataUri = getIntent().getData();
        Uri uri = XCallbackUrl.getCancelCallbackUri(dispatchDataUri);
        if (uri != null) {
            setResult(RESULT_OK, new Intent().setData(uri));
        }
        // Must come after setResult, because the default back handling finishes the activity and
        // the result has to be set by then.
        super.onBackPressed();
    }

    /**
     * The dispatch data URI is forwarded so FormActivity can build the caller's callbacks, and the
     * request code routes its result back to onActivityResult.
     */
    public void launchForm(FormDefinitionMetadata formDefinition) {
        Intent intent = FormActivity.makeFormIterationIntent(this,
                formDefinition.getId(),
                formDefinition.getDisableDataRecordStorage());
        intent.setData(getIntent().getData());
        startActivityForResult(intent, REQUEST_CODE_INTER_APP);
    }

    public void launchForm(DataRecordMetadata dataRecord) {
        Intent intent = FormActivity.makeDataRecordIntent(this, dataRecord.getId(), dataRecord.isInMemory());
        intent.setData(getIntent().getData());
        startActivityForResult(intent, REQUEST_CODE_INTER_APP);

    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The activity finishes in every case, including cancellation and other request codes; on
        // RESULT_OK, FormActivity's result intent is passed through unchanged to the caller.
        switch (requestCode) {
            case REQUEST_CODE_INTER_APP:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }

    @Override
    public void onInterAppErrorDialogClosed(XCallbackUrl.InterAppError interAppError) {
        // Sets the error callback before finishing, so the caller receives the error from the
        // dialog.
        setErrorCallbackResult(interAppError.code, interAppError.message);
        finish();
    }

    private void setErrorCallbackResult(int errorCode, String errorMessage) {
        Uri dispatchDataUri = getIntent().getData();
        Uri uri = XCallbackUrl.getErrorCallbackUri(dispatchDataUri, errorCode, errorMessage);
        // Without an error callback URI the result is left untouched.
        if (uri == null) return;
        setResult(RESULT_OK, new Intent()
                .setData(uri));
    }

    /**
     * Shared base for both lists: it starts the loader, auto-launches a single match, and reports
     * an empty result through createNotFoundException.
     */
    public static abstract class FindFragment
            extends FilteredListFragment
            implements FilteredAdapter.OnItemClickListener {
        private static final String STATE_INTER_APP_EXECUTED = "prontoforms.inter_app_executed";
        /**
         * Set once a form is launched or the not-found dialog is scheduled; from then on
         * onLoadFinished ignores new cursors, so a reload does not open a second form or show a
         * second dialog. It is saved and restored across recreation.
         */
        private boolean mInterAppExecuted;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                mInterAppExecuted = savedInstanceState.getBoolean(STATE_INTER_APP_EXECUTED);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(STATE_INTER_APP_EXECUTED, mInterAppExecuted);
        }

        @Override
        public void onViewCreated(View view,
                                  Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            View clearTag = view.findViewById(R.id.clear_tag);
            // The clear-tag control is hidden because the tags come from the intent and are fixed
            // for this search.
            clearTag.setVisibility(View.GONE);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Passes no loader args; the subclasses' onCreateLoader builds the query from
            // mFilterTags and getFilter.
            getLoaderManager().initLoader(LOADER_ID_FORMS, null, this);
        }

        @Override
        protected String getTagPreferencesKey() {
            return null;
        }

        @Override
        public void onItemClick(int position) {
            launchFormAtPosition(position);
        }

        /**
         * Subclasses call this first to set the flag, then open the record at that position.
         */
        protected void launchFormAtPosition(int position) {
            mInterAppExecuted = true;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader,
                                   final Cursor cursor) {
            // A finishing activity is about to return its result, so late loader results are
            // dropped.
            if (getActivity().isFinishing()) return;

            if (!mInterAppExecuted) {
                getAdapter().swapCursor(cursor);
                if (cursor.getCount() == 0) {
                    // The dialog is posted to run after this callback returns, so its fragment
                    // transaction is not committed inside onLoadFinished.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mInterAppExecuted = true;
                            Exception formLoadException = createNotFoundException();
                            InterAppErrorDialog dialog = InterAppErrorDialog.newInstance(getActivity(),
                                    formLoadException,
                                    XCallbackUrl.getFormLoadError(formLoadException));
                            DialogUtils.show(getFragmentManager(), dialog, InterAppErrorDialog.class.getSimpleName());
                        }
                    });
                } else if (cursor.getCount() == 1) {
                    // Exactly one match opens directly; for example, a filter that matches a
                    // single form skips the list.
                    launchFormAtPosition(0);
                }
                super.onLoadFinished(loader, cursor);
            }
        }

        protected abstract Exception createNotFoundException();
    }

    public static class FindInboxListFragment extends FindFragment {
        @Override
        protected void launchFormAtPosition(int position) {
            super.launchFormAtPosition(position);
            Cursor inboxFormCursor = getAdapter().getItem(position);
            DataRecordMetadata dataRecord = DataRecordsTable.parse(inboxFormCursor);
            ((FindFormActivity) getActivity()).launchForm(dataRecord);
        }

        @Override
        protected FilteredAdapter createAdapter() {
            FilteredAdapter<MultiSelectListAdapter.MultiSelectViewHolder> adapter = new DataRecordMetadataAdapter();
            adapter.setItemClickListener(this);
            return adapter;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            StringBuilder selection = new StringBuilder();
            List<String> args1 = new ArrayList<>();
            // With tags [a, b] and filter "x", the selection is the two-tag clause plus " AND
            // _name LIKE ? ", and the args are [a, b, "%x%"]; with neither, the selection is null
            // and the args array is empty.
            if (!mFilterTags.isEmpty()) {
                selection.append(DataRecordsTable.getInboxTagsWhereClause(mFilterTags.size()));
                args1.addAll(mFilterTags);
            }
            if (getFilter() != null) {
                selection.append((selection.length() > 0 ? " AND " : "")).append("_name LIKE ? ");
                args1.add("%" + getFilter() + "%");
            }
            return new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_URI, null,
                    selection.length() > 0 ? selection.toString() : null,
                    args1.toArray(new String[args1.size()]),
                    "_name COLLATE NOCASE ASC");
        }

        @Override
        protected String getEmptyText() {
            return getString(R.string.InboxEmptyListText);
        }

        @Override
        protected Exception createNotFoundException() {
            // Called only for an empty result. It reports just the first tag; a search by name
            // alone has none, which gives the plain not-found error.
            return DataRecordNotFoundException.createByDispatchedTag(mFilterTags.isEmpty() ? null : mFilterTags.get(0));
        }
    }

    /**
     * Same pattern as the inbox list, but over form definitions, which open through an iteration
     * intent.
     */
    public static class FindFormsListFragment extends FindFragment {
        @Override
        protected void launchFormAtPosition(int position) {
            super.launchFormAtPosition(position);
            Cursor formCursor = getAdapter().getItem(position);
            FormDefinitionMetadata formDefinition = ItemsTable.parse(formCursor);
            ((FindFormActivity) getActivity()).launchForm(formDefinition);
        }

        @Override
        protected FilteredAdapter createAdapter() {
            FilteredAdapter<FormsListAdapter.FormViewHolder> adapter = new FormsListAdapter();
            adapter.setItemClickListener(this);
            return adapter;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            StringBuilder selection = new StringBuilder();
            List<String> args1 = new ArrayList<>();
            if (!mFilterTags.isEmpty()) {
                selection.append(ItemsTable.getFormTagsWhereClause(mFilterTags.size()));
                args1.addAll(mFilterTags);
            }
            if (getFilter() != null) {
                selection.append((selection.length() > 0 ? " AND " : "")).append("_name LIKE ? ");
                args1.add("%" + getFilter() + "%");
            }
            return new CursorLoader(getActivity(), ItemsTable.CONTENT_ITEMS_URI, null,
                    selection.length() > 0 ? selection.toString() : null,
                    args1.toArray(new String[args1.size()]),
                    "_name COLLATE NOCASE ASC");
        }

        @Override
        protected String getEmptyText() {
            return getString(R.string.MainActivityEmptyListSearchFilterText);
        }

        @Override
        protected Exception createNotFoundException() {
            // Tags take precedence over the name: with tags [t1, t2] the error names t1 only, and
            // with no tags it names the filter.
            return mFilterTags.isEmpty() ?
                    FormNotFoundException.createByName(getFilter()) :
                    FormNotFoundException.createByTag(mFilterTags.get(0));
        }
    }
}
