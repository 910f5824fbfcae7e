/*
 * Shows the rows of one data source as a list or a map, and runs in one of two modes. When the
 * intent carries lookup metadata it acts as a picker that returns the ids of the selected rows to
 * its caller; otherwise it is a viewer where the selected rows become form drafts. The selection
 * lives in mSelectedRows, keyed by row id. That map survives recreation through saved state and is
 * pushed into whichever fragment is visible. On start, loaders decide whether the data source is
 * location related and load any preselected rows; updateLocationRelated then either starts the
 * location flow or posts LOAD_FINISHED_MESSAGE. In viewer mode, FormLoaderCallback saves one draft
 * per selected row in turn and finally posts DRAFT_CREATED_MESSAGE to handleMessage.
 */
package com.cytario.prontoforms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cytario.forms.DataSourceRow;
import com.cytario.forms.Form;
import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.activitytasks.FormSaveHelper;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.DownloadResponse;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.adapters.OnItemSelectedListener;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.content.FormLoader;
import com.cytario.prontoforms.data.DBUtil;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.form.LookupAnswerProvider;
import com.cytario.prontoforms.form.LookupMultiSelectAnswerProvider;
import com.cytario.prontoforms.requests.LookupAnswerCursorLoader;
import com.cytario.prontoforms.requests.LookupMultiSelectAnswerCursorLoader;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.ui.PermissionWarningDialog;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.event.Level;

/**
 * The implemented interfaces let one object take several roles: Handler callback for its own
 * messages, cursor loader callbacks for preselected lookup rows, contextual action mode callback,
 * Google API connection listener, relative position provider for the fragments, draft dialog
 * listener, row selection listener and permission dialog listener.
 */
