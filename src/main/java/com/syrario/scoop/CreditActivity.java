/*
 * Shows the bundled credit.html page from the app's assets in the activity's WebView each time the
 * activity is created.
 */
package com.syrario.scoop;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class CreditActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);
		WebView creditWebView = (WebView)findViewById(R.id.WebView_Help);
		creditWebView.loadUrl("file:///android_asset/credit.html");
	}
}
