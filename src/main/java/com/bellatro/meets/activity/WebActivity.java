/*
 * Shows a web page. Once the layout is set, initData puts the "title" extra in the title bar and
 * loads the "url" extra in the WebView.
 */
package com.bellatro.meets.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;

/**
 * 网页：在页面内打开 url，标题栏显示 title
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webactivity);
    }

    @Override
    protected void initData() {
        setText(R.id.title, getIntent().getStringExtra("title"));
        WebView webView = getView(R.id.web_view);
        // Links open inside this page, not in the browser.
        webView.setWebViewClient(new WebViewClient());
        // Loading starts only after the WebViewClient is set, so the first page is already kept
        // inside this screen.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