public class DataSourceViewerActivity extends PasscodeProtectedActivity implements Handler.Callback,
    LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback, GoogleApiClient.ConnectionCallbacks,
    DataSourceRelativePositionProvider, DraftCreatedDialogFragment.OpenDraftListener, OnItemSelectedListener,
        PermissionWarningDialog.Listener {
    /**
     * Loads one form by id and then saves a separate draft for each queued row, one at a time.
     * Each save's completion callback starts the next save, so the rows are written strictly in
     * order and never in parallel.
     */
    private class FormLoaderCallback implements LoaderManager.LoaderCallbacks<Form> {
        private List<DataSourceRow> mDataSourceRows;

        /**
         * The rows are copied into a mutable list because remove(0) consumes them. The caller may
         * pass the live values() view of mSelectedRows, which is cleared later, or an immutable
         * singleton list; neither can be consumed directly.
         */
        FormLoaderCallback(Collection<DataSourceRow> dataSourceRows) {
            mDataSourceRows = new ArrayList<>(dataSourceRows);
        }

        /**
         * Points the lookup question at the given row and then saves the form. When
         * questionWrapper is null, no answer is set and no save happens.
         */
        private void saveForm(final QuestionWrapper questionWrapper, DataSourceRow row) {
            if (null != questionWrapper) {
                // Set the answer
                if (questionWrapper.getAnswerProvider() instanceof LookupAnswerProvider) {
                    ((LookupAnswerProvider) questionWrapper.getAnswerProvider()).setSelectedRow(row, null);
                } else if (questionWrapper.getAnswerProvider() instanceof LookupMultiSelectAnswerProvider) {
                    // A multi-select question gets a one-element list, so each draft holds exactly
                    // the row it was created for.
                    List<DataSourceRow> selectedRows = new ArrayList<>();
                    selectedRows.add(row);
                    ((LookupMultiSelectAnswerProvider)questionWrapper.getAnswerProvider()).setSelectedRows
                            (selectedRows);
                }

                // When this save completes, the FormSaveCallback registered in onLoadFinished runs
                // and takes the next queued row.
                mFormSaveHelper.save();
            }
        }

        // LoaderCallbacks implementation

        @Override
        public Loader<Form> onCreateLoader(int id, Bundle args) {
            // Only LOADER_ID_FORM uses this callback, and createDrafts always supplies
            // ARGS_FORM_ID. An empty id yields a null loader.
            String formId = args.getString(ARGS_FORM_ID);
            if (!LangUtils.isEmpty(formId)) {
                return FormLoader.createByFormIterationId(DataSourceViewerActivity.this, formId, null);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Form> loader, final Form form) {
            // A null form means the load failed. The loader keeps the cause, and that cause is
            // passed to the error dialog.
            if (null == form) {
                // Display a brief message
                final Exception e = ((AbstractAsyncTaskLoader<Form>)loader).getException();

                // The fragment manager rejects fragment transactions made from inside
                // onLoadFinished. Posting the dialog to the next message loop pass avoids that.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(DataSourceViewerActivity.this, e);
                        dialog.show(getSupportFragmentManager(), "formLoadErrorDialog");
                    }
                });
            } else {
                // Without a data source id there is no question to bind, so no drafts are saved.
                if (!LangUtils.isEmpty(mDataSourceId)) {
                    final QuestionWrapper questionWrapper = FormUtils.findQuestionWrapperByDataSourceId(form.getPages
                            (), mDataSourceId);
                    // Loading stays true for the whole chain of saves and is cleared only after
                    // the last row.
                    form.setDataRecordLoading(true);

                    final Bundle successBundle = new Bundle();
                    // The count is captured before the queue is drained. For example, with 3
                    // selected rows the dialog later reports 3 drafts, even though the list is
                    // empty by then.
                    successBundle.putInt(ARG_CREATED_DRAFTS_COUNT, mDataSourceRows.size());
                    // Only a single draft can be opened directly afterwards, so the record id and
                    // the in-memory flag are recorded only when there is exactly one row.
                    if (mDataSourceRows.size() == 1) {
                        successBundle.putString(ARG_DATA_RECORD_ID, form.getDataRecordMetadata().getId());
                        successBundle.putBoolean(ARG_IN_MEMORY_DATA_RECORD, form.getDataRecordWrapper()
                                .isInMemory());
                    }

                    // The same Form instance is reused for every row; the helper keeps a reference
                    // to it across all the saves.
                    mFormSaveHelper.setForm(form);
                    mFormSaveHelper.registerCallback(new FormSaveHelper.FormSaveCallback() {
                        @Override
                        public void onFormSaveFinished(Request request) {
                            // Save the next row when there is one left
                            form.updateDataRecordMetadata();
                            form.setFormDisabled(false);
                            // Rows are taken from the front, so they are saved in the order they
                            // were queued.
                            if (!mDataSourceRows.isEmpty()) {
                                saveForm(questionWrapper, mDataSourceRows.remove(0));
                            } else {
                                form.setDataRecordLoading(false);
                                // The callback is unregistered so that a later, unrelated save
                                // through this helper cannot restart this chain.
                                mFormSaveHelper.unregisterCallbacks();

                                // Send message to handler to deliver the data back to the activity
                                Message msg = mHandler.obtainMessage(DRAFT_CREATED_MESSAGE);
                                // The bundle travels through mHandler, so handleMessage reacts on
                                // the main thread after the last save.
                                msg.setData(successBundle);
                                mHandler.sendMessage(msg);
                            }
                        }
                    });

                    // Save the form
                    saveForm(questionWrapper, mDataSourceRows.remove(0));
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<Form> loader) {
            // Not required
        }
    }

    /**
     * Loads the forms that can use this data source. The result, held in mFormItems, decides which
     * actions the contextual menu shows.
     */
    private class FormItemsCallback implements LoaderManager.LoaderCallbacks<List<FormDefinitionMetadata>> {
        private String mDataSourceId;

        FormItemsCallback(String dataSourceId) {
            mDataSourceId = dataSourceId;
        }

        @Override
        public Loader<List<FormDefinitionMetadata>> onCreateLoader(int id, Bundle args) {
            return new DataSourceFormItemsLoader(DataSourceViewerActivity.this, mDataSourceId);
        }

        @Override
        public void onLoadFinished(Loader<List<FormDefinitionMetadata>> loader, List<FormDefinitionMetadata> data) {
            // This call can arrive before or after rows are selected. Calling
            // updateContextualOptions either refreshes an open action mode or leaves an empty
            // selection as it is.
            mFormItems = data;
            updateContextualOptions();
        }

        @Override
        public void onLoaderReset(Loader<List<FormDefinitionMetadata>> loader) {
            // Not required
        }
    }

    /**
     * Asks the data source's database helper, off the main thread, whether the source holds
     * location data.
     */
    private static class LocationRelatedLoader extends AbstractAsyncTaskLoader<Boolean> {
        private String mDataSourceId;

        LocationRelatedLoader(Context context, String dataSourceId) {
            super(context);
            mDataSourceId = dataSourceId;
        }

        @Override
        public Boolean loadInBackground() {
            DataSourceOpenHelper dataSourceOpenHelper = DataSourceOpenHelper.getInstance(getContext(),
                    mDataSourceId);
            return dataSourceOpenHelper.isLocationRelated();
        }
    }

    /**
     * Used only in viewer mode. The background result feeds updateLocationRelated, which continues
     * the startup flow.
     */
    private class LocationRelatedLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new LocationRelatedLoader(DataSourceViewerActivity.this, mDataSourceId);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            updateLocationRelated(data);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }

    /**
     * Fragments that implement this interface are told whenever the activity's relative position
     * changes.
     */
    public static interface OnRelativePositionChangeListener {
        public void onRelativePositionChanged(LatLng relativePosition);
    }

    /**
     * Intent extra keys. EXTRA_SELECTED_ITEM_IDS is written into the result intent; the other keys
     * are read from the launching intent.
     */
    private static final String EXTRA_DATA_SOURCE_ID = "extra_data_source_id";
    private static final String EXTRA_LOOKUP_METADATA = "extra_lookup_metadata";
    private static final String EXTRA_SELECTED_ITEMS = "extra_selected_items";
    private static final String EXTRA_SELECTED_ITEM_IDS = "extra_selected_item_ids";
    private static final String EXTRA_MULTI_SELECT = "extra_multi_select";

    /**
     * Keys for onSaveInstanceState, so that mode, selection and the single-draft flag survive
     * recreation.
     */
    private static final String STATE_LOCATION_RELATED = "state_location_related";
    private static final String STATE_CHECKED_NAVIGATION_ITEM = "state_checked_navigation_item";
    private static final String STATE_SELECTED_ITEMS = "state_selected_items";
    private static final String STATE_CREATE_SINGLE_DRAFT = "state_create_single_draft";

    /**
     * Loader ids must be distinct within this activity's LoaderManager, because each id is bound
     * to a different callback.
     */
    private static final int LOADER_LOCATION_RELATED = 0;
    private static final int LOADER_ID_FORM_ITEMS = 1;
    private static final int LOADER_ID_FORM = 2;
    private static final int LOADER_ID_SELECTED_ROWS = 3;

    /**
     * Message codes handled in handleMessage.
     */
    private static final int LOAD_FINISHED_MESSAGE = 1;
    private static final int DRAFT_CREATED_MESSAGE = 2;


    /**
     * Request codes are matched in onActivityResult; REQUEST_LOCATION_SERVICE has the value 2, so
     * the two never collide.
     */
    private static final int REQUEST_CODE_SELECT_FORM = 3;

    /**
     * These indexes are also the positions of the items in the bottom navigation menu, since
     * onCreate checks getItem(mCheckedNavigationItem).
     */
    private static final int NAVIGATION_INDEX_MAP_NORMAL = 0;
    private static final int NAVIGATION_INDEX_MAP_SATELLITE = 1;
    private static final int NAVIGATION_INDEX_LIST = 2;

    /**
     * Tags used to find the list and map fragments again after recreation.
     */
    private static final String FRAGMENT_TAG_VIEWER = "FRAGMENT_TAG_VIEWER";
    private static final String FRAGMENT_TAG_MAP = "FRAGMENT_TAG_MAP";

    private static final String ARGS_FORM_ID = "prontoforms.intent.extra.ARGS_FORM_ID";

    private static final int REQUEST_LOCATION_SERVICE = 2;

    /**
     * Read from the launching intent. Both modes use it to query the data source.
     */
    private String mDataSourceId;
    private BottomNavigationView mNavigationView;
    /**
     * Keyed by row id, so selecting the same row twice keeps one entry. A HashMap is used because
     * it is stored as a Serializable in the saved state.
     */
    private HashMap<String, DataSourceRow> mSelectedRows = new HashMap<>();
    /**
     * True when the bottom navigation and location updates are active.
     */
    private boolean mLocationRelated;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null until a valid fix arrives, or when the latest fix is invalid.
     */
    private LatLng mRelativePosition;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private RequestAdapter mRequestAdapter;
    private Handler mHandler;
    private int mCheckedNavigationItem;
    /**
     * A non-null value means lookup mode; null means viewer mode.
     */
    private LookupMetadata mLookupMetadata;

    private FormSaveHelper mFormSaveHelper;
    /**
     * True when the draft comes only from the map's highlighted row, not from mSelectedRows.
     */
    private boolean mCreateSingleDraft;
    private boolean mMultiSelect;

    private ActionMode mActionMode;
    /**
     * Null until FormItemsCallback delivers its result.
     */
    private List<FormDefinitionMetadata> mFormItems;

    /**
     * Keys of the bundle passed from FormLoaderCallback to handleMessage.
     */
    private static final String ARG_CREATED_DRAFTS_COUNT = "arg_created_drafts_count";
    private static final String ARG_DATA_RECORD_ID = "arg_data_record_id";
    private static final String ARG_IN_MEMORY_DATA_RECORD = "arg_in_memory_data_record";

    /**
     * Builds an intent for viewer mode; no lookup metadata is attached.
     */
    public static Intent makeIntent(Context context, String dataSourceId) {
        Intent intent = new Intent(context, DataSourceViewerActivity.class);
        intent.putExtra(EXTRA_DATA_SOURCE_ID, dataSourceId);

        return intent;
    }

    /**
     * The single row is wrapped in an ArrayList so it is stored as a Serializable list. onCreate
     * then starts LOADER_ID_SELECTED_ROWS, and onCreateLoader reads the row back.
     */
    public static Intent makeLookupIntent(Context context, LookupMetadata lookupMetadata, DataSourceRow selectedRow) {
        Intent intent =  makeIntent(context, lookupMetadata.getDataSourceId());
        intent.putExtra(EXTRA_LOOKUP_METADATA, lookupMetadata);

        if (selectedRow != null) {
            intent.putExtra(EXTRA_SELECTED_ITEMS, new ArrayList<>(Collections.singletonList(selectedRow)));
        }

        return intent;
    }

    /**
     * An empty or null selection adds no EXTRA_SELECTED_ITEMS, so onCreate skips the preselection
     * loader and goes straight to updateLocationRelated.
     */
    public static Intent makeMultiSelectLookupIntent(Context context, LookupMetadata lookupMetadata, List<DataSourceRow> selectedRows) {
        Intent intent = makeIntent(context, lookupMetadata.getDataSourceId());
        intent.putExtra(EXTRA_LOOKUP_METADATA, lookupMetadata);
        intent.putExtra(EXTRA_MULTI_SELECT, true);
        if (selectedRows != null && !selectedRows.isEmpty()) {
            intent.putExtra(EXTRA_SELECTED_ITEMS, new ArrayList<>(selectedRows));
        }

        return intent;
    }

    /**
     * Returns the first returned id, or null when the result has no ids or an empty list.
     */
    public static String getSelectedRowId(Intent data) {
        ArrayList<String> ids = data.getStringArrayListExtra(EXTRA_SELECTED_ITEM_IDS);
        if (ids != null && !ids.isEmpty()) {
            return ids.get(0);
        }
        return null;
    }

    /**
     * Returns null when the result intent carries no ids.
     */
    public static List<String> getSelectedRowIds(Intent data) {
        return data.getStringArrayListExtra(EXTRA_SELECTED_ITEM_IDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For in-memory forms, FLAG_SECURE keeps the window out of screenshots and non-secure
        // displays.
        if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_data_source_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        mDataSourceId = intent.getStringExtra(EXTRA_DATA_SOURCE_ID);

        // Listens for finished requests while the activity is resumed. Only successful downloads
        // are acted on.
        mRequestAdapter = new RequestAdapter(this) {
            @Override
            public void onRequestComplete(Request request) {
                if (request.isSuccessful() && request instanceof Request.Download) {
                    showDownload(((DownloadResponse)request.getAdditionalInfo()));
                }
            }
        };

        mNavigationView = (BottomNavigationView)findViewById(R.id.bottom_navigation);
        mNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Selecting the item that is already checked returns false, so no fragment
                // transaction is made.
                if (item.isChecked()) {
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.action_map_normal:
                        showMapFragment(GoogleMap.MAP_TYPE_NORMAL);
                        mCheckedNavigationItem = NAVIGATION_INDEX_MAP_NORMAL;
                        break;
                    case R.id.action_map_satellite:
                        showMapFragment(GoogleMap.MAP_TYPE_SATELLITE);
                        mCheckedNavigationItem = NAVIGATION_INDEX_MAP_SATELLITE;
                        break;
                    case R.id.action_list:
                        showViewerFragment();
                        mCheckedNavigationItem = NAVIGATION_INDEX_LIST;
                        break;
                }

                return true;
            }
        });

        // Messages are handled on the main thread by this activity's handleMessage.
        mHandler = new Handler(this);
        // The client is built now but only connected once location relevance and permission are
        // known.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                              .addConnectionCallbacks(this)
                                              .addApi(LocationServices.API)
                                              .build();

        mFormSaveHelper = new FormSaveHelper(this);

        mLookupMetadata = (LookupMetadata)intent.getSerializableExtra(EXTRA_LOOKUP_METADATA);
        mMultiSelect = intent.getBooleanExtra(EXTRA_MULTI_SELECT, false);

        // On a fresh start the mode decides the first loader. After recreation, the saved state
        // already holds what those loaders produced.
        if (savedInstanceState == null) {
            if (isLookup()) {
                mCheckedNavigationItem = resolveCheckedNavigationItem();
                // Preselected lookup rows are resolved through the cursor loader first. Its
                // onLoadFinished then calls updateLocationRelated.
                if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_SELECTED_ITEMS)) {
                    getSupportLoaderManager().initLoader(LOADER_ID_SELECTED_ROWS, null, this);
                } else {
                    updateLocationRelated(isLookupLocationRelated());
                }
            } else {
                getSupportLoaderManager().initLoader(LOADER_LOCATION_RELATED, null, new LocationRelatedLoaderCallback());
                // Viewer mode always opens on the list.
                mCheckedNavigationItem = NAVIGATION_INDEX_LIST;
            }
        } else {
            mLocationRelated = savedInstanceState.getBoolean(STATE_LOCATION_RELATED);
            mNavigationView.setVisibility(mLocationRelated ? View.VISIBLE : View.GONE);
            mCheckedNavigationItem = savedInstanceState.getInt(STATE_CHECKED_NAVIGATION_ITEM,
                    NAVIGATION_INDEX_LIST);
            //noinspection unchecked
            mSelectedRows = (HashMap<String, DataSourceRow>)savedInstanceState.getSerializable(STATE_SELECTED_ITEMS);
            mCreateSingleDraft = savedInstanceState.getBoolean(STATE_CREATE_SINGLE_DRAFT);
        }

        mNavigationView.getMenu().getItem(mCheckedNavigationItem).setChecked(true);
        // Only viewer mode offers draft creation, so only it needs the list of usable forms.
        if (isDataSourceViewer()) {
            getSupportLoaderManager().initLoader(LOADER_ID_FORM_ITEMS, null, new FormItemsCallback(mDataSourceId));
        }

        showFragment();
    }

    /**
     * Picks the starting tab for a lookup. The map is chosen only when map selection is allowed
     * and either map is the default or the list is not allowed. For example, allowMap=true,
     * defaultMap=false, allowList=true gives the list; allowMap=true, defaultMap=false,
     * allowList=false gives the normal map.
     */
    private int resolveCheckedNavigationItem() {
        if (mLookupMetadata.getLocationFilter() == null) {
            return NAVIGATION_INDEX_LIST;
        }

        boolean allowMapSelect = mLookupMetadata.getLocationFilter().isAllowMapSelect();
        boolean allowListSelect = mLookupMetadata.getLocationFilter().isAllowListSelect();
        boolean defaultMapSelect = mLookupMetadata.getLocationFilter().isDefaultMapSelect();

        if (allowMapSelect && (defaultMapSelect || !allowListSelect)) {
            return NAVIGATION_INDEX_MAP_NORMAL;
        }

        return NAVIGATION_INDEX_LIST;
    }

    /**
     * A lookup counts as location related only if its location filter allows picking on the map.
     */
    private boolean isLookupLocationRelated() {
        return mLookupMetadata.getLocationFilter() != null && mLookupMetadata.getLocationFilter().isAllowMapSelect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the result of the settings prompt started in onConnected. Updates start only if
        // the user accepted it.
        if (requestCode == REQUEST_LOCATION_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            }
        } else if (requestCode == REQUEST_CODE_SELECT_FORM) {
            if (resultCode == Activity.RESULT_OK) {
                FormDefinitionMetadata selectedForm = SelectFormActivity.getSelectedItem(data);
                // An in-memory-only form cannot take several rows. For example, with 2 selected
                // rows an error dialog is shown instead of creating drafts.
                if (selectedForm.getDisableDataRecordStorage() && mSelectedRows.size() > 1) {
                    DialogUtils.showAllowingStateLoss(getSupportFragmentManager(),
                            BasicDialog.newInstance(R.string.ErrorMessageOpenInMemoryDraft), "ErrorOpenInMemoryDraft");
                } else {
                    createDrafts(selectedForm.getId());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop looks only at the fine location entry. A grant reconnects the client, which
        // leads to onConnected and location updates.
        for (int i = 0; i < permissions.length; i++) {
            if (LangUtils.equals(permissions[i], Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (PermissionUtils.checkPermissionGranted(grantResults[i])) {
                   mGoogleApiClient.connect();
                }
                break;
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // setAlwaysShow(true) makes the settings prompt show when resolution is needed.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create())
                .setAlwaysShow(true);
        SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
        Task<LocationSettingsResponse> result = client.checkLocationSettings(builder.build());

        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failed settings check as an ApiException, which holds
                    // the status code.
                    task.getResult(ApiException.class);
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        // Shows the system dialog that can enable location. The user's answer
                        // arrives in onActivityResult under REQUEST_LOCATION_SERVICE.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(DataSourceViewerActivity.this,
                                        REQUEST_LOCATION_SERVICE);
                            } catch (IntentSender.SendIntentException resolveException) {
                                LogUtils.log(DataSourceViewerActivity.class, Level.WARN, "Unable to resolve location " +
                                        "settings api exception", resolveException);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            LogUtils.log(DataSourceViewerActivity.class, Level.WARN, "Impossible to resolve location " +
                                    "settings exception", e);
                            break;
                    }
                }
                // Reached on success and on every failure path. startLocationUpdates checks the
                // permission itself before requesting updates.
                startLocationUpdates();
            }
        });
    }

    /**
     * The lint warning is suppressed because the permission check is done on the next line.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The client and callback are created once and reused. This lets onStop remove exactly
            // the callback that was registered.
            if (mFusedLocationClient == null) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        // An invalid fix clears the position instead of keeping a stale one.
                        mRelativePosition = GeoManager.isLocationValid(location)
                                ? new LatLng(location.getLatitude(), location.getLongitude()) : null;

                        // Both fragments are notified; performRelativePositionChange ignores any
                        // tag that has no matching listener fragment.
                        performRelativePositionChange(FRAGMENT_TAG_VIEWER);
                        performRelativePositionChange(FRAGMENT_TAG_MAP);
                    }
                };
            }

            mFusedLocationClient.requestLocationUpdates(LocationRequest.create(), mLocationCallback, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mLocationRelated is false until updateLocationRelated runs, so the first onStart of a
        // fresh launch does not connect.
        if (mLocationRelated && PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates are removed before disconnecting, so no location callbacks run while the
        // activity is stopped.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        // The in-memory form timeout is paused while this screen is in front.
        if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false)) {
            FormTimeoutHelper.getInstance().stop();
        }

        super.onResume();
        ApplicationManager.getInstance().registerRequestListener(mRequestAdapter);

    }

    @Override
    protected void onPause() {
        if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false)) {
            // The timeout is restarted when leaving, using the value from the intent; it defaults
            // to 0 when the extra is absent.
            FormTimeoutHelper.getInstance().start(this, getIntent().getIntExtra(
                    "prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", 0));
        }

        ApplicationManager.getInstance().unregisterRequestListener(mRequestAdapter);
        super.onPause();
    }

    /**
     * Returns the list fragment unless it is missing or hidden. Otherwise it returns the map
     * fragment, which may be null.
     */
    private Fragment findVisibleFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_VIEWER);
        if (fragment == null || fragment.isHidden()) {
            fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP);
        }

        return fragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOCATION_RELATED, mLocationRelated);
        outState.putInt(STATE_CHECKED_NAVIGATION_ITEM, mCheckedNavigationItem);
        // The HashMap of rows is stored whole, which needs DataSourceRow to be serializable.
        outState.putSerializable(STATE_SELECTED_ITEMS, mSelectedRows);
        outState.putBoolean(STATE_CREATE_SINGLE_DRAFT, mCreateSingleDraft);
    }

    @Override
    public LatLng getRelativePosition() {
        return mRelativePosition;
    }

    /**
     * Only the list fragment is notified here.
     */
    @Override
    public void setRelativePosition(LatLng position) {
        mRelativePosition = position;
        performRelativePositionChange(FRAGMENT_TAG_VIEWER);
    }

    /**
     * Tags whose fragment is missing or does not implement the listener are skipped silently.
     */
    private void performRelativePositionChange(String fragmentTag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof OnRelativePositionChangeListener) {
            ((OnRelativePositionChangeListener)fragment).onRelativePositionChanged(mRelativePosition);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isLookup()) {
            getMenuInflater().inflate(R.menu.data_source_viewer_lookup, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isLookup()) {
            // The first item of the lookup menu is shown only while at least one row is selected.
            menu.getItem(0).setVisible(!mSelectedRows.isEmpty());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            finishWithResult();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The launching intent is reused, so the caller gets back its own extras plus the ids. The ids
     * come in HashMap key order, not in the order they were selected.
     */
    private void finishWithResult() {
        Intent intent = getIntent();
        intent.putStringArrayListExtra(EXTRA_SELECTED_ITEM_IDS, new ArrayList<>(mSelectedRows.keySet()));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Restores whichever view mCheckedNavigationItem names. Any non-list index other than
     * satellite shows the normal map.
     */
    private void showFragment() {
        if (mCheckedNavigationItem == NAVIGATION_INDEX_LIST) {
            showViewerFragment();
        } else {
            showMapFragment(mCheckedNavigationItem == NAVIGATION_INDEX_MAP_SATELLITE
                    ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Hides the list and then either adds the map fragment or refreshes the existing one. All of
     * this happens in one transaction, so the swap is committed together.
     */
    private void showMapFragment(int mapType) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideFragment(FRAGMENT_TAG_VIEWER, transaction);
        DataSourceViewerMapFragment fragment = (DataSourceViewerMapFragment)getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_MAP);

        if (fragment == null) {
            // This reads the same extra that onCreate stored in mLookupMetadata.
            LookupMetadata lookupMetadata = (LookupMetadata)getIntent().getSerializableExtra(
                    EXTRA_LOOKUP_METADATA);
            transaction.add(R.id.container_fragment, DataSourceViewerMapFragment.newInstance(mDataSourceId,
                    new ArrayList<>(mSelectedRows.keySet()), mapType, lookupMetadata), FRAGMENT_TAG_MAP);
        } else {
            // The existing map gets the current selection and map type even if it is already
            // visible.
            fragment.setSelectedItemIds(mSelectedRows.keySet());

            if (fragment.isHidden()) {
                transaction.show(fragment);
            }

            fragment.setMapType(mapType);
        }

        transaction.commit();
    }

    /**
     * Counterpart of showMapFragment. A visible list is left unchanged, and its selection is
     * refreshed only when it was hidden.
     */
    private void showViewerFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideFragment(FRAGMENT_TAG_MAP, transaction);
        DataSourceViewerFragment fragment = (DataSourceViewerFragment)getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_VIEWER);

        if (fragment == null) {
            transaction.add(R.id.container_fragment, DataSourceViewerFragment.newInstance(mDataSourceId,
                    mLocationRelated, new ArrayList<>(mSelectedRows.keySet()), mLookupMetadata, mMultiSelect), FRAGMENT_TAG_VIEWER);
        } else if (fragment.isHidden()) {
            fragment.setSelectedRowIds(new ArrayList<>(mSelectedRows.keySet()));
            transaction.show(fragment);
        }

        transaction.commit();
    }

    /**
     * Only a visible fragment is hidden; a missing or already hidden one adds nothing to the
     * transaction.
     */
    private void hideFragment(String tag, FragmentTransaction transaction) {
        Fragment viewerFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (viewerFragment != null && viewerFragment.isVisible()) {
            transaction.hide(viewerFragment);
        }
    }

    /**
     * Decides which rows become drafts and starts the form load for them.
     */
    public void createDrafts(String formId) {
        Bundle args = new Bundle();
        args.putString(ARGS_FORM_ID, formId);

        Collection<DataSourceRow> selectedItems;
        // In single-draft mode only the map's highlighted row is used. If the map is not the
        // visible fragment, no drafts are created.
        if (mCreateSingleDraft) {
            Fragment fragment = findVisibleFragment();
            if (fragment instanceof DataSourceViewerMapFragment) {
                selectedItems = Collections.singletonList(((DataSourceViewerMapFragment)fragment).getHighlightedRow());
            } else {
                selectedItems = null;
            }
        } else {
            selectedItems = mSelectedRows.values();
        }

        if (selectedItems != null) {
            // restartLoader discards any earlier form load. Each request therefore loads the
            // chosen form again with the new rows.
            getSupportLoaderManager().restartLoader(LOADER_ID_FORM, args, new FormLoaderCallback(selectedItems));
        }
    }

    // OnItemSelectedListener implementation

    @Override
    public void onItemSelected(DataSourceRow row, boolean selected) {
        // In a single-select lookup, choosing a row returns it right away, replacing any previous
        // choice.
        if (selected) {
            if (isLookup() && !mMultiSelect) {
                mSelectedRows.clear();
                mSelectedRows.put(row.getId(), row);
                finishWithResult();

                return;
            } else {
                mSelectedRows.put(row.getId(), row);
            }
        } else {
            mSelectedRows.remove(row.getId());
        }

        // Viewer mode shows selection actions in the action mode. Lookup mode only refreshes the
        // done item in the options menu.
        if (isDataSourceViewer()) {
            updateContextualOptions();
        } else {
            invalidateOptionsMenu();
        }
    }

    /**
     * The action mode is started once. invalidate then reruns onPrepareActionMode, so the item
     * titles and visibility follow the selection and form list.
     */
    private void updateContextualOptions() {
        if (!mSelectedRows.isEmpty()) {
            if (mActionMode == null) {
                mActionMode = startSupportActionMode(this);
            }
            mActionMode.invalidate();
        } else {
            clearContextualOptions();
        }
    }

    private void clearContextualOptions() {
        if (mActionMode != null) {
            // Finishing the mode triggers onDestroyActionMode, which also clears the selection and
            // the fragments' highlighted rows.
            mActionMode.finish();
            mActionMode = null;
        }
    }

    // ActionMode.Callback implementation

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Lookup mode never starts an action mode, so this inflation only matters in viewer mode.
        if (isDataSourceViewer()) {
            mode.getMenuInflater().inflate(R.menu.context_data_source_viewer_draft, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (isDataSourceViewer()) {
            MenuItem createItem = menu.findItem(R.id.create_draft);
            MenuItem openItem = menu.findItem(R.id.open_form);

            // Without usable forms, both actions are hidden and only the clear action remains.
            if (mFormItems == null || mFormItems.isEmpty()) {
                createItem.setVisible(false);
                openItem.setVisible(false);
            } else {
                // If every form keeps drafts only in memory, the open action replaces create. For
                // example, 3 selected rows give the create title from the plural resource for 3.
                boolean inMemoryOnly = isOnlyInMemoryForms(mFormItems);
                openItem.setVisible(inMemoryOnly);
                createItem.setVisible(!inMemoryOnly);
                createItem.setTitle(getResources().getQuantityString(R.plurals.menu_create_drafts,
                        mSelectedRows.size(), mSelectedRows.size()));
            }
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_draft:
            case R.id.open_form:
                // An in-memory draft can hold only one row, so open is refused when more than one
                // row is selected.
                if (item.getItemId() == R.id.open_form && mSelectedRows.size() > 1) {
                    DialogUtils.showAllowingStateLoss(getSupportFragmentManager(),
                            BasicDialog.newInstance(R.string.ErrorMessageOpenInMemoryDraft), "ErrorOpenInMemoryDraft");
                } else {
                    // Resets the flag, which may have been set by createSingleDraft, so that
                    // createDrafts uses the whole selection.
                    mCreateSingleDraft = false;
                    createDrafts();
                }
                break;
            case R.id.clear:
                clearContextualOptions();
                break;
        }
        return true;
    }

    /**
     * Creates a draft from the map's highlighted row only, not from the selection.
     */
    public void createSingleDraft() {
        mCreateSingleDraft = true;
        createDrafts();
    }

    /**
     * With exactly one usable form the draft is created right away. Otherwise SelectFormActivity
     * picks one, and the choice comes back through onActivityResult with REQUEST_CODE_SELECT_FORM.
     */
    private void createDrafts() {
        if (mFormItems.size() == 1) {
            createDrafts(mFormItems.get(0).getId());
        } else {
            Intent intent = SelectFormActivity.makeIntent(this, new ArrayList<>(mFormItems));
            startActivityForResult(intent, REQUEST_CODE_SELECT_FORM);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Destroying the mode always drops the selection, whether the trigger was the clear
        // action, back, or a finished draft creation.
        mSelectedRows.clear();
        mActionMode = null;

        Fragment fragment = findVisibleFragment();
        if (fragment instanceof DataSourceViewerFragment) {
            ((DataSourceViewerFragment)fragment).deselectAllItems();
        } else if (fragment instanceof DataSourceViewerMapFragment) {
            ((DataSourceViewerMapFragment)fragment).deselectAllItems();
        }
    }

    // LoaderCallbacks implementation

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Serves only LOADER_ID_SELECTED_ROWS, which onCreate starts only when the intent carries
        // EXTRA_SELECTED_ITEMS.
        Intent intent = getIntent();

        @SuppressWarnings("unchecked")
        List<DataSourceRow> selectedRows = (List<DataSourceRow>)intent.getSerializableExtra(EXTRA_SELECTED_ITEMS);

        if (mMultiSelect) {
            return new LookupMultiSelectAnswerCursorLoader(this, mLookupMetadata, selectedRows);
        } else {
            // Single-select passes the first row's id together with its answer-column and
            // display-column values, indexed by the lookup metadata.
            String id_value = selectedRows.get(0).getId();
            String data_value = selectedRows.get(0).getValue(mLookupMetadata.getAnswerColumnIndex());
            String display_value = selectedRows.get(0).getValue(mLookupMetadata.getDisplayColumnIndex());

            return new LookupAnswerCursorLoader(this, mLookupMetadata, id_value, data_value, display_value);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The selection is rebuilt from the cursor, so rows that no longer resolve are dropped.
        mSelectedRows.clear();

        if (mMultiSelect) {
            // The cursor is rewound before the loop, because a re-delivered cursor may have been
            // left at its end.
            data.moveToPosition(-1);

            Set<String> ids = new HashSet<>();

            while (data.moveToNext()) {
                DataSourceRow row = new DataSourceRow(DBUtil.mapRow(data));

                // The first row seen for each id wins. For example, two cursor rows with id a keep
                // only the first, where a plain put would keep the last.
                if (ids.add(row.getId())) {
                    mSelectedRows.put(row.getId(), row);
                }
            }
        } else {
            if (data != null && data.moveToFirst()) {
                DataSourceRow row = new DataSourceRow(DBUtil.mapRow(data));
                mSelectedRows.put(row.getId(), row);
            }
        }

        Fragment fragment = findVisibleFragment();
        if (fragment instanceof DataSourceViewerFragment) {
            ((DataSourceViewerFragment)fragment).setSelectedRowIds(new ArrayList<>(mSelectedRows.keySet()));
        } else if (fragment instanceof DataSourceViewerMapFragment) {
            ((DataSourceViewerMapFragment)fragment).setSelectedItemIds(mSelectedRows.keySet());
        }

        // Once the selection is known, startup continues with the location check.
        updateLocationRelated(isLookupLocationRelated());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Not required
    }

    /**
     * Records location relevance and shows or hides the navigation bar. It then starts the
     * location flow or posts LOAD_FINISHED_MESSAGE to show the list.
     */
    private void updateLocationRelated(boolean locationRelated) {
        mLocationRelated = locationRelated;
        mNavigationView.setVisibility(locationRelated ? View.VISIBLE : View.GONE);

        if (locationRelated) {
            if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // If the user has not acknowledged the explanation, a warning dialog is shown
                // first. It is posted because this can run inside a loader callback, where
                // fragment transactions are rejected.
                if (!UserSettings.getInstance().isLocationPermissionUnderstood()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showAllowingStateLoss(getSupportFragmentManager(),
                                    PermissionWarningDialog.newInstance(),
                                    PermissionWarningDialog.class.getSimpleName());
                        }
                    });
                } else {
                    // Otherwise the system permission request runs; the answer arrives in
                    // onRequestPermissionsResult.
                    PermissionUtils.ensurePermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 0);
                }
            } else {
                // The permission is already held, so connecting leads straight to onConnected and
                // location updates.
                mGoogleApiClient.connect();
            }
        } else {
            // Sent as a message so the fragment transaction runs outside any loader callback.
            mHandler.sendEmptyMessage(LOAD_FINISHED_MESSAGE);
        }
    }

    /**
     * Returns a new list each time, so callers cannot change the selection through it.
     */
    public ArrayList getSelectedRowIds() {
        return new ArrayList<>(mSelectedRows.keySet());
    }

    private void showDownload(DownloadResponse downloadResponse) {
        // A null response means the download failed.
        if (downloadResponse == null) {
            Toast.makeText(this, R.string.MainActivityDataRecordDownloadFailed, Toast.LENGTH_LONG)
                .show();
        } else {
            // Use FileProvider
            Uri data = FileProvider.getUriForFile(this, "com.prontoforms.mobileforms.data.encrypted_fileprovider",
                    downloadResponse.getFile());

            // Launch intent
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // Read permission on the content URI is granted to the app that opens the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(data, downloadResponse.getMimeType());
            // The chooser starts only if some app can handle the type. If none can, nothing
            // happens.
            if (FeatureUtils.checkIntentSupported(this, intent)) {
                startActivity(Intent.createChooser(intent,
                        getString(R.string.MainActivityDataRecordDownloadTitle)));
            }
        }
    }

    private boolean isLookup() {
        return mLookupMetadata != null;
    }

    private boolean isDataSourceViewer() {
        return !isLookup();
    }

    // Handler.Callback implementation

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_FINISHED_MESSAGE:
                showViewerFragment();

                return true;
            case DRAFT_CREATED_MESSAGE:
                // After the drafts are created, the selection and the action mode are cleared
                // before the result is shown.
                mSelectedRows.clear();
                clearContextualOptions();

                Bundle showDraftArgs = msg.getData();
                // An in-memory record is opened in FormActivity right away. Otherwise a dialog
                // reports the count and offers to open the draft.
                if (showDraftArgs.getBoolean(ARG_IN_MEMORY_DATA_RECORD)) {
                    Intent intent = FormActivity.makeDataRecordIntent(this,
                            showDraftArgs.getString(ARG_DATA_RECORD_ID), true);
                    startActivity(intent);
                } else {
                    showDraftCreatedDialog(showDraftArgs.getInt(ARG_CREATED_DRAFTS_COUNT),
                            showDraftArgs.getString(ARG_DATA_RECORD_ID));
                }
                break;
        }

        return false;
    }

    private void showDraftCreatedDialog(int draftsCount, String dataRecordId) {
        DraftCreatedDialogFragment dialog = DraftCreatedDialogFragment.newInstance(draftsCount, dataRecordId);
        DialogUtils.showAllowingStateLoss(getSupportFragmentManager(), dialog, DraftCreatedDialogFragment.class.getSimpleName());
    }

    @Override
    public void openDraftList() {
        // RESULT_FIRST_USER tells the caller to show the draft list.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void openDraft(String dataRecordId) {
        Intent intent = new Intent();
        intent.putExtra("extra_data_record_id", dataRecordId);
        // RESULT_FIRST_USER + 1 tells the caller to open the draft whose id is in the result.
        setResult(RESULT_FIRST_USER + 1, intent);
        finish();
    }

    // ConnectionCallbacks implementation

    @Override
    public void onConnectionSuspended(int i) {
        // Not required
    }

    @Override
    public void onRequestLocationPermission() {
        // Called after the user accepts the permission warning. The grant is handled in
        // onRequestPermissionsResult.
        PermissionUtils.ensurePermission(DataSourceViewerActivity.this,
            Manifest.permission.ACCESS_FINE_LOCATION, 0);
    }

    @Override
    public void onDialogCanceled() {
        // Cancelling the location warning closes the screen.
        finish();
    }

    /**
     * Returns false as soon as one form allows data record storage. An empty list returns true,
     * but onPrepareActionMode handles an empty list before calling this.
     */
    private boolean isOnlyInMemoryForms(List<FormDefinitionMetadata> formItems) {
        for (FormDefinitionMetadata formDefinitionMetadata : formItems) {
            if (!formDefinitionMetadata.getDisableDataRecordStorage()) {
                return false;
            }
        }

        return true;
    }
}
