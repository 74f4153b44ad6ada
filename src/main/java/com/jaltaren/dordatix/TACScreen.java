/*
 * Shows the latest terms and conditions and records the user's acceptance. Each onResume asks the
 * server for the current terms through HttpsOperations.lastTerminos. The "last-terminos" reply
 * reaches on and then lastTerminos on the UI thread. That method stores the terms id, allows
 * acceptance and loads the document URL into the WebView through the Google Docs viewer. Accepting
 * sends the id with asignarTerminos and closes the screen directly. Any other way out goes through
 * the overridden finish. It asks for confirmation and, if the user leaves, logs them out and sets
 * the cerrarSesion preference.
 */
package com.jaltaren.dordatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Button;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.socket.HttpsOperations;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_tac_screen)
public class TACScreen extends DordaTixActivity {

	@ViewById
	WebView webview;

	@ViewById
	Button buttonAceptar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("TERMINOS","PIDIENDO LAST TERMINOS");

	}

	@Override
	protected void onResume(){
		super.onResume();
		// Asked again on every resume, so the WebView is reloaded each time the screen comes back
		// to the front.
		HttpsOperations.lastTerminos(socketHandler);
	}

	@AfterViews
	public void init() {
		// Acceptance stays blocked until a terms reply has set an id.
		canAccept = false;
	}

	private int terms;

	private boolean canAccept;

	@Override
	public void on(String event, CustomJSONArray message) {

		// Other events are ignored; event must be non-null here.
		if (event.equals("last-terminos")) {
			Log.d("TERMINOS","RECIBIDA RESPUESTA LAST TERMINOS");
			lastTerminos(message);
		}

	}

	@UiThread
	protected void lastTerminos(CustomJSONArray message) {

		// Expects element 0 of the reply to hold a "terminos" object with an "id" string and a
		// "url" string; a non-numeric id makes parseInt throw NumberFormatException.
		CustomJSONObject object = message.getCustomJSONObject(0).getCustomJSONObject("terminos");

		terms = Integer.parseInt(object.getString("id"));
		canAccept = true;
		String pdf = object.getString("url");

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		// The document URL is appended as-is to the viewer's query string.
		webview.loadUrl("https://docs.google.com/gview?embedded=true&url=" + pdf);
	}

	/**
	 * Overriding finish means back navigation only shows this dialog; the activity closes only
	 * when "Salir" is chosen.
	 */
	@Override
	@UiThread
	public void finish() {

		Log.d("TERMINOS","FINISH TERMINOS");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Términos y Condiciones");
		builder.setMessage("Si sales sin aceptar, tu sesión se cerrará y no podrás iniciar sesión hasta que aceptes los términos.");
		builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LoginScreen.setLogged(false);
				socketHandler.prefs().cerrarSesion().put(true);
				// Calls the superclass finish directly, because calling this.finish would show the
				// dialog again.
				TACScreen.super.finish();
			}
		});
		builder.setNegativeButton("Seguir leyendo", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		

	}

	
	@Click(R.id.buttonAceptar)
	protected void onAceptar() {
		
		Log.d("TERMINOS","PULSADO ACEPTAR TERMINOS");
		// Nothing to accept until the terms have arrived.
		if (!canAccept)
			return;
		
		HttpsOperations.asignarTerminos(terms, socketHandler);
		// Uses super.finish so that accepting closes the screen without the exit dialog.
		super.finish();
	}

}
