/*
 * A preference that shows given content in a WebView inside its own layout, with long presses
 * blocked when restriction settings forbid copying.
 */
package com.cytario.prontoforms.ui.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.RestrictionSettings;

public class WebViewPreference extends Preference {

    /**
     * Content, MIME type and encoding for the WebView; set them before the view is created,
     * because onCreateView reads them when it builds the view.
     */
    private String mData;

    private String mMimeType;

    private String mEncoding;

    public WebViewPreference(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebViewPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WebViewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String data) {
        mData = data;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Set before super.onCreateView so that the base class inflates this layout rather than
        // its default one.
        setLayoutResource(R.layout.preference_web_view);
        View view = super.onCreateView(parent);

        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // Loads the content with a null base URL and a null history URL, again each time the view
        // is created.
        webView.loadDataWithBaseURL(null, mData, mMimeType, mEncoding, null);

        // When copying is restricted, long clicks are consumed and disabled and haptic feedback is
        // turned off, so a long press on the content does nothing.
        if (!RestrictionSettings.getInstance(getContext()).canCopy()) {
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
        }
        return view;
    }
}
