/*
 * Loads the agreement page into a WebView, with the loading layout shown until the page finishes.
 * The page URL is built from the first base URL of the shared API config plus the agreement path.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obratix.android.api.ObraTixAuthApi;
import com.obratix.android.utils.R;

/**
 * 用户协议：shows the service terms page of the account server. The first base URL of the list
 * is the one that answered last, since BSGameAuthOperation moves a working URL to the front.
 * Back closes it; it returns no result.
 */
public class ObraTixAgreementActivity extends Activity {

	private static final String AGREEMENT_PATH = "api/client/agreement";

	private View loadLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obratix_activity_agreement);

		loadLayout = findViewById(R.id.obratix_linearLayoutLoad);
		WebView webView = (WebView) findViewById(R.id.obratix_agreement_webView);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				loadLayout.setVisibility(View.GONE);
			}
		});
		loadLayout.setVisibility(View.VISIBLE);
		// getFirst throws NoSuchElementException on an empty list. Unlike ObraTixAuthApi.netList,
		// this read does not load the config file first.
		String base = ObraTixAuthApi.apiConfig.currentNetList().getFirst();
		webView.loadUrl((base.endsWith("/") ? base : base + "/") + AGREEMENT_PATH);
	}
}
