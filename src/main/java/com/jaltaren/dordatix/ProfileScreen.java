/*
 * Shows the signed-in user's name, selected vehicle plate, balance and the time left on the
 * current validation, and lets the user switch vehicle, log out or open other screens. init fills
 * the labels from LoginScreen and socketHandler and starts a background countdown that polls
 * MapScreen.horaFin against the server clock and pushes whole-second changes to the labels. Server
 * events arrive through on, where balance, state and vehicle-change replies rerun init and dismiss
 * the progress dialog that actualizarSaldo and vehicle selection show. finish and onDestroy set
 * the volatile stop flag that ends the countdown loop.
 */
package com.jaltaren.dordatix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.model.Vehiculo;
import com.jaltaren.dordatix.socket.CrossOperations;
import com.socket.json.CustomJSONArray;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;

@EActivity
@OptionsMenu(R.menu.menu_profile_screen)
public class ProfileScreen extends DordaTixActivity {

	private TextView tvNombre, tvMatricula, tvHoras, tvMinutos, tvSegundos,
			tvSaldo, tvValidado, tvEuro;
	/**
	 * Two decimals with at least one integer digit, so 0.5 prints as 0.50; shared by the balance
	 * and cost labels.
	 */
	private final static DecimalFormat df = new DecimalFormat("#0.00");
	/**
	 * Renders the validation end as hours, minutes and seconds followed by day, month and year,
	 * with the letters h, m, s and the word del quoted as literals.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat(
			"HH'h' mm'm' ss's del 'dd'/'MM'/'yyyy");
	/**
	 * Written by the countdown's background thread and read on the UI thread in onProgressUpdate;
	 * ultima holds the last seconds value shown, so an update is published only when it changes.
	 */
	private long horafin, actual, diferencia, ultima;
	private ProgressDialog progressDialog;
	/**
	 * volatile so a true set on the UI thread by finish or onDestroy is seen by the background
	 * loop on its next check.
	 */
	private volatile boolean stop = false;
	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_profile_screen);
		// Shows the progress dialog and asks the server for the balance before the views are
		// bound; the reply's saldo event reruns init and dismisses the dialog.
		actualizarSaldo();
		stop = false;
		findViews();
		init();
	}

	private void findViews() {
		tvNombre = (TextView) findViewById(R.id.textViewNombre);
		tvMatricula = (TextView) findViewById(R.id.textViewMatricula);
		tvHoras = (TextView) findViewById(R.id.textViewHoras);
		tvMinutos = (TextView) findViewById(R.id.textViewMinutos);
		tvSegundos = (TextView) findViewById(R.id.textViewSegundos);
		tvSaldo = (TextView) findViewById(R.id.textViewSaldo);
		tvValidado = (TextView) findViewById(R.id.textViewValidado);
		tvEuro = (TextView) findViewById(R.id.tvEuro);
	}

	/**
	 * Each call with a vehicle present starts one more countdown task, so every saldo,
	 * estado-recuperado or non-empty punto-cambiado event adds one. With no current vehicle it
	 * only marks the session logged out and leaves the labels unset.
	 */
	@UiThread
	protected void init() {
		tvNombre.setText(LoginScreen.getNombre() + " "
				+ LoginScreen.getApellidos());
		Vehiculo vh = LoginScreen.getCurrentVehiculo();
		if (vh == null) {
			LoginScreen.setLogged(false);
		} else {
			String matricula = vh.getMatricula();
			tvMatricula.setText(matricula);
			actualizaLabelsSaldo();
			empiezaCuentaAtras();
			setValidationText();
		}
	}

	private void setValidationText() {
		// If any of the three is missing there is nothing to show, so the countdown labels are
		// reset to 0:00:00 as well.
		if (!MapScreen.countingDown || MapScreen.horaFin == null
				|| socketHandler.funcionCosteTiempo == null) {
			tvValidado.setText("No validado.");
			tvHoras.setText("0");
			tvMinutos.setText("00");
			tvSegundos.setText("00");
		} else {
			try {
				// Price of parking until horaFin under the server-supplied cost function; the bold
				// tags in the string are rendered by Html.fromHtml.
				float coste = CrossOperations.giveMeCostForEndDate(
						MapScreen.horaFin, socketHandler.funcionCosteTiempo);
				String hora = sdf.format(MapScreen.horaFin.getTime());
				String euros = df.format(coste);
				String str = String.format(
						"Validado hasta las <b>%s</b> con un coste de <b>%s euros</b>",
						hora, euros);
				tvValidado.setText(Html.fromHtml(str));
			} catch (IOException e) {
				// When the cost cannot be computed yet, the labels are zeroed and a pending
				// message is shown; the next init call tries again.
				tvValidado.setText("Calculando validación...");
				tvHoras.setText("0");
				tvMinutos.setText("00");
				tvSegundos.setText("00");
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses any visible progress dialog so it does not stay shown while another screen
		// covers this one.
		removeDialog();
	}

	@UiThread
	protected void removeDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Polls the end time against the server clock off the UI thread. The loop ends when the time
	 * runs out, when MapScreen stops counting down, or when finish or onDestroy sets stop.
	 */
	protected void empiezaCuentaAtras() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Seeds the pair so that horafin - actual is 2 and the loop condition passes on
				// entry, before real times are read.
				horafin = 2;
				actual = 0;
				while ((horafin - actual) > 0 && MapScreen.countingDown
						&& !stop) {
					horafin = MapScreen.horaFin.getTimeInMillis();
					actual = socketHandler.getCurrentHour().getTimeInMillis();
					// Whole seconds left, truncated: 90,999 ms gives 90.
					diferencia = (horafin - actual) / 1000;
					// Polled every 100 ms but published only when the seconds value changes, so
					// the UI updates about once per second.
					if (ultima != diferencia) {
						// Avisamos a la UI para que se actualice
						publishProgress();
					}
					// An interrupt ends the task instead of continuing the loop.
					try { Thread.sleep(100); } catch (InterruptedException e) { return null; }
				}

				return null;
			};

			@Override
			protected void onProgressUpdate(Void... values) {
				// The first tick also clears any progress dialog still showing.
				removeDialog();
				// Recomputes from the fields rather than using diferencia, because the background
				// thread may have moved them on since publishing.
				actualizaLabelsTiempo((horafin - actual) / 1000);
				ultima = diferencia;
			};

			@Override
			protected void onPostExecute(Void result) {
			};

		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Also destroyed without finish (a rotation): the loop exits, so the new screen's
		// countdown task, queued behind it, runs.
		stop = true;
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Stops the countdown loop before the activity goes away.
		stop = true;
		super.finish();
		overridePendingTransition(R.anim.come_from_behind,
				R.anim.slide_out_right);
	}

	@UiThread
	protected void actualizaLabelsSaldo() {
		float saldo = socketHandler.currentSaldo;
		tvSaldo.setText(df.format(saldo));
		tvEuro.setVisibility(View.VISIBLE);
	}

	protected void actualizaLabelsTiempo(long diferencia) {
		// Clamped so a passed end time shows 0:00:00 rather than negative values.
		if (diferencia < 0)
			diferencia = 0;

		// Example: 3725 s gives 5 s, 62 total minutes, 2 min and 1 h, shown as 1, 02, 05; hours
		// are not wrapped, so 90000 s shows 25 h.
		long segundos = diferencia % 60;
		long diferenciaEnMinutos = diferencia / 60;
		long minutos = diferenciaEnMinutos % 60;
		long horas = diferenciaEnMinutos / 60;
		tvHoras.setText(String.format("%d", horas));
		tvMinutos.setText(String.format("%02d", minutos));
		tvSegundos.setText(String.format("%02d", segundos));
	}

	@Click(R.id.buttonNot)
	protected void verNotificaciones() {
		NotificationScreen_.intent(this).start();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.go_behind);
	}

	@Click(R.id.buttonCerrarSesion)
	protected void cerrarSesion() {
		// Marks the session closed, stores the cerrarSesion flag in preferences, then leaves the
		// screen; finish also stops the countdown.
		LoginScreen_.setLogged(false);
		socketHandler.prefs().cerrarSesion().put(true);
		socketHandler.prefs().edit().apply();
		finish();
	}

	@Click(R.id.buttonHistorial)
	protected void verHistorial() {
		HistorialScreen_.intent(this).start();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.go_behind);
	}

	@OptionsItem
	protected void homeSelected() {
		finish();
	}

	@Click(R.id.buttonSaldo)
	protected void saldoSelected() {
		SaldoScreen_.intent(this).start();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.go_behind);
	}

	@Click(R.id.buttonCambiarMatricula)
	protected void cambiaMatricula() {
		final ArrayList<Vehiculo> vehiculos = LoginScreen_.getVehiculos();
		// ArrayAdapter fills each row of item_matricula with the Vehiculo's toString text.
		ArrayAdapter<Vehiculo> adapter = new ArrayAdapter<Vehiculo>(this,
				R.layout.item_matricula, vehiculos);
		ListView lvDialog = new ListView(this);
		lvDialog.setAdapter(adapter);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Selecciona un vehículo");
		dialogBuilder.setView(lvDialog);
		final AlertDialog dialog = dialogBuilder.show();

		lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Mostrar un progress dialog y consultar el estado del nuevo
				// punto seleccionado
				showDialog();
				// The position indexes the same list the adapter shows. The progress dialog just
				// shown stays until an estado-recuperado or saldo event, or a countdown tick,
				// calls removeDialog.
				Vehiculo v = vehiculos.get(position);
				LoginScreen_.setVehiculo(v);
				tvMatricula.setText(v.getMatricula());
				socketHandler.on("punto-cambiado", new CustomJSONArray());
				// Requests the user's state for the newly selected vehicle's id.
				socketHandler.consultarUsuario(v.getId());
				dialog.dismiss();
			}
		});
	}

	private void showDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("DordaTix");
		progressDialog.setMessage("Cargando datos...");
		// Not cancelable, so it stays until removeDialog dismisses it; each call replaces the
		// field with a new dialog.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@OptionsItem(R.id.preferencesAct)
	protected void preferenciasSelected() {
		Intent intent = new Intent(this, PreferenciasScreen2.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.go_behind);
	}

	@OptionsItem(R.id.update)
	protected void actualizarSaldo() {
		showDialog();
		socketHandler(this).consultarSaldo();
	}

	@Override
	public void on(String event, CustomJSONArray message) {
		// Dispatches on the event name; unknown events are ignored.
		if (event.equals("mensaje")) {
			// Only the exact text Desconectado. in the first object's mensaje field logs out and
			// closes the screen.
			if (message.getCustomJSONObject(0).getString("mensaje")
					.equals("Desconectado.")) {
				LoginScreen.setLogged(false);
			    finish();
			}
		} else if (event.equals("estado-recuperado")) {
		    try {
                // Waits 400 ms on the calling thread before refreshing the labels and dismissing
                // the dialog.
                Thread.sleep(400);
                init();
                removeDialog();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		} else if (event.equals("punto-cambiado")) {
			// An empty payload, such as the one cambiaMatricula passes, causes no refresh.
			if (message.length() > 0) {
				init();
			}
		} else if (event.equals("saldo")) {
			init();
			removeDialog();
		} else if (event.equals("logout")) {
			finish();
		}
	}

	@Override
	@UiThread
	protected void showToast(String msg) {
		// One Toast is reused, so a new message replaces the text of the one showing instead of
		// queuing another.
		if (toast == null)
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		else
			toast.setText(msg);
		toast.show();
	}

	@Override
	public void onDisconnect() {
		finish();
	}
}
