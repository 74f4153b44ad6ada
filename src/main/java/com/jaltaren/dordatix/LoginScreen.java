/*
 * Login screen that also holds the logged-in user's state in static fields read by other screens.
 * iniciarSesion sends the credentials through the socket handler, shows a progress dialog and
 * starts waitForIt on a background thread, which waits up to ten seconds for the "resultado-login"
 * reply handled by on and login. A good reply fills the static state through setStatus, saves the
 * credentials to preferences, asks for the balance and closes the screen. A bad reply shows the
 * server's message and clears the state. The screen also offers a rate-limited password reset and
 * a registration link.
 */
package com.jaltaren.dordatix;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.model.Vehiculo;
import com.jaltaren.dordatix.socket.HttpsOperations;
import com.jaltaren.dordatix.utils.SdkVersionHelper;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_login_screen)
@OptionsMenu(R.menu.menu_login_screen_2)
public class LoginScreen extends DordaTixActivity{

	@ViewById protected EditText editTextUN, editTextPW;

	private ProgressDialog dialog;

	/**
	 * This field and the static user fields below outlive the activity and are shared by the whole
	 * process; id -1 marks that no user is set.
	 */
	private static boolean isLogged;

	private static String nombre, apellidos;
	private static int id = -1;
	private static Vehiculo vehiculo;
	private static ArrayList<Vehiculo> vehiculos;
	
	/**
	 * Set by login when a reply arrives, polled by waitForIt, and reset before each attempt and
	 * after a wait that saw a reply.
	 */
	private boolean hasResponded = false;
	/**
	 * Starting at 0 makes the first reset request always pass the 10-second check.
	 */
	private long lastReminder = 0;

	@SuppressLint("NewApi")
	@AfterViews
	protected void initTextViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		editTextUN.setHintTextColor(Color.LTGRAY);
		editTextPW.setHintTextColor(Color.LTGRAY);

		// Force black text on API level 10 and below
		if (SdkVersionHelper.getSdkInt() <= 10) {
			editTextPW.setTextColor(Color.BLACK);
			editTextUN.setTextColor(Color.BLACK);
		}

