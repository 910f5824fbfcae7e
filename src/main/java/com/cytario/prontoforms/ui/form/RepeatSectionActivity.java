/*
 * Edits one row of a repeat section: a loader fetches the form for a data record, the form is
 * pointed at the row in mRowPath, and a single RowFragment shows it. Toolbar actions add, delete,
 * step between rows or finish. Each move validates first, saves when there are user changes, and
 * only then runs a Command through executeCommand, which either finishes or rebuilds the row path
 * and swaps in a fresh fragment. mRowPath and mAction survive recreation through saved state, and
 * finishing returns the current row path as the result.
 */
package com.cytario.prontoforms.ui.form;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.cytario.forms.Form;
import com.cytario.forms.FormListener;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.prontoforms.ErrorDialogFragment;
import com.cytario.prontoforms.ErrorView;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.RowFragment;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.ui.form.views.RowDeleteWarningDialog;
import com.cytario.prontoforms.ui.form.views.RowExitWarningDialog;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import org.slf4j.event.Level;

public class RepeatSectionActivity extends AbstractFormActivity
        implements LoaderManager.LoaderCallbacks<Form>, FormListener,
                    ErrorDialogFragment.OnCloseListener, OnChangePageListener, ValidationDialog.OnValidationConfirmationListener, RowDeleteWarningDialog.Listener, RowExitWarningDialog.Listener {

    /**
     * The action matters beyond the intent: while it is ADD, the row counts as changed, editable
     * and deletable, whatever the section's own permissions say.
     */
    private static final String ACTION_ADD = "prontoforms.intent.action.ADD";
    private static final String ACTION_EDIT = "prontoforms.intent.action.EDIT";

    private static final String EXTRA_DATARECORD_ID = "prontoforms.intent.extra.DATARECORD_ID";
    private static final String EXTRA_DR_SNAPSHOT_VERSION = "prontoforms.intent.extra.DR_SNAPSHOT_VERSION";
    private static final String EXTRA_ROW_PATH = "prontoforms.intent.extra.ROW_PATH";

    private static final String STATE_ROW_PATH = "state_row_path";
    private static final String STATE_ACTION = "state_action";

    /**
     * Id of the single form loader started in onCreate.
     */
    private static final int LOADER_FORM = LangUtils.getUniqueNumber();

    /**
     * Path to the row being edited; its last entry carries the page id, section id and row index.
     * goToRow replaces it, so it can differ from the path in the intent.
     */
    private FormPath mRowPath;
    private RepeatSectionWrapper mSectionWrapper;
    /**
     * Starts as the intent action; executeCommand switches it to ADD for a new row and to EDIT for
     * every other move.
     */
    private String mAction;

    private ErrorView mErrorView;

    /**
     * What to do once validation and saving allow it; executeCommand maps each value to finishing
     * or to a target row index.
     */
    public enum Command {
        FINISH,
        NEXT_ROW,
        PREVIOUS_ROW,
        UPDATE_ROW,
        NEW_ROW
    }

    public static Intent makeAddIntent (Context context, String dataRecordId, int snapshotVersion, FormPath rowPath) {
        return makeIntent(context, ACTION_ADD, dataRecordId, snapshotVersion, rowPath);
    }

    public static Intent makeEditIntent (Context context, String dataRecordId, int snapshotVersion, FormPath rowPath) {
        return makeIntent(context, ACTION_EDIT, dataRecordId, snapshotVersion, rowPath);
    }

    private static Intent makeIntent (Context context, String action, String dataRecordId, int snapshotVersion, FormPath rowPath) {
        Intent intent = new Intent(context, RepeatSectionActivity.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_DATARECORD_ID, dataRecordId);
        intent.putExtra(EXTRA_DR_SNAPSHOT_VERSION, snapshotVersion);
        intent.putExtra(EXTRA_ROW_PATH, rowPath);
        return intent;
    }

    /**
     * Reads the path put in the result by executeCommand(FINISH), which is the row shown last, not
     * necessarily the row the activity was started with.
     */
    public static FormPath getResultRowPath (Intent data) {
        return data.getParcelableExtra(EXTRA_ROW_PATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays while
        // the form is held in memory.
        if (super.isFormInMemory()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_section);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The Up indicator is replaced by a tinted done icon, because Up here validates, saves and
        // finishes rather than navigating.
        Drawable upArrow = ViewUtils.getTintedDrawable(getSupportActionBar().getThemedContext(), R.drawable.ic_done_black_24dp, R.color.toolbar_icon);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        setTitle(null);

        // On first start the row and action come from the intent; after recreation the saved state
        // wins, since the user may have moved to another row or added one.
        if (savedInstanceState == null) {
            mRowPath = getIntent().getParcelableExtra(EXTRA_ROW_PATH);
            mAction = getIntent().getAction();
        }
        else {
            mRowPath = savedInstanceState.getParcelable(STATE_ROW_PATH);
            mAction = savedInstanceState.getString(STATE_ACTION);
        }

        mErrorView = (ErrorView)findViewById(R.id.status_panel);
        mErrorView.setOnDetailsClickListener(new ErrorView.OnDetailsClickListener() {
            @Override
            public void onDetailsClicked(AlertDialog dialog) {
                // make this activity the owner of the details dialog
                dialog.setOwnerActivity(RepeatSectionActivity.this);
            }
        });
        mErrorView.setDismissable(false);

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation and adding again would stack a second one; commitNow makes it findable
        // at once.
        if (savedInstanceState == null) {
            // create the row fragment
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_fragment, RowFragment.newInstance())
                    .commitNow();
        }

        // initLoader reuses an existing loader across configuration changes, so the form is not
        // loaded again on rotation.
        getSupportLoaderManager().initLoader(LOADER_FORM, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_ROW_PATH, mRowPath);
        outState.putString(STATE_ACTION, mAction);
    }

    @Override
    public String getDataRecordId() {
        Bundle args = getIntent().getExtras();
        return args.getString(EXTRA_DATARECORD_ID);
    }

    @Override
    public Loader<Form> onCreateLoader(int id, Bundle args) {
        Bundle extras = getIntent().getExtras();
        String dataRecordId = extras.getString(EXTRA_DATARECORD_ID);
        // mRowPath is already restored from intent or saved state by the time the loader is
        // created.
        return new DataRecordFormLoader(this, dataRecordId, mRowPath);
    }

    @Override
    public void onLoadFinished(Loader<Form> loader, final Form form) {

        super.onLoadFinished(loader, form);

        if (form == null) {
            final Exception exception = ((AbstractAsyncTaskLoader<Form>)loader).getException();

            // The error dialog is shown from a posted Runnable because committing a fragment
            // transaction directly inside onLoadFinished is not allowed.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(RepeatSectionActivity.this, exception);
                    dialog.show(getSupportFragmentManager(), "formLoadErrorDialog");
                }
            });

            return;
        }

        Log.d(RepeatSectionActivity.class.getSimpleName(), "Form loaded: " + form);

        // The snapshot version becomes the passed value plus one, e.g. 3 gives 4; a missing extra
        // defaults to 0, giving 1.
        int snapshotVersion = getIntent().getIntExtra(EXTRA_DR_SNAPSHOT_VERSION, 0);
        form.getDataRecordMetadata().setSnapshotVersion(snapshotVersion + 1);

        // The cast assumes the section found at mRowPath is a repeat section.
        mSectionWrapper = (RepeatSectionWrapper) form.findSectionWrapper(mRowPath);

        try {
            updateCurrentRow();
        }
        catch (final FormLoadException | QuestionNotFoundException e) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(RepeatSectionActivity.this, e);
                    DialogUtils.show(getSupportFragmentManager(), dialog, "repeatRowLoadErrorDialog");
                }
            });

            return;
        }

        // pass the form back to the row fragment
        RowFragment fragment = getFragment();
        // The fragment gets the form only after the current row has been set and the title
        // updated.
        fragment.onFormLoaded(form);
    }

    /**
     * Re-points the form at mRowPath and sets its edit flag, then titles the screen with a 1-based
     * position: row index 2 of 5 rows passes 3 and 5 to the string. It then invalidates the menu
     * so onPrepareOptionsMenu recomputes the buttons.
     */
    private void updateCurrentRow () throws QuestionNotFoundException, FormLoadException {
        if (mForm == null) {
            return;
        }

        // re-set the current row
        mForm.setCurrentRow(mRowPath).setCanEdit(canEdit());

        int index = mRowPath.getLastEntry().getRowIndex() + 1;
        int rows = mSectionWrapper.getRows().size();
        String repeatPosition = getString(R.string.repeat_position, index, rows);
        setTitle(repeatPosition);
        supportInvalidateOptionsMenu();
    }

    private boolean canEdit() {
        // A row is editable when the section allows editing or when it is a newly added row.
        return mSectionWrapper.canEdit() || ACTION_ADD.equals(mAction);
    }

    @Override
    public void onLoaderReset(Loader<Form> loader) {
        super.onLoaderReset(loader);
        // remove the title text
        setTitle(null);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.repeat_section, menu);

        int tint = ContextCompat.getColor(getSupportActionBar().getThemedContext(), R.color.toolbar_icon);

        ViewUtils.tintMenuIcon(menu.findItem(R.id.action_previous), tint);
        ViewUtils.tintMenuIcon(menu.findItem(R.id.action_next), tint);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem delete = menu.findItem(R.id.action_delete);
        MenuItem add = menu.findItem(R.id.action_add);

        // Until both the form and the section are known, add, delete and Up are hidden; previous
        // and next keep their inflated state.
        if (mForm == null || mSectionWrapper == null) {
            // hide options
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            add.setVisible(false);
            delete.setVisible(false);
            return true;
        }

        // Delete stays visible but is disabled, whereas add is hidden entirely; both are off when
        // the form is locked down.
        delete.setEnabled(!mForm.isLockedDown() && (mSectionWrapper.canDelete() || ACTION_ADD.equals(mAction)));
        add.setVisible(!mForm.isLockedDown() && mSectionWrapper.canAdd());

        getSupportActionBar().setDisplayHomeAsUpEnabled(canEdit());

        invalidateRowNavigation(menu);

        return true;
    }

    /**
     * The arrows appear only with more than one row. At index 0 of 3 rows, previous is disabled
     * and next enabled; with a single row both are hidden.
     */
    private void invalidateRowNavigation(Menu menu) {
        int index = mRowPath.getLastEntry().getRowIndex();
        int rows = mSectionWrapper.getRows().size();

        MenuItem previous = menu.findItem(R.id.action_previous);
        MenuItem next = menu.findItem(R.id.action_next);

        previous.setVisible(rows > 1);
        next.setVisible(rows > 1);

        ViewUtils.setMenuItemEnabled(previous, index > 0);
        ViewUtils.setMenuItemEnabled(next, index < rows - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // When validation fails, a ValidationDialog carries FINISH, and onIgnoreValidation
                // resumes it if the user proceeds anyway.
                if (validate(Command.FINISH)) {
                    onSave(Command.FINISH);
                }
                return true;

            case R.id.action_add:
                onRowNavigationClick(Command.NEW_ROW);
                return true;

            case R.id.action_delete:
                promptDelete();
                return true;

            case R.id.action_previous:
                onRowNavigationClick(Command.PREVIOUS_ROW);
                return true;

            case R.id.action_next:
                onRowNavigationClick(Command.NEXT_ROW);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the path to another row of the same section by keeping the parent path, page id and
     * section id and replacing only the row index. Callers derive the index from the current index
     * or the row count.
     */
    private void goToRow(int index) {

        FormPath.Builder builder;

        FormPath parent = mRowPath.getParent();
        // A top-level repeat section has no parent path, so the path starts from an empty builder.
        if (parent == null) {
            builder = new FormPath.Builder();
        }
        else {
            builder = parent.builder();
        }

        FormPath.Entry last = mRowPath.getLastEntry();
        mRowPath = builder
                .page(last.getPageId())
                .section(last.getSectionId())
                .row(index)
                .build();

        // If the row cannot be set, an error dialog appears and the existing fragment stays in
        // place.
        try {
            updateCurrentRow();
        }
        catch (final FormLoadException | QuestionNotFoundException e) {

            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, e);
            DialogUtils.show(getSupportFragmentManager(), dialog, "repeatRowLoadErrorDialog");

            return;
        }

        // replace the row fragment with a new one for the new row
        RowFragment fragment = RowFragment.newInstance();
        // Each row gets a new fragment instance; commitNow attaches it before it receives the form
        // below.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, fragment).commitNow();

        if (mForm != null) {
            fragment.onFormLoaded(mForm);
        }
    }

    private void promptSave() {
        RowExitWarningDialog dialog = RowExitWarningDialog.newInstance();
        dialog.show(
                getSupportFragmentManager(),
                RowExitWarningDialog.class.getSimpleName());
    }

    private void promptDelete() {
        RowDeleteWarningDialog dialog = RowDeleteWarningDialog.newInstance(R.string.repeat_row_delete_warning_message);
        dialog.show(
                getSupportFragmentManager(),
                RowDeleteWarningDialog.class.getSimpleName());
    }

    /**
     * Returns true when the form is valid. Otherwise it shows a ValidationDialog that holds the
     * command, so the user's choice can resume it later, and returns false.
     */
    private boolean validate(Command command) {

        if (mForm.validate()) {
            // validation is fine
            return true;
        }

        // validation error
        ValidationDialog validationDialog = ValidationDialog.newInstance(command);
        validationDialog.show(getSupportFragmentManager(), ValidationDialog.class.getSimpleName());

        return false;
    }

    @Override
    public void onIgnoreValidation(Command command) {
        // Ignoring validation still saves first when there are changes or the row is new;
        // otherwise the command runs straight away.
        if (hasUserChanges()) {
            onSave(command);
        }
        else {
            executeCommand(command);
        }
    }

    @Override
    public void onFixValidation() {
        // nothing to do
    }

    @Override
    public void onExitSaveRow() {
        // Saving from the exit warning follows the same validate-then-save path as the Up button.
        if (validate(Command.FINISH)) {
            onSave(Command.FINISH);
        }
    }

    @Override
    public void onExitDiscardRow() {
        // Discarding removes the open draft record and then finishes.
        deleteOpenDraft();
    }

    @Override
    public void onDeleteConfirmed() {
        onDelete();
    }

    /**
     * Same save-or-run choice as onIgnoreValidation, but only after validation passes.
     */
    private void onRowNavigationClick (Command command) {
        if (validate(command)) {
            if (hasUserChanges()) {
                onSave(command);
            }
            else {
                executeCommand(command);
            }
        }
    }

    @Override
    protected void registerFormListeners() {

        super.registerFormListeners();

        // The isListening checks keep the form listener from being set while already listening or
        // cleared while not listening.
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
    public void onFormLocked() {
    }

    public void saveForm(PageWrapper pageWrapper) {

        LogUtils.log(RepeatSectionActivity.class, Level.INFO, "Save form after repeat page selection");

        // The user-change flag is cleared only in the save callback; the geo stamps below are
        // updated as soon as saveForm returns, not from that callback.
        mAutoSaveManager.saveForm(true, this, new Runnable() {
            @Override
            public void run() {
                if (mForm != null) {
                    mForm.setHasUserChanges(false);
                }
            }
        });

        updateGeoStamps(pageWrapper.getGeoStampQuestions());
    }

    @Override
    public void onPageListChanged() {
        RowFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onPageListChanged();
        }
    }

    @Override
    public void onFormError(PresentableError error) {

        // A null error hides the status panel; any other error replaces its content and shows it.
        if (error == null) {
            mErrorView.hide();
        }
        else {
            mErrorView.setError(error);
            mErrorView.show();
        }
    }

    @Override
    public void onErrorChanged() {
    }

    @Override
    public void onFormValidationError(PageWrapper pageWrapper) {
        // navigate to the offending page
        RowFragment fragment = getFragment();
        // Switches the fragment to the page with the validation error.
        fragment.setCurrentPage(pageWrapper, true);
    }

    @Override
    public void onPreviousPage() {
        RowFragment fragment = getFragment();
        fragment.onPreviousPage();
    }

    @Override
    public void onNextPage() {
        RowFragment fragment = getFragment();
        fragment.onNextPage();
    }

    @Override
    public void onBackPressed() {
        // The save prompt appears only for an editable row with changes; otherwise the open draft
        // is deleted and the activity finishes.
        if (hasUserChanges() && canEdit()) {
            promptSave();
        }
        else {
            deleteOpenDraft();
        }
    }

    private boolean hasUserChanges() {
        // An ADD row always counts as changed, even with no edits, so a new row is either saved or
        // explicitly discarded.
        return mForm != null && (mForm.hasUserChanges() || ACTION_ADD.equals(mAction));
    }

    /**
     * Disables the form while the data record is replaced. The callback clears the change flag and
     * re-enables the form only when staying on screen, since FINISH closes the activity, and then
     * runs the command.
     */
    protected void onSave(final Command command) {

        if (mForm == null) {
            return;
        }

        LogUtils.log(RepeatSectionActivity.class, Level.INFO, "Save form after repeat row saving");

        mForm.setFormDisabled(true);

        mAutoSaveManager.replaceDataRecord(RepeatSectionActivity.this, new Runnable() {
            @Override
            public void run() {
                if (mForm != null) {
                    mForm.setHasUserChanges(false);
                    if (command != Command.FINISH) {
                        mForm.setFormDisabled(false);
                    }
                }
                executeCommand(command);
            }
        });
    }

    /**
     * Removes the current row from the form, saves the form, replaces the data record, then picks
     * where to go based on the new row count.
     */
    public void onDelete() {

        try {
            mForm.deleteRow(mRowPath);
        }
        catch (QuestionNotFoundException | FormLoadException e) {

            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, e);
            DialogUtils.show(getSupportFragmentManager(), dialog, RepeatSectionActivity.class.getName());

            return;
        }

        mAutoSaveManager.saveForm(true, this, new Runnable() {
            @Override
            public void run() {
                mAutoSaveManager.replaceDataRecord(RepeatSectionActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        // With no rows left the activity finishes. If the deleted row was last,
                        // its index now equals the size, so deleting index 2 of 3 leaves size 2
                        // and moves to row 1. Otherwise the same index is reloaded and shows the
                        // following row: deleting index 0 shows the former row 1.
                        if (mSectionWrapper.getRows().isEmpty()) {
                            executeCommand(Command.FINISH);
                        }
                        else if (mRowPath.getLastEntry().getRowIndex() == mSectionWrapper.getRows().size()) {
                            executeCommand(Command.PREVIOUS_ROW);
                        }
                        else {
                            executeCommand(Command.UPDATE_ROW);
                        }
                    }
                });
            }
        });
    }

    private void deleteOpenDraft() {

        if (mForm == null) {
            return;
        }

        mForm.setFormDisabled(true);
        // The form stays disabled until the open record is deleted and the activity finishes.
        mAutoSaveManager.deleteOpenDataRecord(mForm.getDataRecordMetadata(), new Runnable() {
            @Override
            public void run() {
                executeCommand(Command.FINISH);
            }
        });
    }

    /**
     * FINISH returns the current row path as the result. The other commands set mAction and move.
     * NEW_ROW targets one past the last index, e.g. index 4 when there are 4 rows.
     */
    private void executeCommand(Command command) {

        switch (command) {

            case FINISH:
                Intent data = new Intent();
                data.putExtra(EXTRA_ROW_PATH, mRowPath);
                setResult(RESULT_OK, data);
                finish();
                break;

            case NEW_ROW:
                mAction = ACTION_ADD;
                goToRow(mSectionWrapper.getRows().size());
                break;

            case NEXT_ROW:
                mAction = ACTION_EDIT;
                goToRow(mRowPath.getLastEntry().getRowIndex() + 1);
                break;

            case PREVIOUS_ROW:
                mAction = ACTION_EDIT;
                goToRow(mRowPath.getLastEntry().getRowIndex() - 1);
                break;

            case UPDATE_ROW:
                mAction = ACTION_EDIT;
                goToRow(mRowPath.getLastEntry().getRowIndex());
                break;
        }
    }

    @Override
    public void onErrorDialogClosed() {
        // Closing either a load error or a row error dialog finishes the activity.
        finish();
    }

    private RowFragment getFragment() {
        // Finds whichever RowFragment currently sits in the container, since goToRow replaces it
        // on every row change.
        return (RowFragment) getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }
}
