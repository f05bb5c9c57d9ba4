/*
 * Full-screen page that loads the URL from the key_url extra into a WebView and shows the page's
 * own title and load progress in a header. onCreate binds the views, applies settings and installs
 * both clients before loadUrl, so the first page events reach the progress bar and title. The back
 * button finishes the activity.
 */
package com.bytedance.stark.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.stark.base.BaseStarkActivity;
import com.bytedance.stark.core.util.Logger;
import com.playgame.havefun.bkl2.R;

public class WebViewActivity extends BaseStarkActivity implements View.OnClickListener {

    private WebView webView;
    private ImageView backButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        backButton = findViewById(R.id.iv_common_back);
        titleView = findViewById(R.id.tv_common_head_title);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progressbar);

        title = getIntent().getStringExtra("key_title");
        // TipsDialog.openWebView puts the tapped link into this extra.
        url = getIntent().getStringExtra("key_url");

        backButton.setOnClickListener(this);
        configureWebView();

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Schemes starting with "http" (http and https) are loaded in this WebView and
                // reported as handled. A missing or other scheme returns false, so the WebView
                // goes on with its default loading.
                if (scheme != null && scheme.startsWith("http")) {
                    webView.loadUrl(url);
                    return true;
                } else
                    return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is shown for each page start and hidden when the page finishes;
                // onProgressChanged fills it with 0 to 100 in between.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The header follows the title the loaded page reports.
                titleView.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        Logger.debug("WebViewActivity", " " + url);
        webView.loadUrl(url);
    }

    private void configureWebView() {
        webView.requestFocus();
        webView.requestFocusFromTouch();
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false); //取消右边出现的那条线
        webView.setHorizontalScrollBarEnabled(false); //取消下面出现的线

        webView.setDrawingCacheEnabled(true);
        webView.setOnCreateContextMenuListener(null);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and content-provider access are on, and file access is off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A cached copy is used whenever one exists, even if expired, and the network only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setAllowFileAccess(false);

        webSettings.setLoadsImagesAutomatically(true);

        // Pages are laid out at their own viewport width and zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(false);

    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.iv_common_back:
                finish();
                break;
            default:
        }
    }
}
