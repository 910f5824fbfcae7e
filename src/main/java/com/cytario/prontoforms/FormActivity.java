package com.cytario.prontoforms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.cytario.forms.Form;
import com.cytario.forms.FormListener;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.activitytasks.FormSaveHelper;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.NotConnectedException;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Reconciler;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.adapters.FormDrawerAdapter;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.content.FormLoader;
import com.cytario.prontoforms.ui.FormSendLoaderCallback;
import com.cytario.prontoforms.ui.FormSummaryActivity;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.OnChangePageListener;
import com.cytario.prontoforms.ui.form.OnSendClickListener;
import com.cytario.prontoforms.ui.interapp.XCallbackUrl;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.PermissionUtils;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.event.Level;

/**
 * Hosts a form being filled in: a pager of pages with a drawer listing them, page moves with
 * validation, send, leave with save or discard, and the summary page. The form comes from a form
 * iteration id, a data record id, or (with no extras) an inter-app send link in the intent data.
 */
public class FormActivity extends AbstractFormActivity
        implements FormListener, OnChangePageListener, OnSendClickListener,
        PageNavigator.PageNavigatorListener, FormDrawerAdapter.OnItemClickListener,
        FormSaveHelper.FormSaveCallback, FormSendDialog.OnSendConfirmListener,
        FormSendPromptDialog.OnSendFormPromptDismissedListener, FormDiscardDialog.OnDiscardFormListener,
        FormExitWarningDialog.Listener, ErrorDialogFragment.OnCloseListener, InterAppErrorDialog.OnCloseListener {

    private static final String EXTRA_FORM_ITERATION_ID = "prontoforms.intent.extra.FORM_ITERATION_ID";
    private static final String EXTRA_DATA_RECORD_ID = "prontoforms.intent.extra.DATA_RECORD_ID";

    /**
     * Kept apart from the request codes AbstractRequest uses (5, 100-116, 200-213, 300-304).
     */
    private static final int REQUEST_LOCATION_PERMISSION = 400;

    private static final int LOADER_FORM = LangUtils.getUniqueNumber();

    private DrawerLayout mDrawerLayout;
    private FormDrawerAdapter mDrawerAdapter;
    private ViewPager mViewPager;
    private PageFragmentAdapter mPageAdapter;
    private PageNavigator mPageNavigator;
    private ErrorView mErrorView;
    private FormSaveHelper mFormSaveHelper;

    /**
     * A new form from the given form iteration. The storage flag becomes the in-memory extra, so
     * the window is secured before the form loads.
     */
    public static Intent makeFormIterationIntent(Context context, String formIterationId, boolean disableDataRecordStorage) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(EXTRA_FORM_ITERATION_ID, formIterationId);
        intent.putExtra(EXTRA_FORM_IN_MEMORY, disableDataRecordStorage);
        return intent;
    }

    /**
     * A stored record (draft, inbox or open form). Without the in-memory extra the loaded form's
     * own flag decides.
     */
    public static Intent makeDataRecordIntent(Context context, String dataRecordId) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(EXTRA_DATA_RECORD_ID, dataRecordId);
        return intent;
    }

    public static Intent makeDataRecordIntent(Context context, String dataRecordId, boolean inMemory) {
        return makeDataRecordIntent(context, dataRecordId).putExtra(EXTRA_FORM_IN_MEMORY, inMemory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps an in-memory form out of screenshots and non-secure displays.
        if (isFormInMemory()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.form_drawer_open, R.string.form_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // A form with an index page starts on no page, with the drawer's page list open. Closing
        // the list without a choice opens the page behind it.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (mForm != null && mForm.getCurrentPageIndex() < 0) {
                    mPageNavigator.onPageSelected(mViewPager.getCurrentItem());
                }
            }
        });

        mDrawerAdapter = new FormDrawerAdapter();
        mDrawerAdapter.setItemClickListener(this);
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.navigation_drawer);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(mDrawerAdapter);

        mErrorView = (ErrorView) findViewById(R.id.status_panel);

        mPageAdapter = new PageFragmentAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPageAdapter);
        mPageNavigator = new PageNavigator(mViewPager);
        mPageNavigator.addPageNavigatorListener(this);

        mFormSaveHelper = new FormSaveHelper(this);
        mFormSaveHelper.registerCallback(this);

        getSupportLoaderManager().initLoader(LOADER_FORM, null, this);
    }

    @Override
    protected void onDestroy() {
        mFormSaveHelper.unregisterCallbacks();

        // Leaving the form for good ends location updates and the in-memory idle timer that
        // onPause has just started.
        if (isFinishing()) {
            GeoManager.getInstance().stopListening();
            FormTimeoutHelper.getInstance().reset();
        }

        super.onDestroy();
    }

    @Override
    public String getDataRecordId() {
        // A new form has no id extra; its record id is the one the form was created with.
        String id = getIntent().getStringExtra(EXTRA_DATA_RECORD_ID);
        return id != null || mForm == null ? id : mForm.getDataRecordMetadata().getId();
    }

    @Override
    public Loader<Form> onCreateLoader(int id, Bundle args) {
        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (intent.hasExtra(EXTRA_FORM_ITERATION_ID)) {
            // An inter-app link passes its own query parameters on as answers.
            return FormLoader.createByFormIterationId(this, intent.getStringExtra(EXTRA_FORM_ITERATION_ID),
                    uri == null ? null : XCallbackUrl.extractDispatchDataUri(uri));
        }

        if (intent.hasExtra(EXTRA_DATA_RECORD_ID)) {
            return new DataRecordFormLoader(this, intent.getStringExtra(EXTRA_DATA_RECORD_ID));
        }

        // Started from an inter-app send link: the link names the form, draft or inbox record. A
        // bad link sets the error callback result, finishes this activity and gives no loader.
        return new FormSendLoaderCallback(this, uri).onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Form> loader, Form form) {
        super.onLoadFinished(loader, form);

        // A null form means the loader failed. The dialog is posted because fragment transactions
        // are not allowed while onLoadFinished runs; closing it finishes this activity.
        if (form == null) {
            final Exception exception = ((AbstractAsyncTaskLoader<Form>) loader).getException();

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getData() != null) {
                        DialogUtils.show(getSupportFragmentManager(), InterAppErrorDialog.newInstance(FormActivity.this,
                                exception, XCallbackUrl.getFormLoadError(exception)), InterAppErrorDialog.class.getName());
                    } else {
                        DialogUtils.show(getSupportFragmentManager(),
                                ErrorDialogFragment.newInstance(FormActivity.this, exception), "formLoadErrorDialog");
                    }
                }
            });

            return;
        }

        if (isFormInMemory()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // AbstractFormActivity.onPause starts the idle timer only when the intent has this.
            getIntent().putExtra(EXTRA_IN_MEMORY_FORM_TIMEOUT, form.getDataRecordWrapper().getInMemoryFormTimeout());
        }

        setTitle(form.getName());

        mFormSaveHelper.setForm(form);

        mDrawerAdapter.setFormName(form.getName());
        mDrawerAdapter.setSummaryEnabled(form.getDataRecordWrapper().getSummaryPageEnabled());

        // Selecting the current page saves the form. An index page (no current page) is the
        // drawer's page list.
        mPageAdapter.setPages(form.getPages());
        mPageNavigator.setPagesContainer(form);
        updateDrawer();
        if (form.getCurrentPageIndex() < 0) {
            mDrawerLayout.openDrawer(GravityCompat.START, false);
        }

        if (form.useGPS() && PermissionUtils.ensurePermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION)) {
            GeoManager.getInstance().startListening();
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        super.onPermissionGranted(permission);

        // Location granted after the form loaded: start listening and stamp the page on screen,
        // which was skipped while the permission was missing.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && mForm != null && mForm.useGPS()) {
            GeoManager.getInstance().startListening();

            PageWrapper page = mForm.getCurrentPage();
            if (page != null) {
                updateGeoStamps(page.getGeoStampQuestions());
            }
        }
    }

    @Override
    protected void registerFormListeners() {
        super.registerFormListeners();

        if (mForm != null && !mForm.isListening()) {
            mForm.setFormChangedListener(this);
        }
    }

    @Override
    protected void unregisterFormListeners() {
        super.unregisterFormListeners();

        if (mForm != null && mForm.isListening()) {
            mForm.setFormChangedListener(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_discard) {
            if (mForm != null) {
                DialogUtils.show(getSupportFragmentManager(), FormDiscardDialog.newInstance(), "formDiscardDialog");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START, false);
        } else if (mForm == null) {
            super.onBackPressed();
        } else {
            // An in-memory form cannot be kept as a draft, so only discard is offered.
            DialogUtils.show(getSupportFragmentManager(),
                    FormExitWarningDialog.newInstance(!isFormInMemory()), "formExitWarningDialog");
        }
    }

    @Override
    public void onExitSaveDraft() {
        mFormSaveHelper.save();
    }

    @Override
    public void onExitDiscardDraft() {
        mFormSaveHelper.discard();
    }

    @Override
    public void onDiscardForm() {
        mFormSaveHelper.discard();
    }

    @Override
    public void onPreviousPage() {
        mPageNavigator.showPreviousPage();
    }

    @Override
    public void onNextPage() {
        mPageNavigator.showNextPage();
    }

    @Override
    public void onPageSelected(PageWrapper page, boolean validation) {
        LogUtils.log(FormActivity.class, Level.INFO, "Save form after page selection");

        mAutoSaveManager.saveForm(this);
        updateGeoStamps(page.getGeoStampQuestions());
        updateDrawer();
    }

    @Override
    public void onPageUnselected(PageWrapper page) {
    }

    @Override
    public void onPageClick(PageWrapper page) {
        // Same rules as a swipe: a forward move validates the current page first, and a
        // locked-down form opens viewed pages only. Done before the drawer closes, so closing an
        // index page does not open the page behind it first.
        mPageNavigator.onPageSelected(mForm.getPages().indexOf(page));
        mDrawerLayout.closeDrawer(GravityCompat.START, false);
    }

    @Override
    public void onSummaryClick() {
        mDrawerLayout.closeDrawer(GravityCompat.START, false);
        // The summary screen reads the saved record, so it opens once the save has finished.
        mFormSaveHelper.saveSummary();
    }

    /**
     * Fills the drawer from the form. A locked-down form lists only the viewed pages.
     */
    private void updateDrawer() {
        if (mForm == null) {
            return;
        }

        mDrawerAdapter.setPages(mForm.getPages());
        mDrawerAdapter.setViewedPagesOnly(mForm.isLockedDown());
        mDrawerAdapter.setCurrentPageId(mPageNavigator.getCurrentPageId());
        mDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * An invalid form goes to its first invalid page (onFormValidationError). The first send ever
     * asks whether to confirm future sends; then, if confirming is on, the send is confirmed.
     */
    @Override
    public void onSendClick() {
        if (mForm == null || !mForm.validate()) {
            return;
        }

        UserSettings settings = UserSettings.getInstance();
        if (settings.isFirstFormSubmit()) {
            settings.clearFirstFormSubmit();
            DialogUtils.show(getSupportFragmentManager(), FormSendPromptDialog.newInstance(), "formSendPromptDialog");
        } else {
            onSendFormPromptDismissed();
        }
    }

    @Override
    public void onSendFormPromptDismissed() {
        if (UserSettings.getInstance().isFormSendReminderEnabled()) {
            // Kept off the back stack: the prompt's dismissal pops the back stack from the
            // prompt's entry up, which would take a dialog added from its button with it.
            FormSendDialog.newInstance().show(getSupportFragmentManager(), "formSendDialog");
        } else {
            onSendConfirm();
        }
    }

    @Override
    public void onSendConfirm() {
        // An in-memory record is uploaded straight away and is never stored, so it is not sent
        // without a connection; the form stays open.
        if (mForm.getDataRecordWrapper().isInMemory() && !ApplicationManager.getInstance().isConnected()) {
            PresentableError error = ErrorPresenter.getError(this, new NotConnectedException());
            String message = TextUtils.isEmpty(error.details) ?
                    error.message :
                    getString(R.string.ErrorMessageWithDetails, error.message, error.details);
            DialogUtils.show(getSupportFragmentManager(),
                    BasicDialog.newInstance(getString(R.string.WarningDialogTitle), message), "uploadErrorDialog");
            return;
        }

        mFormSaveHelper.upload();
    }

    /**
     * Summary saves open the summary screen. Every other request closes the form: an upload is
     * then sent as FormSendLoaderCallback sends it, and a save or discard gives an inter-app caller
     * its cancel link.
     */
    @Override
    public void onFormSaveFinished(Request request) {
        if (request instanceof Request.SaveSummary) {
            Intent intent = FormSummaryActivity.newInstance(this, getDataRecordId(), false);
            intent.putExtra(EXTRA_FORM_IN_MEMORY, isFormInMemory());
            intent.putExtra(EXTRA_IN_MEMORY_FORM_TIMEOUT, getInMemoryFormTimeout());
            startActivity(intent);
            return;
        }

        Uri uri = getIntent().getData();

        if (request instanceof Request.Upload) {
            if (request.getForm().getDataRecordWrapper().isInMemory()) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        new Reconciler().uploadDataRecords(getApplicationContext(), Collections.singletonList(
                                ApplicationStore.getInstance().getInMemoryUpload().getMetadata()));
                    }
                });
                executor.shutdown();
            } else {
                ApplicationManager.getInstance().processRequest(new ReconcileRequest.Reconcile(
                        request.getForm().getDataRecordMetadata().getId(), XCallbackUrl.getSuccessCallbackUri(uri)));
            }
        } else if (XCallbackUrl.getCancelCallbackUri(uri) != null) {
            setResult(RESULT_OK, new Intent().setData(XCallbackUrl.getCancelCallbackUri(uri)));
        }

        finish();
    }

    @Override
    public void onFormValidationError(PageWrapper invalidPage) {
        mPageNavigator.setCurrentPage(invalidPage, true);
    }

    @Override
    public void onFormError(PresentableError error) {
        if (error == null) {
            mErrorView.hide();
        } else {
            mErrorView.setError(error);
            mErrorView.show();
        }
    }

    @Override
    public void onPageListChanged() {
        mPageAdapter.notifyDataSetChanged();
        updateDrawer();
    }

    @Override
    public void onErrorChanged() {
        updateDrawer();
    }

    @Override
    public void onFormLocked() {
        updateDrawer();
    }

    @Override
    public void onErrorDialogClosed() {
        finish();
    }

    @Override
    public void onInterAppErrorDialogClosed(XCallbackUrl.InterAppError error) {
        Uri uri = XCallbackUrl.getErrorCallbackUri(getIntent().getData(), error.code, error.message);
        if (uri != null) {
            setResult(RESULT_OK, new Intent().setData(uri));
        }
        finish();
    }
}
