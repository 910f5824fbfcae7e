/*
 * Shows the page named by the launching intent's data URI in a WebView, with a progress view until
 * a page finishes loading. The back key steps through the WebView history before leaving, and home
 * closes the screen. For an in-memory form, the form timeout helper is stopped while this screen
 * is in the foreground and started again, with the timeout from the intent, when it pauses.
 */
package com.cytario.prontoforms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytario.prontoforms.ui.PasscodeProtectedActivity;

public class WebviewActivity extends PasscodeProtectedActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.dialog_webview );
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        final View progressBar = findViewById( R.id.progress_bar );
        final WebView webView = (WebView) findViewById( R.id.web_view );

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // JavaScript is enabled and the URI's string form is loaded right away.
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
        webView.loadUrl( uri.toString() );

        // Setting a WebViewClient keeps link navigation inside this WebView; each finished page
        // hides the progress view and shows the web view.
        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String url ) {
                progressBar.setVisibility( View.GONE );
                webView.setVisibility( View.VISIBLE );
            }
        } );
    }

    @Override
    protected void onResume() {
        final Intent intent = getIntent();
        // The timeout is stopped before super.onResume runs, and only for in-memory forms.
        final boolean inMemoryForm = intent.getBooleanExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", false );
        if ( inMemoryForm ) {
            FormTimeoutHelper.getInstance().stop();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        final Intent intent = getIntent();
        final boolean inMemoryForm = intent.getBooleanExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", false );
        if ( inMemoryForm ) {
            // The timeout defaults to 0 when the extra is missing.
            final int timeout = intent.getIntExtra( "prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", 0 );
            FormTimeoutHelper.getInstance().start( this, timeout );
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            final WebView webview = (WebView) findViewById( R.id.web_view );
            // A current index above 0 means there is an earlier page, so back goes there; at the
            // first page the default back handling runs.
            WebBackForwardList list = webview.copyBackForwardList();
            if ( list.getCurrentIndex() > 0 ) {
                webview.goBack();
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }

}
