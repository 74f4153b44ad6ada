/*
 * Socket.IO client that acts as its own event handler: it connects from its constructor, updates
 * its own state from some events (server clock offset, balance, time line), and then passes every
 * event to each registered activity. Requests go through HttpsOperations and HttpsLinearOperations
 * with this object as the target, and their results come back through on. diff feeds
 * getCurrentHour, which the start, stop and update calls use. stop reads funcionCosteTiempo, which
 * this class assigns only in recuperaEstado.
 */
package com.jaltaren.dordatix.socket;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.jaltaren.dordatix.LoginScreen;
import com.jaltaren.dordatix.LoginScreen_;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.model.Linea;
import com.jaltaren.dordatix.model.Vehiculo;
import com.jaltaren.dordatix.preferences.MyPrefs_;
import com.jaltaren.dordatix.utils.DateFormats;
import com.codebutler.android_websockets.SocketIOClient;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketHandler extends SocketIOClient implements SocketIOClient.Handler {

	/**
	 * Compile-time switches exposed by the static getters. While false, on logs no arguments.
	 */
	private static final boolean DEBUG_INPUT = false;
	private static final boolean DEBUG_OUTPUT = false;

	public static boolean inputDebugging() {
		return DEBUG_INPUT;
	}

	public static boolean outputDebugging() {
		return DEBUG_OUTPUT;
	}

	private final CopyOnWriteArrayList<DordaTixActivity> activities;

	/**
	 * Set by onConnect and cleared by onDisconnect, so repeated onConnect calls notify activities
	 * and request the time only once per connection.
	 */
	private boolean isConnected;

	public float currentSaldo;
	public CopyOnWriteArrayList<Linea> funcionBinaria;
	public CopyOnWriteArrayList<Linea> funcionCosteTiempo;
	public Calendar horaFinEstimada;
	
	public boolean successfullyStopped = false;
	/**
	 * Server time minus device time, in milliseconds. It stays 0 until a time reply arrives, so
	 * getCurrentHour returns plain device time before then.
	 */
	public long diff;

	private Calendar hora;

	private final Context ctx;

	public Servidor servidor;

	private MyPrefs_ prefs;

	/**
	 * Created on first use from ctx.
	 */
	public MyPrefs_ prefs() {
		if (this.prefs == null)
			this.prefs = new MyPrefs_(this.ctx);
		return this.prefs;
	}

	/**
	 * The creating activity is registered before connecting, so it is in the list when onConnect
	 * fans out.
	 */
	public SocketHandler(DordaTixActivity ctx, Servidor servidor) {
		super(URI.create(servidor.socketUrl));
		this.isConnected = false;
		this.ctx = ctx;
		this.servidor = servidor;
		this.activities = new CopyOnWriteArrayList<DordaTixActivity>();
		addActivity(ctx);
		conectar();
	}

	public void onConnect() {
		boolean wasConnected = isConnected();
		setConnected(true);
		// Only the change from disconnected to connected notifies activities and emits "hora",
		// whose reply resyncs diff.
		if (!wasConnected) {
			for (DordaTixActivity activity : this.activities)
				activity.onConnect();
			hora();
		}
	}

	/**
	 * Handler state for "hora", "linea-tiempo" and "saldo" is updated before activities are told.
	 * Calls back into on are re-entrant: a nested event, such as "error-linea-tiempo", reaches
	 * activities before the event that caused it.
	 */
	public void on(String event, CustomJSONArray arguments) {
		if ((outputDebugging()) && (arguments != null)) {
			Log.d(event, arguments.toString());
		}

		if (event.equals("actualizacion")) {
			long l = System.currentTimeMillis();
			// Stores the device time of this update, and actualizar later sends it as the
			// last-update date.
			prefs().edit().lastDeviceDate().put(l).apply();
			// When actualize reports a change, "forzar-repintado" is dispatched to activities
			// before "actualizacion" itself.
			if (DordaTixActivity.databaseHandler(
					(DordaTixActivity) this.ctx).actualize(arguments)) {
				on("forzar-repintado", null);
			}
			HttpsOperations.getEstadoCiudad(this);
		}
		if (event.equals("hora")) {
			horaNotStarting(arguments);
		} else if (event.equals("punto-cambiado")) {
			successfullyStopped = true;
		} else if (event.equals("linea-tiempo")) {
			setLineaTiempo(arguments);
		} else if (event.equals("saldo")) {
			setSaldo(arguments);
		}

		// CopyOnWriteArrayList iterates over a snapshot, so an activity may add or remove itself
		// while being notified without breaking the loop.
		for (DordaTixActivity activity : activities) {
			if (event.equals("last-terminos")) {
				Log.d("TERMINOS", "Ejecutando método ON en acitivity: "
						+ activity.toString());
			}
			activity.on(event, arguments);
		}
		// Runs after activities have seen the login result.
		if (event.equals("resultado-login")) {
			resultadoLogin(arguments);
		}
	}

	/**
	 * Only the first vehicle in the user's list is used to query the user state. When "correcto"
	 * is false, nothing further happens.
	 */
	protected void resultadoLogin(CustomJSONArray arguments) {
		CustomJSONObject response = arguments.getCustomJSONObject(0)
				.getCustomJSONObject("datos");
		if (response.getBoolean("correcto")) {
			int vehiculoId = Vehiculo.createFromJSONArray(
					response.getCustomJSONObject("usuario").getCustomJSONArray(
							"vehiculos")).get(0).getId();
			consultarUsuario(vehiculoId);
		}

	}

	/**
	 * Example: the "mensaje" time parses to 12:00:05 while the device reads 12:00:00, so diff =
	 * 5000 and getCurrentHour adds 5 s.
	 */
	protected void horaNotStarting(CustomJSONArray arguments) {
		this.hora = Calendar.getInstance();
		this.hora
				.setTime(getDate(arguments.getCustomJSONObject(0).getString(
						"mensaje"), DateFormats.sdf));
		long current = System.currentTimeMillis();
		this.diff = (this.hora.getTimeInMillis() - current);
	}

	/**
	 * Throws instead of emitting an event, so recuperaEstado's outer catch turns a false
	 * "correcto" into "error-linea-tiempo".
	 */
	protected void lineaTiempoStarting(CustomJSONArray arguments) {
		CustomJSONObject obj = arguments.getCustomJSONObject(0);

		boolean correcto = obj.getBoolean("correcto");

		if (!correcto) {
			throw new RuntimeException("linea tiempo");
		} else {
			this.funcionBinaria = Linea.createFromJSONArray(obj
					.getCustomJSONArray("linea"));
		}
	}

	protected void saldoStarting(CustomJSONArray arguments) {
		if (arguments.getCustomJSONObject(0).getBoolean("correcto"))
			this.currentSaldo = Float.parseFloat(arguments
					.getCustomJSONObject(0).getString("saldo"));
		else
			on("error-saldo", arguments);
	}

	/**
	 * Same offset calculation as horaNotStarting, but it reads the "hora" key.
	 */
	protected void horaStarting(CustomJSONArray arguments) {
		this.hora = Calendar.getInstance();
		this.hora.setTime(getDate(arguments.getCustomJSONObject(0).getString(
				"hora"), DateFormats.sdf));
		long current = System.currentTimeMillis();
		this.diff = (this.hora.getTimeInMillis() - current);
	}

	private void setLineaTiempo(CustomJSONArray arguments) {
		CustomJSONObject obj = arguments.getCustomJSONObject(0);

		boolean correcto = obj.getBoolean("correcto");

		if (correcto) {
			this.funcionBinaria = Linea.createFromJSONArray(obj
					.getCustomJSONArray("linea"));
		} else {
			on("error-linea-tiempo", arguments);
		}
	}

	/**
	 * Commas become dots, so "12,50" parses as 12.5. When "correcto" is false, the balance is left
	 * unchanged and nothing is signalled, unlike saldoStarting, which emits "error-saldo".
	 */
	private void setSaldo(CustomJSONArray arguments) {
		if (arguments.getCustomJSONObject(0).getBoolean("correcto")) {
			String s = arguments.getCustomJSONObject(0).getString("saldo")
					.replace(",", ".");
			this.currentSaldo = Float.parseFloat(s);
		}
	}

	public void onDisconnect(int code, String reason) {
		// Clearing the flag lets the next onConnect notify activities and resync the clock again.
		setConnected(false);
		for (DordaTixActivity activity : this.activities) {
			activity.onDisconnect();
		}
	}

	public void onError(Exception error) {
		error.printStackTrace();
	}

	public Context getContext() {
		return this.ctx;
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	public void login(String mail, String password) {
		// The device's GCM registration id is sent along with the credentials.
		HttpsOperations.login(mail, password,
				GCMRegistrar.getRegistrationId(this.ctx), this);
	}

	public void addActivity(DordaTixActivity activity) {
		// The contains check stops an activity from being registered twice, which would deliver
		// each event to it twice.
		if (!this.activities.contains(activity))
			this.activities.add(activity);
	}

	public void removeActivity(DordaTixActivity activity) {
		this.activities.remove(activity);
	}

	public void hora() {
		emit("hora", new CustomJSONArray());
	}

	public void conectar() {
		setHandler(this);
		connect();
	}

	private void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void start(LatLng pos, float precision, int tramo) {
		double lon = pos.longitude;
		double lat = pos.latitude;
		// Vehicle and user ids come from LoginScreen's static state rather than parameters.
		int idVehiculo = LoginScreen.getCurrentVehiculo().getId();
		int idUsuario = LoginScreen.getId();
		String registrationId = GCMRegistrar.getRegistrationId(ctx);
		HttpsLinearOperations.start(lon, lat, precision, idVehiculo,
				idUsuario, tramo, registrationId, this);
	}

	/**
	 * Runs synchronously on the caller's thread and uses the balance already held in currentSaldo.
	 * Each stage has its own catch, so the event emitted names the stage that failed, and only
	 * full success emits "estado-recuperado".
	 */
	public void recuperaEstado(int tramo, Calendar horaIni) {
		try {
			CustomJSONArray obj = HttpsOperations.getLineaTiempoDirectly(tramo,
					horaIni, this);
			lineaTiempoStarting(obj);
			try {
				this.funcionCosteTiempo = CrossOperations
						.createCosteTimeFunctionEnhancedWithStartDate(horaIni,
								tramo, funcionBinaria);
				try {
					this.horaFinEstimada = CrossOperations
							.giveMeEndDateForSaldo(this.currentSaldo, horaIni,
									funcionCosteTiempo);
					on("estado-recuperado", null);
				} catch (Exception ex) {
					ex.printStackTrace();
					on("error-hora-fin", null);
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				on("error-funcion-binaria", null);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			on("error-linea-tiempo", null);
			return;
		}
	}

	public void stop(LatLng fixed, String myOwnPointId) {
		// The cost charged is the cost function's value at the current server-adjusted time. Only
		// IOException is caught here.
		Calendar cal = getCurrentHour();
		try {
			float costForEndDate = CrossOperations.giveMeCostForEndDate(cal,
					funcionCosteTiempo);
			Log.d("COSTE FUNCION STOP", String.valueOf(costForEndDate));
			HttpsOperations.stop(fixed.longitude, fixed.latitude,
					myOwnPointId, costForEndDate, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void consultaMapa() {
		HttpsOperations.getAnuncios(this);
	}

	public void getNotificacionesNoLeidas(int index, int offset) {
		HttpsOperations.getNots(true, index, offset,
				LoginScreen_.getCurrentVehiculo(), this);
	}

	public void getTodasLasNotificaciones(int index, int offset) {
		HttpsOperations.getNots(false, index, offset,
				LoginScreen_.getCurrentVehiculo(), this);
	}

	public void historico(int index, int offset) {
		HttpsOperations.getHistorico(index, offset, this);
	}

	public void historico(Calendar horaini, Calendar horafin, Vehiculo vehiculo) {
		HttpsOperations.getHistorico(horaini, horafin, vehiculo, this);
	}

	public void marcaNotificacionComoLeida(int idNotificacion) {
		HttpsOperations.marcaNot(true, idNotificacion, this);
	}

	public void marcaNotificacionComoNoLeida(int idNotificacion) {
		HttpsOperations.marcaNot(false, idNotificacion, this);
	}

	public void consultarSaldo() {
		HttpsOperations.getSaldo(this);
	}

	public void consultarUsuario(int id) {
		HttpsOperations.getEstadoUsuario(id, this);
	}

	// Device time shifted by the offset to the server clock
	public Calendar getCurrentHour() {
		Calendar c = Calendar.getInstance();
		// diff is narrowed to int, so only offsets within the int range of milliseconds (about
		// ±24.8 days) are applied unchanged.
		c.add(Calendar.MILLISECOND, (int) this.diff);
		return c;
	}

	public Date getDate(String str, SimpleDateFormat formatter) {
		Date dateObject;
		try {
			dateObject = formatter.parse(str);
		} catch (ParseException e) {
			// The unchecked wrapper lets a malformed time string propagate out of on to its
			// caller.
			throw new RuntimeException("Malformed date " + str, e);
		}
		return dateObject;
	}

	public void actualizar(Context ctx) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			String version = pInfo.versionName;
			HttpsOperations.checkVersionLegality(version, this);
		} catch (Exception e) {
		}

		Calendar lastUpdate = getCurrentHour();
		// Only the Calendar instance is reused: its time is overwritten with the stored device
		// millis, so the server offset is not applied to the date sent.
		lastUpdate.setTimeInMillis(prefs().lastDeviceDate().get());
		String lastUpdateAsString = DateFormats.sdf.format(lastUpdate.getTime());
		HttpsOperations.actualizar(ctx, this, lastUpdateAsString);
	}

	/**
	 * Each constant lists its endpoints in constructor order: service, socket, TPV, register. The
	 * TPV and socket fields are assigned out of that order, so check the parameter names when
	 * editing.
	 */
	public static enum Servidor {

		PRODUCCION(
				"https://api.prod.example:1337",
				"http://api.prod.example:1338",
				"https://web.prod.example/webAction?ACTION=CONEXION_TPV_USER",
				"https://web.prod.example/acceder"),
		DESARROLLO(
				"https://api.dev.example:1337",
				"http://api.dev.example:1338",
				"https://web.dev.example/webAction?ACTION=CONEXION_TPV_USER",
				"https://web.dev.example/acceder");

		private final String url;
		private final String urlTPV;
		private final String socketUrl;
		private final String registerUrl;

		private Servidor(String serviceUrl, String socketUrl,
				String tpvServiceUrl, String registerUrl) {
			this.url = serviceUrl;
			this.urlTPV = tpvServiceUrl;
			this.socketUrl = socketUrl;
			this.registerUrl = registerUrl;
		}

		@Override
		public String toString() {
			return this.url;
		}

		public String getTPVUrl() {
			return this.urlTPV;
		}

		public String getUrl() {
			return this.url;
		}

		public String getSocketUrl() {
			return this.socketUrl;
		}

		public String getRegisterUrl() {
			return this.registerUrl;
		}
	}
}
