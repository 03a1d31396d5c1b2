/*
 * In-app browser that loads the URL given in EXTRA_KEY_URL and titles the toolbar with
 * EXTRA_KEY_TITLE, falling back to the privacy policy string. Links followed inside the page load
 * in the same WebView. A load error reveals networkErrorLayer, and its button hides the layer and
 * loads the starting URL again. Without a URL extra the screen shows only the toolbar and an empty
 * WebView.
 */
package com.obmelia.walker.modules.me;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.obmelia.walker.BaseActivity;
import com.obmelia.walker.R;

public final class GeneralWebViewActivity extends BaseActivity {
    /**
     * Both intent extras are optional; callers put them on the intent that starts this activity.
     */
    public static final String EXTRA_KEY_TITLE = "EXTRA_KEY_TITLE";
    public static final String EXTRA_KEY_URL = "EXTRA_KEY_URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_webview);
        TextView textView = findViewById(R.id.toolbarTitle);
        // The default title, kept when the intent carries no EXTRA_KEY_TITLE.
        textView.setText(getString(R.string.privacy_policy));
        findViewById(R.id.toolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GeneralWebViewActivity.this.finish();
            }
        });
        if (getIntent() == null) {
            return;
        }
        if (getIntent().getStringExtra(EXTRA_KEY_TITLE) != null) {
            textView.setText(getIntent().getStringExtra(EXTRA_KEY_TITLE));
        }
        if (getIntent().getStringExtra(EXTRA_KEY_URL) != null) {
            // Declared final so that the retry listener below can capture it.
            final String url = getIntent().getStringExtra(EXTRA_KEY_URL);
            // Draws this WebView in software rather than through a hardware layer.
            findViewById(R.id.webView).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            WebView webView = findViewById(R.id.webView);
            WebSettings settings = webView.getSettings();
            // Every load goes to the network, so loading offline fails and shows the error layer.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    RelativeLayout networkErrorLayer = GeneralWebViewActivity.this.findViewById(R.id.networkErrorLayer);
                    // This callback fires for any failed resource request, not only the main
                    // page, so one broken subresource also shows the layer.
                    networkErrorLayer.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            ((WebView) findViewById(R.id.webView)).loadUrl(url);
            ((AppCompatButton) findViewById(R.id.networkErrorButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    RelativeLayout networkErrorLayer = GeneralWebViewActivity.this.findViewById(R.id.networkErrorLayer);
                    // Retry reloads the URL from the intent, not the last page navigated to.
                    networkErrorLayer.setVisibility(View.INVISIBLE);
                    ((WebView) GeneralWebViewActivity.this.findViewById(R.id.webView)).loadUrl(url);
                }
            });
        }
    }
}
