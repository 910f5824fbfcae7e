/*
 * Shows a web page or an HTML string inside an alert dialog, choosing between them from the
 * fragment arguments that one of the two newInstance factories sets. onCreateDialog inflates the
 * layout and loads the content. It then installs a WebViewClient that hands links off to other
 * activities, or warns when no activity can open them. The same client reveals the web view once
 * the first page finishes loading. The Close button and a handed-off link before the page has
 * loaded both dismiss the dialog.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private WebView webView;

    private View progressBar;


    public WebviewDialog() {
    }


    /**
     * Stores the URI as a string under "url", which onCreateDialog checks first, so the dialog
     * loads that address. A null uri throws at toString.
     */
    public static WebviewDialog newInstance(Uri uri) {
        WebviewDialog dialog = new WebviewDialog();
        Bundle args = new Bundle();

        args.putString("url", uri.toString());

        dialog.setArguments(args);

        return dialog;
    }


    /**
     * Stores raw HTML under "data". With no "url" argument present, onCreateDialog renders this
     * string instead.
     */
    public static WebviewDialog newInstance(String data) {
        WebviewDialog dialog = new WebviewDialog();
        Bundle args = new Bundle();

        args.putString("data", data);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_webview, null);

        this.progressBar = layout.findViewById(R.id.progress_bar);
        this.webView     = (WebView)layout.findViewById(R.id.web_view);

        // A missing or empty "url" selects the data branch, which renders the HTML string as UTF-8
        // with a null base URL.
        String url = getArguments().getString("url");

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(
                    null,
                    getArguments().getString("data"),
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
            );
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that the link was handed off and must not load
                // in place. A null URL, or one with no handling activity, falls through to return
                // false.
                if (url != null) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    // Something (like a phone call) is able to handle this intent
                    if (queryIntentActivities(intent)) {
                        view.getContext().startActivity(intent);

                        // If the page has not been shown yet when we launch the activity,
                        // close the dialog.
                        if (webView.getVisibility() == View.GONE) {
                            dismiss();
                        }

                        return true;

                    // Nothing will be able to handle intent so display message
                    } else {
                        // This dialog is dismissed first, then a BasicDialog warning is shown
                        // through the activity's support fragment manager.
                        dismiss();

                        BasicDialog.newInstance(R.string.WarningDialogTitle, R.string.UnsupportedUrl)
                                .show(getActivity().getSupportFragmentManager(), "errorMessageDialog");

                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide the progress bar but display the web view
                progressBar.setVisibility(View.GONE);
                // Nothing else in this class makes the web view visible, so the GONE check in
                // shouldOverrideUrlLoading depends on this callback having run.
                webView.setVisibility(View.VISIBLE);
            }
        });



        builder.setView(layout);
        builder.setNegativeButton(R.string.Close, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Called for the negative Close button, the only button this dialog registers.
        dialog.dismiss();
    }


    // Checks if there are any applications that can handle this intent
    private boolean queryIntentActivities(Intent intent) {
        // A non-empty list means at least one installed activity matches the ACTION_VIEW intent
        // for the URL.
        return getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }
}