		editTextUN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				editTextPW.requestFocus();
				return true;
			}
		});
		editTextPW.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager)
		                LoginScreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
		});
		
		// Pre-fills the last saved email and moves focus to the password; with no saved email,
		// focus goes to the email field.
		if(!"".equals(socketHandler.prefs().lastEmail().get())) {
			editTextUN.setText(socketHandler.prefs().lastEmail().get());
			editTextPW.requestFocus();
		} else {
			editTextUN.setText("");
			editTextUN.requestFocus();			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideDialog();
	}

	@Background
	protected void waitForIt() {
		// Polls once a second for at most ten seconds. A reply that lands 2.3 s after the start is
		// seen at the check made at 3 s.
		for (int i = 0; i < 10 && !hasResponded; i++) {
			espera();
		}

		if (!hasResponded) {
			// The timeout toast is skipped when the user is already logged in by other means.
			if (!isLogged) {
			try {
				showToast("No se puede establecer la conexión con el servidor");
				hideDialog();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		} else {
			hasResponded = false;
		}
	}

	protected void espera() {
		try {
			// An interrupt only shortens one wait; the loop keeps counting.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
	}

	@UiThread
	protected void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_right);
	}
	
	@Click(R.id.buttonRecordar)
	protected void buttonRecordar() {
		// Allows one reset request per 10 s. Otherwise the toast shows the seconds left using
		// whole-second division: after 3400 ms, 10 - 3400/1000 = 10 - 3 = 7.
		if(System.currentTimeMillis() - lastReminder > 10000) {
			HttpsOperations.resetPassword(editTextUN.getText().toString(), socketHandler(this));
			lastReminder = System.currentTimeMillis();
		} else {
			showToast(String.format("El correo de cambio de contraseña está en curso. "
					+ "Por favor, espera %d segundos antes de volver a pedirlo.", 
					10 - (System.currentTimeMillis() - lastReminder)/1000));
		}
	}
	
	public static boolean isLogged() {
		return isLogged;
	}
	
	public static void setLogged(boolean isLogged) {
		// Only a change from logged in to logged out clears the user fields and passes a "logout"
		// event with an empty array to socketHandler.on, so repeated false calls have no further
		// effect.
		if(!isLogged && LoginScreen.isLogged) {
			setNombre(null);
			setApellidos(null);
			setVehiculo(null);
			setId(-1);
			socketHandler.on("logout", new CustomJSONArray());
		}
		LoginScreen.isLogged = isLogged;
	}
	
	@Override
	public void on(String event, CustomJSONArray message) {
		if (event.equals("resultado-login")) {
			login(message);
		} else if(event.equals("reseteo-clave")) {
			CustomJSONObject resultado = message.getCustomJSONObject(0);
			boolean correcto = resultado.getBoolean("correcto");
			if(correcto) {
				showToast("Se ha enviado un mensaje a tu cuenta de correo. " +
						"Puedes restablecer tu contraseña desde ahí.");
			}
		}
	}
	
	private void login(CustomJSONArray message) {
		hasResponded = true;
		// The reply is expected as an array whose first object holds "datos" with a boolean
		// "correcto".
		CustomJSONObject response = message.getCustomJSONObject(0).getCustomJSONObject("datos");
		if (response.getBoolean("correcto")) {
			// setStatus can log the user out again when the account has no vehicles, yet the
			// credentials are still saved and the screen still closes.
			setStatus(message);
			String username = editTextUN.getText().toString();
		    String password = editTextPW.getText().toString();
		    socketHandler.prefs().lastEmail().put(username);
		    socketHandler.prefs().lastPassword().put(password);
		    socketHandler.prefs().edit().apply();
			socketHandler.consultarSaldo();
			if(dialog != null)
				dialog.dismiss();
			finish();
		} else {
			// Error text is chosen in this order: "mensaje", then "error", then a generic "Error".
			if (response.has("mensaje")) {
				showToast(response.getString("mensaje"));
			} else if (response.has("error")) {
				showToast(response.getString("error"));
			} else {
				showToast("Error");
			}
			if(dialog != null)
				dialog.dismiss();
			setLogged(false);
		}
	}
	
	public static void setStatus(CustomJSONArray message) {
		// Reads "datos.usuario" and makes the first vehicle the current one. setLogged(true) runs
		// before the fields are filled, so when the vehicle list is empty the later
		// setLogged(false) takes the clearing path and resets everything set here.
		CustomJSONObject response = message.getCustomJSONObject(0).getCustomJSONObject("datos");
		CustomJSONObject usuario = response.getCustomJSONObject("usuario");
		setLogged(true);
		setNombre(usuario.getString("nombre"));
		setApellidos(usuario.getString("apellidos"));	
		vehiculos = Vehiculo.createFromJSONArray(
				usuario.getCustomJSONArray("vehiculos"));
		setVehiculo(vehiculos.isEmpty() ? null : vehiculos.get(0));
		setId(usuario.getInt("id"));
		// As on the profile, a user with no vehicle is not kept logged in.
		if (vehiculos.isEmpty())
			setLogged(false);
	}
	

	@OptionsItem(R.id.regiser)
	protected void register() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(socketHandler(this).servidor.getRegisterUrl()));
		startActivity(intent);
	}

	@OptionsItem
	protected void iniciarSesion() {
		String username = editTextUN.getText().toString();
	    String password = editTextPW.getText().toString();
	    // A reply that came after an earlier wait timed out must not end this wait.
	    hasResponded = false;
	    socketHandler(this).login(username, password);
		try {
			dialog = new ProgressDialog(this);
			dialog.setTitle("DordaTix");
			dialog.setMessage("Iniciando sesión...");
			dialog.show();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		// Runs on a background thread, so this method returns while the dialog is still showing.
		waitForIt();
	}

	@OptionsItem
	protected void homeSelected() {
		finish();
	}

	@Override
	public void onConnect() {
		// A new connection starts with no user, clearing any state left from an earlier session.
		setLogged(false);
	}
	

	@Override
	public void onDisconnect() {
		setLogged(false);
	}

	public static String getNombre() {
		return nombre;
	}

	private static void setNombre(String nombre) {
		LoginScreen.nombre = nombre;
	}
	
	public static String getApellidos() {
		return apellidos;
	}
	
	@Override
	@UiThread
	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private static void setApellidos(String apellidos) {
		LoginScreen.apellidos = apellidos;
	}

	public static int getId() {
		// Throws instead of returning the -1 marker, so callers must have a logged-in user; the
		// vehicle getters have no such check and may return null.
		if(id == -1)
			throw new RuntimeException("User is not logged");
		return id;
	}

	public static void setId(int id) {
		LoginScreen.id = id;
	}

	public static Vehiculo getCurrentVehiculo() {
		return vehiculo;
	}

	public static void setVehiculo(Vehiculo vehiculo) {
		LoginScreen.vehiculo = vehiculo;
	}

	public static ArrayList<Vehiculo> getVehiculos() {
		return vehiculos;
	}
}
