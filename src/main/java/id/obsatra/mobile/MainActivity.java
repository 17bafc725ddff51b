/*
 * Runs the web cashier in a JavaScript-enabled WebView and hands it a bridge, registered as
 * ObsaTraAndroid, that gets isTrustedPage as its trust check. The WebView client stores each
 * page's URL as loading starts, and isTrustedPage matches that URL's host against trusted_host. A
 * failed main-frame load shows an offline panel, and its retry button hides the panel and reloads.
 */
package id.obsatra.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web cashier and hands it the bridge. The bridge trusts only a page on trusted_host.
 */
public class MainActivity extends Activity {
    private String trustedHost;
    /**
     * Set by the WebView client on the UI thread and read by the bridge on a WebView background
     * thread.
     */
    private volatile String shownUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        trustedHost = getString(R.string.trusted_host);
        final WebView webView = findViewById(R.id.webView);
        final View offlinePanel = findViewById(R.id.offlinePanel);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                shownUrl = url == null ? "" : url;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    offlinePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.addJavascriptInterface(new ObsaTraJavascriptBridge(this, this::isTrustedPage), "ObsaTraAndroid");
        findViewById(R.id.retryButton).setOnClickListener(v -> {
            offlinePanel.setVisibility(View.GONE);
            webView.reload();
        });
        webView.loadUrl(getString(R.string.app_url));
    }

    private boolean isTrustedPage() {
        // An empty or hostless URL parses to a null host, and equalsIgnoreCase(null) is false, so
        // nothing is trusted before the first page starts. Only the host counts, so the trusted
        // name placed in a path does not pass.
        return trustedHost.equalsIgnoreCase(Uri.parse(shownUrl).getHost());
    }
}
