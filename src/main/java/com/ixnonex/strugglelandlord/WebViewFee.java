/*
 * Shows the page named by the "url" extra in a WebView with JavaScript turned on.
 */
package com.ixnonex.strugglelandlord;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 游戏内网页：显示 extra "url" 指向的页面，返回键关闭。
 */
public class WebViewFee extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接留在本界面打开
		webView.setWebViewClient(new WebViewClient());

		String url = getIntent().getStringExtra("url");
		// A missing extra leaves the WebView empty rather than loading null.
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
