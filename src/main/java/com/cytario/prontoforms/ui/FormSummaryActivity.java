/*
 * Shows a read-only summary of a stored form record in a WebView and lets the user print it. A
 * loader fetches the form definition, data record, files and form state for the record id passed
 * through newInstance. On success the WebView loads a bundled HTML page, and once that page
 * finishes, the data is handed to its displaySummary script, whose callback unlocks the print
 * action. When the intent marks the form as held in memory, the window is secured, and the form
 * timeout is stopped on resume and restarted on pause. A print job still in its created state is
 * started again after the activity is recreated.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytario.prontoforms.ErrorDialogFragment;
import com.cytario.prontoforms.FormTimeoutHelper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.content.FormSummaryAsyncTaskLoader;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.ViewUtils;

public class FormSummaryActivity extends PasscodeProtectedActivity implements ErrorDialogFragment.OnCloseListener
{
  /**
   * Extra keys that newInstance writes and onCreateLoader reads back, because initLoader is given
   * the whole intent extras bundle.
   */
  private static final String EXTRA_DATA_RECORD_ID = "prontoforms.intent.extra.DATA_RECORD_ID";
  private static final String EXTRA_IS_OUTBOX_ITEM = "prontoforms.intent.extra.IS_OUTBOX_ITEM";
  /**
   * Saved-state key recording whether the last print job had not yet been queued when state was
   * saved.
   */
  private static final String STATE_PRINTING = "prontoforms.printing";

  /**
   * ID under which the summary loader is registered with the support loader manager.
   */
  public static final int LOADER_FORM_SUMMARY = LangUtils.getUniqueNumber();

  private WebView mWebView;
  /**
   * Set only after displaySummary has run in the page; it gates the print item in
   * onPrepareOptionsMenu.
   */
  private boolean mSummaryGenerated;
  /**
   * Assigned in onLoadFinished before loadUrl, so onPageFinished can read it.
   */
  private FormSummaryAsyncTaskLoader.Data mFormSummaryData;

  /**
   * Last job started by createWebPrintJob; its state decides what onSaveInstanceState records.
   */
  private PrintJob mPrintJob;

  public static Intent newInstance(Context context, String dataRecordId, boolean isOutboxItem)
  {
    Intent intent = new Intent(context, FormSummaryActivity.class);
    intent.putExtra(EXTRA_DATA_RECORD_ID, dataRecordId);
    intent.putExtra(EXTRA_IS_OUTBOX_ITEM, isOutboxItem);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Forms held in memory get FLAG_SECURE so the window contents cannot be captured in
    // screenshots or shown on non-secure displays.
    if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false))
    {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    setContentView(R.layout.activity_form_summary);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    mWebView = (WebView) findViewById(R.id.webview);
    // JavaScript must be on for evaluateJavascript to run displaySummary in the bundled page.
    mWebView.getSettings().setJavaScriptEnabled(true);
    // Overview mode together with a wide viewport lays the page out zoomed out to fit the screen
    // width.
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.getSettings().setSupportZoom(true);
    // Pinch zoom stays available through the built-in controls while the on-screen zoom buttons
    // are hidden.
    mWebView.getSettings().setDisplayZoomControls(false);
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(final WebView view, String url)
      {
        super.onPageFinished(view, url);

        // load form and record data into summary page
        String formDefinitionString = mFormSummaryData.formDefinition;
        String dataRecordString = mFormSummaryData.dataRecord;
        String filesString = mFormSummaryData.files;
        String formState = mFormSummaryData.formState;
        // Each JSON string is escaped and placed in a JS string literal passed to JSON.parse, so
        // the page receives parsed objects. For example, a record {"a":1} becomes
        // JSON.parse("{\"a\":1}"). formState is inserted as a quoted string as is.
        String jsonArgs = "{" +
            "formDefinition : JSON.parse(\"" + jsEscape(formDefinitionString) + "\")," +
            "dataRecord : JSON.parse(\"" + jsEscape(dataRecordString) + "\")," +
            "files : JSON.parse(\"" + jsEscape(filesString) + "\")," +
            "formState : \"" + formState + "\"}";
        String jsString = "displaySummary(" + jsonArgs + ")";

        // The returned value is ignored; once the script has run, the flag is set and
        // invalidateOptionsMenu re-runs onPrepareOptionsMenu so the print item can appear.
        view.evaluateJavascript(jsString, new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String s)
          {
            mSummaryGenerated = true;
            invalidateOptionsMenu();
          }
        });
      }

      // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
      // not doubled again. For example, a"b\c becomes a\"b\\c; in the reverse order it would
      // become a\\"b\\c and end the literal early.
      private String jsEscape(String s)
      {
        String result = s.replaceAll("\\\\", "\\\\\\\\");
        result = result.replaceAll("\"", "\\\\\"");
        return result;
      }
    });
    // Hidden until data arrives; crossFade later reveals it in place of the progress view.
    mWebView.setVisibility(View.GONE);

    // When copying is restricted, long presses are consumed and disabled so WebView text selection
    // cannot start.
    boolean canCopy = RestrictionSettings.getInstance(this).canCopy();
    if (!canCopy)
    {
      mWebView.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View view)
        {
          return true;
        }
      });
      mWebView.setLongClickable(false);
      mWebView.setHapticFeedbackEnabled(false);
    }

    // load form summary data
    getSupportLoaderManager().initLoader(LOADER_FORM_SUMMARY, getIntent().getExtras(),
        new LoaderManager.LoaderCallbacks<FormSummaryAsyncTaskLoader.Data>() {
          @Override
          public Loader<FormSummaryAsyncTaskLoader.Data> onCreateLoader(int id, Bundle args)
          {
            // Reads the extras bundle passed to initLoader; a missing outbox flag reads as false.
            String recId = args.getString(EXTRA_DATA_RECORD_ID);
            boolean isOutboxItem = args.getBoolean(EXTRA_IS_OUTBOX_ITEM);
            return new FormSummaryAsyncTaskLoader(FormSummaryActivity.this, recId, isOutboxItem);
          }

          @Override
          public void onLoadFinished(Loader<FormSummaryAsyncTaskLoader.Data> loader, FormSummaryAsyncTaskLoader.Data data)
          {
            // A null result means the loader failed, so its stored exception is shown in an error
            // dialog. Closing that dialog finishes the activity through onErrorDialogClosed.
            if (data == null)
            {
              final Exception e = ((AbstractAsyncTaskLoader)loader).getException();
              // The dialog is shown from a posted Runnable because fragment transactions are not
              // allowed inside onLoadFinished.
              new Handler().post(new Runnable()
              {
                @Override
                public void run() {
                  ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(FormSummaryActivity.this, e);
                  dialog.show(getSupportFragmentManager(), "formLoadErrorDialog");
                }
              });
            }
            else
            {
              // Must be stored before loadUrl, because onPageFinished dereferences it.
              mFormSummaryData = data;
              // show web view and load summary
              ViewUtils.crossFade(mWebView, findViewById(R.id.progress));
              mWebView.loadUrl("file:///android_asset/form_summary/summary.html");
            }
          }

          @Override
          public void onLoaderReset(Loader<FormSummaryAsyncTaskLoader.Data> loader)
          {
          }
        }
    );
  }

  @Override
  protected void onResume()
  {
    // For in-memory forms the timeout is paused while this screen is in front.
    if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false))
    {
      FormTimeoutHelper.getInstance().stop();
    }

    super.onResume();
  }

  @Override
  protected void onPause()
  {
    if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false))
    {
      // The timeout is restarted when the screen leaves the foreground; it defaults to 0 when the
      // timeout extra is absent.
      FormTimeoutHelper.getInstance().start(this, getIntent().getIntExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", 0));
    }

    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only a job still in STATE_CREATED, meaning it was created but not yet queued, is flagged;
    // jobs that are queued, finished or absent save false.
    outState.putBoolean(STATE_PRINTING, mPrintJob != null && mPrintJob.getInfo().getState() == PrintJobInfo.STATE_CREATED);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState.getBoolean(STATE_PRINTING))
    {
      // mWebView already exists here because onCreate runs before state is restored, so a new
      // print job is started on the new WebView.
      createWebPrintJob(mWebView);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.form_summary, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    boolean canCopyEnabled = RestrictionSettings.getInstance(this).canCopy();

    // Print shows only when copying is allowed and the page script has run; both conditions are
    // re-checked each time the menu is prepared.
    boolean printEnabled = canCopyEnabled && mSummaryGenerated;
    menu.findItem(R.id.action_print).setVisible(printEnabled);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId())
    {
      case R.id.action_print:
      {
        createWebPrintJob(mWebView);
        return true;
      }
      default:
      {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /**
   * Prints whatever the WebView currently renders using default print attributes; the job name is
   * the app name followed by " Document".
   */
  private void createWebPrintJob(WebView webView) {
    // Get a print manager instance
    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

    // Get a print adapter instance
    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

    // Create a print job with name and adapter instance
    String jobName = getString(R.string.app_name) + " Document";
    PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

    // save print job info on the instance
    mPrintJob = printJob;
  }

  @Override
  public void onErrorDialogClosed()
  {
    // A load failure leaves nothing to show, so closing the error dialog ends the activity.
    finish();
  }
}
