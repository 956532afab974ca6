/*
 * Builds the help screen in onCreate: it wires the back button, gives the WebView a client whose
 * onPageFinished hides the progress bar, and then loads the address taken from the intent.
 */
package com.iflytek.xiri.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.iflytek.vaf.mobie.MyLog;

/**
 * Shows the help page named by the "url" extra. The progress bar stays until the page has
 * finished loading; the back button closes the page.
 */
public class HelpActivity extends Activity {
	private final String TAG = "HelpActivity";
	private WebView mWebView;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		mProgressBar = (ProgressBar) findViewById(R.id.load_progressbar);
		mWebView = (WebView) findViewById(R.id.webview);
		Button back = (Button) findViewById(R.id.help_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = getIntent().getStringExtra("url");
		MyLog.d(TAG, "url = " + url);
		// Links on the page open in this WebView too, since a client is set.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				MyLog.d(TAG, "onPageFinished " + url);
				// GONE frees the bar's layout space; later page loads call this again and leave it
				// gone.
				mProgressBar.setVisibility(View.GONE);
			}
		});
		// Loading starts only after the client is set, so onPageFinished for the first page is not
		// missed.
		mWebView.loadUrl(url);
	}
}
