/*
 * Shows one full-screen WebView with JavaScript enabled and loads the url extra into it. The
 * action bar's up arrow closes the screen, and socket events are ignored.
 */
package com.jaltaren.dordatix;

import android.os.Bundle;
import android.webkit.WebView;

import com.dordatix.manager.hacks.Bypass1;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.socket.json.CustomJSONArray;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;

/**
 * Balance top-up: shows the TPV page given in url.
 */
@EActivity
public class AddSaldoScreen extends DordaTixActivity {

	/**
	 * The launching intent supplies this. The generated activity subclass injects it before
	 * onCreate uses it on the last line there.
	 */
	@Extra
	protected String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Called before setContentView and loadUrl, so whatever it applies to the view is already
		// in place for the first page.
		Bypass1.webviewbypass(webView);
		setContentView(webView);
		webView.loadUrl(url);
	}

	/**
	 * Empty on purpose: this screen has no use for socket messages.
	 */
	@Override
	public void on(String event, CustomJSONArray message) {}

	@OptionsItem
	protected void homeSelected() {
		finish();
	}
}
