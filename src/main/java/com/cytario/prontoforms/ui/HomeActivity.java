/*
 * Runs the home screen: a branding header, a grid of navigation tiles built from the user's
 * settings, and the handling of inter-app URIs. onCreate reads branding, builds the tiles and
 * creates a request adapter and a reconcile receiver; onResume registers them only for an
 * authenticated user, and onPause unregisters them. For a URI whose last segment is list, open or
 * send, a LostFormLoader checks for an open form, and onLoadFinished either forwards the URI to
 * MainActivity or asks the user about the open form. For "launch", it only reconciles when needed.
 * The mInterAppExecuted flag is kept in the saved state so that a URI is acted on once per task,
 * not again after recreation.
 */
package com.cytario.prontoforms.ui;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ItemsCountStore;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.AlphaFeaturesHelper;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.ErrorPresenter;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.NotAuthorizedDialog;
import com.cytario.prontoforms.PortalReminderDialog;
import com.cytario.prontoforms.PortalReminderPromptDialog;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ReconcileVerifiedDialog;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.content.LostFormLoader;
import com.cytario.prontoforms.dao.Branding;
import com.cytario.prontoforms.data.BrandingOpenHelper;
import com.cytario.prontoforms.ui.interapp.InterAppActivity;
import com.cytario.prontoforms.ui.interapp.XCallbackUrl;
import com.cytario.prontoforms.ui.preferences.ProntoFormsPreferenceActivity;
import com.cytario.prontoforms.ui.preferences.ProntoFormsPreferenceFragment;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.EmailUtils;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.Objects;

import net.hockeyapp.android.CrashManager;

import org.slf4j.event.Level;

/**
 * Shows home navigation.
 * <p/>Supported inter-app actions depending on Intent data: list, open, send and launch.
 */
