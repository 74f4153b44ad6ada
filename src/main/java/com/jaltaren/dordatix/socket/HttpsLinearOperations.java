/*
 * On a background task, reads the free balance from the server, then fetches the time line for the
 * given stretch starting at the server-adjusted current time, and builds a cost-over-time function
 * from it. If the cost at the current moment fits the balance, it works out the latest end time
 * the balance pays for and that end time's cost, then posts the start request with position,
 * vehicle, user and token. Every outcome is reported through handler.on with an event name, and
 * the handler supplies both the server URL and the clock.
 */
package com.jaltaren.dordatix.socket;

import android.os.AsyncTask;

import com.jaltaren.dordatix.model.Linea;
import com.jaltaren.dordatix.utils.DateFormats;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpsLinearOperations {
	/**
	 * Returns at once. All network work runs in doInBackground, so handler.on is invoked from the
	 * background thread.
	 */
	public static void start(final double lon, final double lat,
			final float precision, final int idVehiculo,
			final int idUsuario, final int tramo, final String token, final SocketHandler handler) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = handler.servidor.getUrl();
					url += "/obtener-saldo-libre";
					String saldoObject = HttpsOperations.postResponseFromServer(url);
					CustomJSONObject object = new CustomJSONObject(saldoObject);
					if (object.getBoolean("correcto")) {
						// A parse failure here is caught below and reported as "error-start".
						float saldo = Float.parseFloat(object.getString("saldo"));
						url = handler.servidor.getUrl();
						url += "/linea-tiempo";
						// One instant serves both as the date sent for the time line and as the
						// start of the cost function, so the two agree.
						Calendar horaIni = handler.getCurrentHour();
						String str = HttpsOperations
								.postResponseFromServer(
										url,
										"tramo",
										String.valueOf(tramo),
										"fecha",
										DateFormats.sdf.format(horaIni
												.getTime()));
						CustomJSONObject obj = new CustomJSONObject(str);

						boolean correcto = obj.getBoolean("correcto");

						if (correcto) {
							CopyOnWriteArrayList<Linea> funcionBinaria = Linea
									.createFromJSONArray(obj
											.getCustomJSONArray("linea"));

							CopyOnWriteArrayList<Linea> funcionCosteTiempo = CrossOperations
									.createCosteTimeFunctionEnhancedWithStartDate(
											horaIni, tramo, funcionBinaria);
							// Uses a fresh server-adjusted time. If the cost already exceeds the
							// balance, no start request is sent.
							float costInicial = CrossOperations
									.giveMeCostForEndDate(
											handler.getCurrentHour(),
											funcionCosteTiempo);
							if (costInicial > saldo) {
								handler.on("saldo-insuficiente", null);
								return null;
							}
							Calendar horaFinCalendar = CrossOperations
									.giveMeEndDateForSaldo(saldo, horaIni,
											funcionCosteTiempo);
							String horaFin = DateFormats.sdf.format(horaFinCalendar
									.getTime());
							// The cost of running to the computed end time is what gets sent as
							// "coste" together with "horafin".
							float coste = CrossOperations.giveMeCostForEndDate(
									horaFinCalendar, funcionCosteTiempo);
							url = handler.servidor.getUrl();
							url += "/start-usuario-aux";
							str = HttpsOperations.postResponseFromServer(url,
									"lon", String.valueOf(lon), "lat",
									String.valueOf(lat), "precision",
									String.valueOf(precision),
									"_id_vehiculo", String.valueOf(idVehiculo),
									"usuario", String.valueOf(idUsuario),
									"coste", String.valueOf(coste), "horafin",
									horaFin, "tramo", String.valueOf(tramo), "token", token);
							CustomJSONObject objectStart = new CustomJSONObject(str);
							// Wrapping the reply as element 0 gives listeners the same shape as
							// socket events, which are read with getCustomJSONObject(0).
							CustomJSONArray array = new CustomJSONArray();
							array.put(objectStart);
							handler.on("start-punto", array);
				
						} else {
							handler.on("error-linea-tiempo", null);
						} 
					} else {
						handler.on("error-saldo", null);
					}
				} catch (Exception e) {
					// Any network, JSON or number failure in the whole sequence ends here as
					// "error-start".
					e.printStackTrace();
					handler.on("error-start", null);
				}

				return null;
			}
		}.execute();
	}
}
