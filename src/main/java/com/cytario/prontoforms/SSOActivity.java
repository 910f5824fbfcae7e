package com.cytario.prontoforms;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.ProntoFormsProgressDialog;
import com.cytario.prontoforms.utils.StringUtil;
import com.cytario.prontoforms.utils.URLUtils;

import java.util.Map;

public class SSOActivity extends PasscodeProtectedActivity {
    /**
     * Marker the login page navigates to; the text after it is split on WEBVIEW_CALL_SEPARATOR
     * into an action and its arguments.
     */
    public static final String WEBVIEW_CALL = "pronto://";
    public static final String WEBVIEW_CALL_SEPARATOR = ":";
    public static final String ACTION_FINISH = "finish?";
    private UserSettings mUserSettings;
    private WebView mWebView;
    private ProntoFormsProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing cookies stops an earlier session from skipping the sign-in page.
        CookieManager.getInstance().removeAllCookie();

        mUserSettings = UserSettings.getInstance();

        mProgressDialog = new ProntoFormsProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a page loads; onPageFinished
        // dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.LoadingText));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadContent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The WebView must be detached from its old container before loadContent calls
        // setContentView and adds it again, because a view that still has a parent cannot be added
        // to another.
        if (mWebView != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.webview_container);
            layout.removeView(mWebView);
        }
        super.onConfigurationChanged(newConfig);
        loadContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the activity only when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void loadContent() {
        setContentView(R.layout.activity_sso);

        LinearLayout layout = (LinearLayout) findViewById(R.id.webview_container);

        // Only the first call creates the WebView and loads the login page; later calls reattach
        // the existing one, so the page survives rotation.
        if (mWebView == null) {
            mWebView = createWebView();
            layout.addView(mWebView);
            final StringBuilder url = new StringBuilder();

            // The username query is added only when a username is stored; without it the URL ends
            // at the app id.
            if (!TextUtils.isEmpty(mUserSettings.getUsername())) {
                url.append("?");
                url.append(String.format("username=%s", URLUtils.encode(mUserSettings.getUsername())));
            }

            mWebView.loadUrl(mUserSettings.getServer() + "/security/login/saml/device/" + Constants.getAppId() + url.toString());
        } else {
            layout.addView(mWebView);
        }
    }

    private WebView createWebView() {
        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.clearCache(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && url.contains(WEBVIEW_CALL)) {
                    String params = url.substring(url.indexOf(WEBVIEW_CALL) + WEBVIEW_CALL.length());
                    String[] chunks = params.split(WEBVIEW_CALL_SEPARATOR);

                    // split drops trailing empty strings, so a URL with only separators after the
                    // marker yields no chunks and falls through to normal loading.
                    if (chunks.length > 0) {
                        return handleJSCall(chunks[0], StringUtil.copyOfRange(chunks, 1, chunks.length));
                    }
                } else {
                    Log.i(Constants.TAG, "URL reloading: " + url);
                }

                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(SSOActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressDialog.dismiss();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmessage) {
                Log.d(Constants.TAG, "JS_CONSOLE: " + cmessage.message() + " -- From line "
                        + cmessage.lineNumber() + " of "
                        + cmessage.sourceId());
                return true;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requesting focus on touch lets input fields in the page receive the keyboard;
                // returning false still lets the WebView handle the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }

                return false;
            }
        });

        return webView;
    }

    private boolean handleJSCall(String actionName, String[] params) {
        // actionName example:
        // finish?username=<username>&token=<token>
        if (!TextUtils.isEmpty(actionName) && actionName.startsWith(ACTION_FINISH)) {
            String query = actionName.substring(ACTION_FINISH.length());
            Map<String, String> parameters = URLUtils.parseParameters(query);

            // Both parameters are required. If either is missing, a toast is shown and the
            // activity still finishes without calling setResult, so the caller sees
            // RESULT_CANCELED.
            if (parameters.containsKey("username") && parameters.containsKey("token")) {
                mUserSettings.setUsername(parameters.get("username"));
                mUserSettings.setToken(parameters.get("token"));
                mUserSettings.setSAMLAuthenticated(true);
                setResult(Activity.RESULT_OK);
            } else {
                Toast.makeText(getApplicationContext(), "Failed to parse token returned from server.", Toast.LENGTH_SHORT).show();
            }

            finish();
            return true;
        }

        return false;
    }


}