public class HomeActivity extends ScreenLockProtectedActivity
    implements LoaderManager.LoaderCallbacks<DataRecordMetadata>,
        View.OnClickListener,
        ItemsCountStore.ItemCountChangeListener,
        AlphaFeaturesHelper.OnAlphaFeaturesChangeListener,
        PortalReminderDialog.onPortalReminderListener,
        ReconcileVerifiedDialog.ReconcileListener {
  /**
   * Request codes that tell onActivityResult which started activity is returning a result.
   */
  private static final int REQUEST_CODE_INTER_APP = 0;
  private static final int REQUEST_CODE_PREFERENCES = 1;
  private static final int REQUEST_CODE_MAIN = 2;

  /**
   * Bundle key under which mInterAppExecuted survives recreation.
   */
  private static final String STATE_INTER_APP_EXECUTED = "state_inter_app_executed";
  /**
   * Tags used by DialogUtils to find the reminder dialog and swap it for the prompt dialog.
   */
  private static final String PORTAL_REMINDER_DIALOG_TAG = "PORTAL_REMINDER_DIALOG_TAG";
  private static final String PORTAL_REMINDER_PROMPT_DIALOG_TAG =
      "PORTAL_REMINDER_PROMPT_DIALOG_TAG";

  /**
   * Registered for the three progress/result actions in onResume, and only when authenticated;
   * unregistered in onPause.
   */
  private BroadcastReceiver mReconcileReceiver;
  private RequestAdapter mRequestAdapter;
  private AlphaFeaturesHelper mAlphaFeaturesHelper;
  private ItemsCountStore mItemsCountStore;
  /**
   * Becomes true once the inter-app URI has been handled or declined; onCreate and onLoadFinished
   * both check it so the action does not run twice.
   */
  private boolean mInterAppExecuted;

  /* For detecting Branding changes */
  private long mBrandingLastUpdateDate;
  /**
   * Set when onStart schedules a recreate, so onPostResume leaves pending results to the new
   * instance.
   */
  private boolean mRecreating;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_home);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    // Both helpers must exist before updateNavigationItems runs, because it calls
    // mAlphaFeaturesHelper.isEnabled.
    mItemsCountStore = new ItemsCountStore(this);
    mAlphaFeaturesHelper = new AlphaFeaturesHelper(this);
    // Also records mBrandingLastUpdateDate, which onStart compares against to detect a newer
    // branding.
    updateBrandingInfo();
    updateNavigationItems();

    // On success, Email and SendLogs results open an email app, or show a toast when no content
    // came back, and then resume any interrupted reconcile. An UnauthorizedAccess failure shows
    // the not-authorized dialog. After every completion, success or failure, an unauthenticated
    // user is sent back to LaunchActivity.
    mRequestAdapter = new RequestAdapter(this) {
      @Override
      public void onRequestComplete(final Request request) {
        super.onRequestComplete(request);
        if (request.isSuccessful()) {
          if (request instanceof Request.Email) {
            // A null additional info means no email content was produced, so only a failure toast
            // is shown.
            if (request.getAdditionalInfo() == null) {
              Toast.makeText(HomeActivity.this,
                  R.string.MainActivityDataRecordEmailFailed,
                  Toast.LENGTH_LONG).show();
            } else {
              EmailUtils.startEmailDataRecordActivity(HomeActivity.this,
                  request.getDataRecordMetadata().isDraft(), request.getAdditionalInfo());
            }
            // Recover reconcile if interrupted during send&reconcile operation
            if (((Request.Email) request).isReconcileRequired()) {
              reconcile(request.isUserInitiated());
            }
          } else if (request instanceof Request.SendLogs) {
            if (request.getAdditionalInfo() != null) {
              final Intent emailIntent = LogUtils.makeEmailIntent(HomeActivity.this,
                  request.getAdditionalInfo());
              // The chooser is started only if some activity can handle the email intent;
              // otherwise nothing is shown.
              if (FeatureUtils.checkIntentSupported(HomeActivity.this, emailIntent)) {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.MainActivityDataRecordEmailTitle)));
              }
            } else {
              Toast.makeText(HomeActivity.this,
                  R.string.MainActivityLogsEmailFailed,
                  Toast.LENGTH_LONG).show();
            }
            // Recover reconcile if interrupted during send&reconcile operation
            if (((Request.SendLogs) request).isReconcileRequired()) {
              reconcile(request.isUserInitiated());
            }
          }
          // Re-reads the navigation items from UserSettings so the tiles match any change the
          // request brought.
          updateNavigationItems();
        } else if (ErrorPresenter.isServerError(request.getException(), "UnauthorizedAccess")) {
          // Device not authorized
          DialogUtils.show(getSupportFragmentManager(),
              NotAuthorizedDialog.newInstance(),
              "not_authorized");
        }

        // Runs after both the success and the error branches, so a request that signed the user
        // out always leaves this screen.
        if (!UserSettings.getInstance().isAuthenticated()) {
          final Intent intent = LaunchActivity.newClearTaskIntent(HomeActivity.this);
          startActivity(intent);
        }
      }
    };

    // After a successful Reconcile, an expired password goes to ChangePasswordActivity and a new
    // branding recreates the activity; both return early, because recreation rebuilds everything
    // anyway. Any other successful request just refreshes the tiles.
    mReconcileReceiver = new ReconcileRequestReceiver(this, mRequestAdapter) {
      @Override
      public void onRequestSuccessful(final ReconcileRequest request) {
        if (request instanceof ReconcileRequest.Reconcile) {
          final boolean isPasswordExpired = request.isPasswordExpired();
          if (isPasswordExpired) {
            startActivity(ChangePasswordActivity.makeExpiredIntent(HomeActivity.this));
            return;
          }
          // Remove menu items leftover from previous Branding
          if (BrandingOpenHelper.getInstance(HomeActivity.this).isNewBranding()) {
            recreate();
            return;
          }
        }
        updateNavigationItems();
      }

      @Override
      public void showPortalReminderDialog() {
        DialogUtils.showAllowingStateLoss(getSupportFragmentManager(),
            PortalReminderDialog.newInstance(), PORTAL_REMINDER_DIALOG_TAG);
      }
    };

    // Every tile shares onClick, which maps the view id to a MainActivity section.
    findViewById(R.id.navigation_forms).setOnClickListener(this);
    findViewById(R.id.navigation_inbox).setOnClickListener(this);
    findViewById(R.id.navigation_drafts).setOnClickListener(this);
    findViewById(R.id.navigation_sent).setOnClickListener(this);
    findViewById(R.id.navigation_data_source).setOnClickListener(this);

    final Intent intent = getIntent();
    final Uri uri = intent.getData();

    // Restored from the saved state, so a rotation or recreation does not repeat an inter-app
    // action that already ran.
    mInterAppExecuted = savedInstanceState != null &&
        savedInstanceState.getBoolean(STATE_INTER_APP_EXECUTED, false);

    // The last path segment selects the action; for example, a URI ending in /open gives "open".
    if (!mInterAppExecuted && uri != null) {
      final String action = uri.getLastPathSegment();
      if (Objects.equals(action, "list") ||
          Objects.equals(action, "open") ||
          Objects.equals(action, "send")) {
        // Loader id 0 with this as the callbacks runs LostFormLoader. The return skips the
        // FormRecoveryCallback loader below, which would use the same id 0.
        getSupportLoaderManager().initLoader(0, null, this);
        return;
      } else if (Objects.equals(action, "launch")) {
        // "launch" reconciles only when XCallbackUrl says the URI asks for it. It then counts as
        // executed and falls through to normal form recovery.
        if (XCallbackUrl.needReconcile(uri)) {
          reconcile(true);
        }
        mInterAppExecuted = true;
      }
    }

    // Without a pending inter-app action, id 0 goes to FormRecoveryCallback instead, so only one
    // loader is ever registered under that id.
    getSupportLoaderManager().initLoader(0, null, new FormRecoveryCallback(this));
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(STATE_INTER_APP_EXECUTED, mInterAppExecuted);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // If Branding changed (or initially set!) while we were in the background - restart activity
    final Branding branding = BrandingOpenHelper.getInstance(this).getBranding();
    // A null branding never triggers a restart. If there was no branding at creation, the stored
    // date is still 0, so a branding saved later with a positive date makes this true. For
    // example, a stored date of 0 and a branding date of 1000 cause a recreate.
    if (branding != null && branding.getLastUpdateDate() > mBrandingLastUpdateDate) {
      mRecreating = true;
      // The recreate is posted to the main looper, so it runs after onStart has returned rather
      // than inside it.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          recreate();
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    mItemsCountStore.registerItemCountChangeListener(this);
    mAlphaFeaturesHelper.startListening(this);
    // Listeners and crash reporting are set up only for an authenticated user; anyone else is sent
    // to LaunchActivity with the task cleared.
    if (UserSettings.getInstance().isAuthenticated()) {
      ApplicationManager.getInstance().registerRequestListener(mRequestAdapter);
      IntentFilter filter = new IntentFilter();
      filter.addAction("prontoforms.intent.action.UPDATE_PROGRESS");
      filter.addAction("prontoforms.intent.action.REQUEST_COMPLETED");
      filter.addAction("prontoforms.intent.action.REQUEST_ERROR");
      LocalBroadcastManager.getInstance(this).registerReceiver(mReconcileReceiver, filter);
      CrashManager.register(this, getString(R.string.crash_report_key),
          ApplicationManager.getInstance());
    } else {
      final Intent intent = LaunchActivity.newClearTaskIntent(this);
      startActivity(intent);
    }
  }

  @Override
  public void onPostResume() {
    super.onPostResume();

    // While a recreate is pending, this instance is about to go away, so the pending-result checks
    // are left to the new one.
    if (!mRecreating) {
      ApplicationManager.getInstance().checkPendingResults();
      ApplicationManager.getInstance().checkPendingError();
    }
  }

  @Override
  protected void onPause() {
    mItemsCountStore.unregisterItemCountChangeListener(this);
    mAlphaFeaturesHelper.stopListening(this);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReconcileReceiver);
    ApplicationManager.getInstance().unregisterRequestListener(mRequestAdapter);
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    // On regaining focus, progress is pushed again and the menu is rebuilt through
    // onCreateOptionsMenu.
    if (hasFocus) {
      ApplicationManager.getInstance().updateProgress();
      supportInvalidateOptionsMenu();
    }
  }

  @Override
  public void onStartReconcile(final boolean userInitiated) {
    final ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile();
    request.setUserConfirmed(true);
    request.setUserInitiated(userInitiated);
    ApplicationManager.getInstance().processRequest(request);
  }

  @Override
  public void onPortalReminderDismissed() {
    // The reminder is replaced by the prompt dialog only once the first upload has been confirmed;
    // otherwise dismissing it just closes it.
    if (UserSettings.getInstance().isFirstUploadConfirmed()) {
      DialogUtils.replace(getSupportFragmentManager(),
          PortalReminderPromptDialog.newInstance(), PORTAL_REMINDER_DIALOG_TAG,
          PORTAL_REMINDER_PROMPT_DIALOG_TAG);
    }
  }

  /**
   * A logo takes priority over the company name, and exactly one of the two views is shown. A null
   * branding leaves both views and mBrandingLastUpdateDate unchanged.
   */
  public void updateBrandingInfo() {
    final Branding branding = BrandingOpenHelper.getInstance(this).getBranding();
    final ImageView logo = (ImageView) findViewById(R.id.team_logo);
    final TextView name = (TextView) findViewById(R.id.team_name);
    if (branding != null) {
      mBrandingLastUpdateDate = branding.getLastUpdateDate();
      if (branding.getLogo() != null) {
        logo.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
        logo.setImageDrawable(new BitmapDrawable(getResources(), branding.getLogo()));
        name.setText(null);
      } else {
        logo.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        logo.setImageDrawable(null);
        name.setText(branding.getCompanyName());
      }
    }
  }

  /**
   * Hides all tiles, sizes them, then shows and re-inserts each listed tile in settings order.
   * Outbox is skipped when Sent is listed, because both use the same tile. For example, [Inbox,
   * Forms, Sent, Outbox] puts Inbox at 0, Forms at 1 and the Sent tile, labelled Sent, at 2. The
   * data-source tile goes last when its alpha feature is on.
   */
  private void updateNavigationItems() {
    final String[] navigationItems = UserSettings.getInstance().getNavigationItems();
    final boolean canSendForms = LangUtils.hasItem(navigationItems, "Sent");
    final ViewGroup grid = (ViewGroup) findViewById(R.id.container_navigation);

    final View forms = findViewById(R.id.navigation_forms);
    final View inbox = findViewById(R.id.navigation_inbox);
    final View drafts = findViewById(R.id.navigation_drafts);
    final View sentOrOutbox = findViewById(R.id.navigation_sent);
    final View dataSource = findViewById(R.id.navigation_data_source);

    forms.setVisibility(View.GONE);
    inbox.setVisibility(View.GONE);
    drafts.setVisibility(View.GONE);
    sentOrOutbox.setVisibility(View.GONE);
    dataSource.setVisibility(View.GONE);

    // Set Height
    final int height = calculateNavigationItemHeight();
    ViewUtils.setHeight(forms, height);
    ViewUtils.setHeight(inbox, height);
    ViewUtils.setHeight(drafts, height);
    ViewUtils.setHeight(sentOrOutbox, height);
    ViewUtils.setHeight(dataSource, height);

    int index = 0;
    for (final String navigationItem : navigationItems) {
      if (canSendForms && "Outbox".equals(navigationItem)) {
        continue;
      }
      if ("Forms".equals(navigationItem)) {
        forms.setVisibility(View.VISIBLE);
        // Removing and re-adding at index moves the view into position; index counts only the
        // tiles shown so far.
        grid.removeView(forms);
        grid.addView(forms, index++);
      }
      if ("Inbox".equals(navigationItem)) {
        inbox.setVisibility(View.VISIBLE);
        grid.removeView(inbox);
        grid.addView(inbox, index++);
      }
      if ("Drafts".equals(navigationItem)) {
        drafts.setVisibility(View.VISIBLE);
        grid.removeView(drafts);
        grid.addView(drafts, index++);
      }
      if ("Sent".equals(navigationItem)) {
        sentOrOutbox.setVisibility(View.VISIBLE);
        grid.removeView(sentOrOutbox);
        grid.addView(sentOrOutbox, index++);
        ((TextView) findViewById(R.id.navigation_sent_label)).setText(R.string.sent);
      }
      // Reached only when Sent is not listed, so the shared tile is relabelled Outbox.
      if ("Outbox".equals(navigationItem)) {
        sentOrOutbox.setVisibility(View.VISIBLE);
        grid.removeView(sentOrOutbox);
        grid.addView(sentOrOutbox, index++);
        ((TextView) findViewById(R.id.navigation_sent_label)).setText(R.string.outbox);
      }
    }

    if (mAlphaFeaturesHelper.isEnabled("Device_DataSourceViewer")) {
      dataSource.setVisibility(View.VISIBLE);
      grid.removeView(dataSource);
      // Index is not incremented because the data-source tile is always last.
      grid.addView(dataSource, index);
    }
  }

  /**
   * Usable height is the display height minus the app bar and the status bar. Portrait halves it,
   * then subtracts one vertical padding and two margins; landscape subtracts two paddings and two
   * margins. For example, 1920 − 168 − 72 = 1680, and in portrait with padding 24 and margin 8
   * that gives 840 − 24 − 16 = 800.
   */
  private int calculateNavigationItemHeight() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    final int paddingVertical = getResources().
        getDimensionPixelSize(R.dimen.home_items_container_padding_vertical);
    final int margin = getResources().getDimensionPixelSize(R.dimen.home_item_margin);
    int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height);
    int height = metrics.heightPixels - toolbarHeight - getStatusBarHeight();

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      int itemHeight = height / 2 - paddingVertical - (margin * 2);
      return itemHeight;

    } else {
      int itemHeight = height - (paddingVertical * 2) - (margin * 2);
      return itemHeight;
    }
  }

  public int getStatusBarHeight() {
    // Looks up the platform dimension by name and falls back to 0 when the resource id is not
    // found.
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelOffset(resourceId);
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.home, menu);

    // Tint icons to device's default text color
    final TypedValue value = new TypedValue();
    // Resolves the theme's primary text color from the action bar's themed context.
    getSupportActionBar().getThemedContext().getTheme().
        resolveAttribute(android.R.attr.textColorPrimary, value, true);
    final int primaryTextColor = value.data;
    final View header = findViewById(R.id.header);
    // The header background must be a ColorDrawable, or this cast throws. If the header's color
    // equals the primary text color, icons in that color would not stand out, so the accent color
    // is used instead.
    final boolean useAccentColor =
        ((ColorDrawable) header.getBackground()).getColor() == primaryTextColor;
    // Below Lollipop the icons are always tinted, to the primary text color unless the accent case
    // applies.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || useAccentColor) {
      final int tintColor =
          useAccentColor ? ResourcesCompat.getColor(getResources(), R.color.accent, getTheme()) : primaryTextColor;
      final MenuItem item1 = menu.findItem(R.id.action_reconcile);
      ViewUtils.tintMenuIcon(item1, tintColor);
      final MenuItem item2 = menu.findItem(R.id.action_settings);
      ViewUtils.tintMenuIcon(item2, tintColor);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Reconcile from the menu counts as user-initiated. Settings is started for a result that
    // onActivityResult acts on.
    switch (item.getItemId()) {
      case R.id.action_reconcile:
        reconcile(true);
        return true;
      case R.id.action_settings:
        Intent intent = new Intent(this, ProntoFormsPreferenceActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PREFERENCES);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(final View v) {
    int id = v.getId();
    switch (id) {
      case R.id.navigation_sent:
        // Without the Sent item this tile opens the outbox
        if (!LangUtils.hasItem(UserSettings.getInstance().getNavigationItems(), "Sent")) {
          id = R.id.navigation_outbox;
        }
        // fall through
      case R.id.navigation_data_source:
      case R.id.navigation_drafts:
      case R.id.navigation_forms:
      case R.id.navigation_inbox:
        // Passes the tile id, or the outbox id swapped in above, so MainActivity opens the
        // matching section.
        startActivityForResult(MainActivity.makeIntent(this, id), REQUEST_CODE_MAIN);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_INTER_APP:
        // An OK result from the inter-app MainActivity must carry data, because its URI is read
        // here. This activity ends, the task restarts from LaunchActivity, and then the result URI
        // is launched.
        if (resultCode == RESULT_OK) {
          finish();
          startActivity(LaunchActivity.newClearTaskIntent(this));
          Intents.launchUri(this, data.getData());
        }
        // The inter-app and preference results return here and never reach super.onActivityResult.
        return;
      case REQUEST_CODE_PREFERENCES:
        // RESULT_EXIT is passed on to this activity's caller and ends it. The reset results
        // re-download forms or reset all. Preference results never reach super.
        switch (resultCode) {
          case RESULT_EXIT:
            setResult(RESULT_EXIT);
            finish();
            return;
          case ProntoFormsPreferenceFragment.RESULT_RESET_FORMS_REQUIRED:
            final ReconcileRequest.RedownloadForms request = new ReconcileRequest.RedownloadForms();
            ApplicationManager.getInstance().processRequest(request);
            return;
          case ProntoFormsPreferenceFragment.RESULT_RESET_ALL_REQUIRED:
            final Request.Reset requestReset = new Request.Reset();
            ApplicationManager.getInstance().processRequest(requestReset);
            return;
        }
        return;
      case REQUEST_CODE_MAIN:
        // RESULT_EXIT from MainActivity is passed on the same way as from preferences.
        if (resultCode == RESULT_EXIT) {
          setResult(RESULT_EXIT);
          finish();
        }
        break;
    }
    // Only REQUEST_CODE_MAIN and unknown request codes reach this call.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Wraps a single data record in an Email request and hands it to ApplicationManager; its result
   * arrives in mRequestAdapter.
   */
  public void startEmailRequest(final DataRecordMetadata dataRecordMetadata,
                                final boolean userInitiated) {
    final Request.Email request = new Request.Email(true);
    request.addDataRecordMetadata(dataRecordMetadata);
    request.setUserInitiated(userInitiated);
    ApplicationManager.getInstance().processRequest(request);
  }

  /**
   * Unlike onStartReconcile, this does not mark the request as user-confirmed.
   */
  private void reconcile(final boolean userInitiated) {
    final ReconcileRequest.Reconcile request = new ReconcileRequest.Reconcile();
    request.setUserInitiated(userInitiated);
    ApplicationManager.getInstance().processRequest(request);
  }

  @Override
  public void onItemCountChanged(final ItemsCountStore.ItemType type, final int count) {
    final TextView counter;
    switch (type) {
      case INBOX:
        counter = (TextView) findViewById(R.id.count_inbox);
        break;
      case DRAFT:
        counter = (TextView) findViewById(R.id.count_drafts);
        break;
      case OUTBOX:
        counter = (TextView) findViewById(R.id.count_sent);
        break;
      default:
        throw new IllegalArgumentException("Wrong type: " + type);
    }
    counter.setText(count > 0 ? String.valueOf(count) : "");
  }

  @Override
  public Loader<DataRecordMetadata> onCreateLoader(final int id, final Bundle args) {
    // The loader id and args are ignored; the loader reports the open form, and null means there
    // is none.
    return new LostFormLoader(this);
  }

  @Override
  public void onLoadFinished(final Loader<DataRecordMetadata> loader,
                             final DataRecordMetadata data) {
    if (mInterAppExecuted) { // protection against invoking from onRestoreInstanceState
      return;
    }

    // With no open form, the URI goes straight to MainActivity.
    if (data == null) { // no open form - redirect to MainActivity
      startMainActivity();
    } else { // show warning dialog
      final Uri uri = getIntent().getData();
      // The message says whether cancelling will return to the calling app, based on whether the
      // URI has an x-cancel callback.
      final int msgId = XCallbackUrl.hasCallback(uri, "x-cancel") ?
          R.string.InterAppOpenFormMessageWithCallback :
          R.string.InterAppOpenFormMessageNoCallback;
      new AlertDialog.Builder(this)
          .setTitle(R.string.WarningDialogTitle)
          .setMessage(msgId)
          .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              // Yes discards the open form, stops the loader so its result is not delivered again,
              // then forwards the URI.
              final Request.Discard request = new Request.Discard(data);
              ApplicationManager.getInstance().processRequest(request);

              getSupportLoaderManager().destroyLoader(0);

              startMainActivity();
            }
          })
          .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              // Declining also counts as executed, so a later loader delivery or recreation does
              // not ask again.
              mInterAppExecuted = true;

              // With an x-cancel callback, control returns to the caller (but only if a callback
              // URI can be built) and this activity ends. Without one, the open form is reopened
              // instead.
              if (XCallbackUrl.hasCallback(uri, "x-cancel")) {
                final Uri cancelCallbackUri = XCallbackUrl.getCancelCallbackUri(uri);
                if (cancelCallbackUri != null) {
                  startActivity(LaunchActivity.newClearTaskIntent(HomeActivity.this));
                  Intents.launchUri(HomeActivity.this, cancelCallbackUri);
                }
                finish();
              } else {
                LogUtils.log(HomeActivity.class, Level.INFO, "Recovering open form (inter-app)");
                startActivity(FormActivity.makeDataRecordIntent(HomeActivity.this,
                    data.getId()));
              }

              getSupportLoaderManager().destroyLoader(0);
            }
          })
          .setCancelable(false)
          .show();
    }
  }

  @Override
  public void onLoaderReset(final Loader<DataRecordMetadata> loader) {
  }

  @Override
  public void onBackPressed() {
    // On Lollipop and later, an inter-app launch ends its whole task so it leaves the Recent apps
    // list. Otherwise back behaves normally.
    if (InterAppActivity.isFromInterApp(getIntent()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask(); // hide this activity from Recent apps list
    } else {
      super.onBackPressed();
    }
  }

  private void startMainActivity() {
    // Marked executed even when there is no URI, so no later load retries the action.
    mInterAppExecuted = true;

    final Uri data = getIntent().getData();
    if (data == null) {
      return;
    }
    final Intent intent = new Intent(this, MainActivity.class);
    intent.setData(data);
    // Uses REQUEST_CODE_INTER_APP, so an OK result from MainActivity launches the callback URI in
    // onActivityResult.
    startActivityForResult(intent, REQUEST_CODE_INTER_APP);
  }

  @Override
  public void onAlphaFeaturesChanged(String feature) {
    // Only the data-source viewer feature affects the tiles, so other feature changes are ignored.
    if (feature.equals("Device_DataSourceViewer")) {
      updateNavigationItems();
    }
  }
}
