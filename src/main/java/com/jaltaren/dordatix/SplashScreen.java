/*
 * Shows a splash layout while a background task preloads sounds and calls initHandler, and a
 * second task waits about one second and then calls start. Whichever comes first of onConnect, an
 * incoming event through on, or that delayed call opens MapScreen. The done flag, read and set
 * only inside synchronized methods, makes sure only that first caller starts it. Every caller
 * still finishes the activity.
 */
package com.jaltaren.dordatix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.jaltaren.dordatix.helpers.MapUtils;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.socket.json.CustomJSONArray;

public class SplashScreen extends DordaTixActivity {

	/**
	 * Set by the first of onConnect or start so MapScreen is launched once; both methods are
	 * synchronized because they can be reached from background threads.
	 */
	boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getSupportActionBar().hide();

		View v = View.inflate(this, R.layout.layout_splash_screen, null);
		setContentView(v);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				/* Pre-load the sounds */
				MapUtils.loadSoundManager(SplashScreen.this);

				initHandler();

				return null;
			}
		}.execute();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// After this delay the map opens even if no connection or event has arrived.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				start(null, null);

				return null;
			}
		}.execute();

	}

	@Override
	public synchronized void onConnect() {
		if (!done) {
			done = true;
			new MapScreen_.IntentBuilder_(this).start();
		}
		// Runs on every call, including calls after the map has already been started.
		finish();
	}

	@Override
	public void onDisconnect() {
	}

	@Override
	public void on(String event, CustomJSONArray message) {
		start(event, message);
	}

	public synchronized void start(String event, CustomJSONArray message) {
		if (!done) {
			done = true;
			new MapScreen_.IntentBuilder_(this).start();
			
			// The event that triggered the start is passed on to socketHandler, so it is still
			// handled after this screen goes away.
			if(event != null && message != null){
				socketHandler.on(event, message);
			}
		}
		finish();
	}
}
