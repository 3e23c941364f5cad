/*
 * Shows a web page inside the app, taking its title and address from the launching intent's
 * "title" and "website" extras. A progress dialog stays up until a page finishes loading, and load
 * errors appear as a long toast. The banner ad is created on start, refreshed when the
 * configuration changes and deleted on destroy.
 */
package com.cydelin.android.poolCare;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cydelin.android.poolCare.util.helpers.AdHelper;

public class PCWebViewActivity extends BaseActivity
{

	AdHelper adHelper;
	ProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pcwebview);
		adHelper = new AdHelper(this, this);// create banner ad
		adHelper.createAd();

		WebView wView = (WebView) findViewById(R.id.wv);
		wView.getSettings().setJavaScriptEnabled(true);
		setTitle(getIntent().getStringExtra("title"));

		pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.show();

		wView.setWebViewClient(new NewWebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Toast.makeText(PCWebViewActivity.this, "ERROR: " + description, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				pd.dismiss();
			}
		});
		wView.loadUrl(getIntent().getStringExtra("website"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the dialog if the activity ends before any page finished loading.
		if (pd != null && pd.isShowing())
			pd.cancel();

		adHelper.deleteAd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		adHelper.refreshAd();
	}

	private class NewWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Each clicked link loads in this same WebView instead of going to another app;
			// returning true tells WebView the load was handled here.
			view.loadUrl(url);
			return true;
		}
	}

}
