/*
 * Sends form-encoded POST requests to the server whose base URL the SocketHandler supplies, always
 * on port 1337, and turns each JSON reply into events on that handler. Most public methods wrap a
 * request in an AsyncTask started through execute. The task appends an endpoint path to
 * handler.servidor.getUrl() and calls postResponseFromServer. It then wraps the parsed reply in a
 * one-element CustomJSONArray and passes it to handler.on under a success event name, or usually
 * passes an empty array under an error event name when anything throws. The methods ending in
 * Directly, and getEstadoZonas, do the same work on the calling thread instead. String-pair
 * requests share one OkHttpClient, while the JSON-object overload opens its own
 * HttpsURLConnection.
 */
package com.jaltaren.dordatix.socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltaren.dordatix.model.Vehiculo;
import com.jaltaren.dordatix.utils.DateFormats;
import com.google.android.gcm.GCMRegistrar;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class HttpsOperations {

	/**
	 * Shared by every call of the varargs postResponseFromServer, from whichever worker thread
	 * runs it; each call opens a fresh connection from it with client.open.
	 */
	private static OkHttpClient client = new OkHttpClient();

	/**
	 * Sends the credentials, the given token and tipo fixed to "1" to /login-usuario. Unlike the
	 * other callbacks, the reply is nested under a "datos" key, so listeners of resultado-login
	 * read the reply from the first element's datos field. Any failure, including a reply that is
	 * not JSON, yields error-login with an empty array.
	 */
	public static void login(final String email, final String password,
			final String token, final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/login-usuario";
				String resultado = "";
				try {

					resultado = postResponseFromServer(url, "mail", email,
							"pass", password, "tipo", "1", "token", token);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONObject datos = new CustomJSONObject();
					datos.put("datos", result);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(datos);
					handler.on("resultado-login", resultado_def);
				} catch (Exception e) {
					e.printStackTrace();
					handler.on("error-login", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Runs each task on its own new pool with 60 core threads, at most 80 threads, a 10-second
	 * keep-alive and a queue for 80 tasks, though only this one task is submitted to it.
	 */
	@SuppressLint("InlinedApi")
	private static void execute(AsyncTask<Void, Void, Void> task) {
		// Falls back to the default executor where executeOnExecutor is missing
		try {
			BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>(
					80);
			ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10,
					TimeUnit.SECONDS, blockingQueue);
			// executeOnExecutor has to come before shutdown: shutdown refuses later submissions
			// but still lets the already accepted task run to completion.
			task.executeOnExecutor(executor);
			executor.shutdown(); // its thread ends once the task is done
		} catch (NoSuchMethodError e) {
			task.execute();
		}
	}

	/**
	 * Reports a stop at a location. Coordinates and cost are sent as their String.valueOf text, so
	 * lon -3.7 becomes "-3.7", and the point id goes under _id. The reply arrives as
	 * punto-cambiado and failures as error-stop, the same events sendStopPost raises, so one
	 * listener serves both paths.
	 */
	public static void stop(final double lon, final double lat,
			final String myOwnPointId,final float coste, final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/stop-usuario-aux";
				String resultado = "";
				try {
					String lonSt = String.valueOf(lon);
					String latSt = String.valueOf(lat);
					String costeSt = String.valueOf(coste);
					resultado = postResponseFromServer(url, "lon", lonSt, "lat",
							latSt, "_id", myOwnPointId,"coste",costeSt);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray().put(result);
					handler.on("punto-cambiado",resultado_def);
				} catch (Exception e) {
					e.printStackTrace();
					handler.on("error-stop", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Builds the same four fields that stop sends, as an object that can be kept and later given
	 * to sendStopPost; it makes no network call itself.
	 */
	public static CustomJSONObject getStopPost(double lon, double lat,
			String myOwnPointId, float coste){
		CustomJSONObject post = new CustomJSONObject();
		post.put("lon", String.valueOf(lon));
		post.put("lat", String.valueOf(lat));
		post.put("_id", myOwnPointId);
		post.put("coste", String.valueOf(coste));
		return post;
	}

	/**
	 * Posts an object prepared by getStopPost through the CustomJSONObject overload, which goes
	 * via postResponseFromServer2 rather than the shared OkHttp client. That path casts the
	 * connection to HttpsURLConnection, so the server URL must be https; with plain http the
	 * ClassCastException is caught and reported as error-stop. No stack trace is printed here,
	 * unlike in stop.
	 */
	public static void sendStopPost(final CustomJSONObject post, final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/stop-usuario-aux";
				String resultado = "";
				try{
					resultado = postResponseFromServer(url,post);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("punto-cambiado", resultado_def);
				}catch(Exception e){
					handler.on("error-stop", new CustomJSONArray());
				}
				return null;
			}

			// Left empty because the result already reached the handler from doInBackground on the
			// worker thread.
			protected void onPostExecute(Void aVoid) {
			}

		});
	}

	/**
	 * Posts an empty body to /obtener-saldo-libre and reports saldo or error-saldo;
	 * getSaldoDirectly uses the same endpoint synchronously.
	 */
	public static void getSaldo(final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/obtener-saldo-libre";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("saldo", resultado_def);
				} catch (Exception e) {
					e.printStackTrace();
					handler.on("error-saldo", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Synchronous form of getSaldo. It runs the request on the caller's thread and returns the
	 * one-element array, or null on any failure, instead of firing an event. Call it off the main
	 * thread: Android rejects network work there, and that exception would surface only as null.
	 */
	public static CustomJSONArray getSaldoDirectly(final SocketHandler handler) {
		String url = handler.servidor.getUrl();
		url += "/obtener-saldo-libre";
		String resultado = "";
		CustomJSONArray resultado_def = null;
		try {
			resultado = postResponseFromServer(url);
			CustomJSONObject result = new CustomJSONObject(resultado);
			resultado_def = new CustomJSONArray();
			resultado_def.put(result);
		} catch (Exception e) {
			e.printStackTrace();
			resultado_def = null;
		}
		return resultado_def;
	}

	/**
	 * Sends the tramo number as decimal text, so 4 becomes "4", and the date formatted by
	 * DateFormats.sdf. It returns null on failure, including a null fecha, whose getTime call
	 * throws inside the try.
	 */
	public static CustomJSONArray getLineaTiempoDirectly(int tramo,
			Calendar fecha, final SocketHandler handler) {
		String url = handler.servidor.getUrl();
		url += "/linea-tiempo";
		String resultado = "";
		CustomJSONArray resultado_def = null;
		try {
			resultado = postResponseFromServer(url, "tramo", "" + tramo,
					"fecha", DateFormats.sdf.format(fecha.getTime()));
			CustomJSONObject result = new CustomJSONObject(resultado);
			resultado_def = new CustomJSONArray();
			resultado_def.put(result);
		} catch (Exception e) {
			e.printStackTrace();
			resultado_def = null;
		}
		return resultado_def;
	}

	/**
	 * Fetches /hora synchronously with no form fields, with the same null-on-failure contract as
	 * getSaldoDirectly.
	 */
	public static CustomJSONArray getHoraDirectly(final SocketHandler handler) {
		String url = handler.servidor.getUrl();
		url += "/hora";
		String resultado = "";
		CustomJSONArray resultado_def = null;
		try {
			resultado = postResponseFromServer(url);
			CustomJSONObject result = new CustomJSONObject(resultado);
			resultado_def = new CustomJSONArray();
			resultado_def.put(result);
		} catch (Exception e) {
			e.printStackTrace();
			resultado_def = null;
		}
		return resultado_def;
	}

	/**
	 * Loads /info and reports it as info-multiple; failures go to error-info without a stack
	 * trace.
	 */
	public static void getAnuncios(final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/info";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("info-multiple", resultado_def);
				} catch (Exception e) {
					handler.on("error-info", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Requests /calles and fires puntos-por-calles, the same event getEstadoCiudad raises for its
	 * calles part, so that listener must accept either source.
	 */
	public static void getEstadoCalles(final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/calles";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("puntos-por-calles", resultado_def);
				} catch (Exception e) {
					handler.on("error-puntos-por-calles", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Fetches the whole city state in one request and fans it out into three separate events.
	 */
	public static void getEstadoCiudad(final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/consultar-estado-ciudad";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url);
					CustomJSONObject result = new CustomJSONObject(resultado);
					// A reply without correcto, or with it false, skips the split and is forwarded
					// whole under the generic error event.
					boolean correcto = result.optBoolean("correcto", false);
					if (correcto) {
						CustomJSONArray tramos = result
								.getCustomJSONArray("tramos");
						CustomJSONArray zonas = result
								.getCustomJSONArray("zonas");
						CustomJSONArray calles = result
								.getCustomJSONArray("calles");
						// Each part gets its own object holding just its array plus a copy of
						// correcto, as in {"tramos":[...],"correcto":true}, so each listener sees
						// one array and the flag.
						CustomJSONObject tramos_json = new CustomJSONObject();
						tramos_json.put("tramos", tramos);
						tramos_json.put("correcto", result.getBoolean("correcto"));
						CustomJSONArray resultado_tramos = new CustomJSONArray();
						resultado_tramos.put(tramos_json);
						CustomJSONObject zonas_json = new CustomJSONObject();
						zonas_json.put("zonas", zonas);
						zonas_json.put("correcto", result.getBoolean("correcto"));
						CustomJSONArray resultado_zonas = new CustomJSONArray();
						resultado_zonas.put(zonas_json);
						CustomJSONObject calles_json = new CustomJSONObject();
						calles_json.put("calles", calles);
						calles_json.put("correcto", result.getBoolean("correcto"));
						CustomJSONArray resultado_calles = new CustomJSONArray();
						resultado_calles.put(calles_json);
						// Events fire in the fixed order calles, zonas, then tramos, all from this
						// worker thread.
						handler.on("puntos-por-calles", resultado_calles);
						handler.on("puntos-por-zonas", resultado_zonas);
						handler.on("lista-tramos", resultado_tramos);
					} else {
						CustomJSONArray resultado_def = new CustomJSONArray();
						resultado_def.put(result);
						handler.on("error", resultado_def);
					}
				} catch (Exception e) {
					// Any exception, including a reply that fails to parse, is reported as
					// error-estado-ciudad with an empty array.
					handler.on("error-estado-ciudad",
							new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Requests /tramos and fires lista-tramos, the event getEstadoCiudad also uses for its tramos
	 * part.
	 */
	public static void getEstadoTramos(final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/tramos";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("lista-tramos", resultado_def);
				} catch (Exception e) {
					handler.on("error-lista-tramos",
							new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Posts the mail address, URL-encoded by postResponseFromServer, and reports reseteo-clave or
	 * error-reseteo-clave.
	 */
	public static void resetPassword(final String mail,
			final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/resetear-clave?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "mail", mail);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("reseteo-clave", resultado_def);
				} catch (Exception e) {
					handler.on("error-reseteo-clave", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Unlike its neighbours this method is not wrapped in execute. The request runs, and
	 * handler.on fires, on the calling thread, which therefore must not be Android's main thread.
	 */
	public static void getEstadoZonas(final SocketHandler handler) {
		String url = handler.servidor.getUrl();
		url += "/zonas";
		String resultado = "";
		try {
			resultado = postResponseFromServer(url);
			CustomJSONObject result = new CustomJSONObject(resultado);
			CustomJSONArray resultado_def = new CustomJSONArray();
			resultado_def.put(result);
			handler.on("puntos-por-zonas", resultado_def);
		} catch (Exception e) {
			handler.on("error-puntos-por-zonas", new CustomJSONArray());
		}
	}

	/**
	 * Failure is reported through the same legalidad event as success. It carries a built reply
	 * whose correcto is false and whose errmsg is "E0000", so a listener handles a single event
	 * and reads the outcome from correcto.
	 */
	public static void checkVersionLegality(final String version,
			final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/comprobar-version";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "version", version);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("legalidad", resultado_def);
				} catch (Exception e) {
					CustomJSONArray resultado_def = new CustomJSONArray();
					CustomJSONObject result = new CustomJSONObject();
					result.put("correcto", false);
					result.put("errmsg", "E0000");
					resultado_def.put(result);
					handler.on("legalidad", resultado_def);
				}
				return null;
			}
		});
	}

	/**
	 * Sends the vehicle id as decimal text under _id_vehiculo, so 12 becomes "12", and reports
	 * datos-punto or error-datos-punto.
	 */
	public static void getEstadoUsuario(final int idVehiculo,
			final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/estado-usuario?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "_id_vehiculo", ""
							+ idVehiculo);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("datos-punto", resultado_def);
				} catch (Exception e) {
					handler.on("error-datos-punto", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Page-based history, with index and offset sent as decimal text. Both getHistorico overloads
	 * post to /historico-usuario and fire historico, so the listener cannot tell from the event
	 * which form produced a reply.
	 */
	public static void getHistorico(final int index, final int offset,
			final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/historico-usuario?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "index", index
							+ "", "offset", offset + "");
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("historico", resultado_def);
				} catch (Exception e) {
					handler.on("error-historico", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Time-range history: both calendars are formatted with DateFormats.sdf and the vehicle id is
	 * sent as text. A null vehiculo or calendar throws inside the try and becomes error-historico.
	 */
	public static void getHistorico(final Calendar horaini,
			final Calendar horafin, final Vehiculo vehiculo,
			final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/historico-usuario?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "horaini",
							DateFormats.sdf.format(horaini.getTime()),
							"horafin", DateFormats.sdf.format(horafin.getTime()),
							"vehiculo", vehiculo.getId() + "");
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("historico", resultado_def);
				} catch (Exception e) {
					handler.on("error-historico", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Fetches /last-terminos with no fields. The debug logs record when the reply is handed to
	 * handler.on and the message of any failure, which is then reported as error-terminos.
	 */
	public static void lastTerminos(final SocketHandler handler){
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/last-terminos";
				String resultado = "";
				try{
					resultado = postResponseFromServer(url);
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					Log.d("TERMINOS","RETURN SERVER RESPONSE" +
							" -> handler.ON()");
					handler.on("last-terminos",resultado_def);
				}catch(Exception e){
					Log.d("TERMINOS","EXCEPCION RESPUESTA LAST"
							+ " TERMINOS" + e.getMessage());
					e.printStackTrace();
					handler.on("error-terminos", new CustomJSONArray());
				}
				return null;
			}

		});
	}

	/**
	 * Posts the terms id as id_term and reports the reply as asignar-terminos. Failures are logged
	 * with their message before error-asignar-terminos is fired.
	 */
	public static void asignarTerminos(final int id_term,SocketHandler handler){
		execute(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						String url = handler.servidor.getUrl();
						url += "/asignar-terminos";
						String resultado = "";

						try{
							resultado = postResponseFromServer(url,
									"id_term",id_term+"");
							CustomJSONObject result = new CustomJSONObject(resultado);
							CustomJSONArray resultado_def = new CustomJSONArray();
							resultado_def.put(result);
							handler.on("asignar-terminos",resultado_def);
							return null;
						}catch(Exception e){
							Log.d("TERMINOS","ERROR ASIGNAR TERMINOS: " +
									e.getMessage());
							handler.on("error-asignar-terminos", new CustomJSONArray());
						}
						return null;
					}
				}
		);
	}

	/**
	 * Sends id_denuncia as decimal text and fires denuncia-anulada or error-anular-denuncia.
	 */
	public static void anularDenuncia(final int idDenuncia,SocketHandler handler)
	{
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/anular-denuncia?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "id_denuncia", idDenuncia+ "");
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("denuncia-anulada", resultado_def);
				}
				catch (Exception e) {
					handler.on("error-anular-denuncia", new CustomJSONArray()); }
				return null;
			}
		});
	}

	/**
	 * Queries /comprobar-anulacion-denuncia with the same id_denuncia field that anularDenuncia
	 * sends, reporting precio-denuncia or error-precio-denuncia.
	 */
	public static void getPrecioDenuncia(final int idDenuncia,SocketHandler handler)
	{
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/comprobar-anulacion-denuncia?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url, "id_denuncia", idDenuncia+ "");
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("precio-denuncia", resultado_def);
				}
				catch (Exception e) {
					handler.on("error-precio-denuncia", new CustomJSONArray()); }
				return null;
			}
		});
	}

	/**
	 * Lists notifications page by page, with noLeidos sent as "S" or "N" in no_leidos. The whole
	 * body, URL building included, sits inside the try, so a null vehiculo ends as
	 * error-notificaciones.
	 */
	public static void getNots(final boolean noLeidos,final int index,
			final int offset,final Vehiculo vehiculo,
			final SocketHandler handler) {
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try{
					String url = handler.servidor.getUrl();
					url += "/lista-notificaciones?";
					String resultado = "";
					resultado = postResponseFromServer(url,
							"index",index+"",
							"offset",offset+"",
							"no_leidos", noLeidos ? "S" : "N",
							"vehiculo",vehiculo.getId()+"");
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("notificaciones", resultado_def);
				}catch(Exception e){
					e.printStackTrace();
					handler.on("error-notificaciones", new CustomJSONArray());
				}
				return null;
			}
		});
	}

	/**
	 * Sets a notification's read flag, sending leida as "S" or "N" in leido, the same S/N encoding
	 * getNots uses.
	 */
	public static void marcaNot(final boolean leida,final int id,
			final SocketHandler handler){
		execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String url = handler.servidor.getUrl();
				url += "/marcar-notificacion?";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url,
							"leido",leida ? "S" : "N",
							"notificacion",id+"");
					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("notificacion-marcada", resultado_def);
				} catch (Exception e) {
					handler.on("error-marcar-notificacion", new CustomJSONArray());
				}
				return null;
			}
		});

	}

	/**
	 * Sends the last update stamp with tipo "1", as login does. The GCM registration id is read
	 * from context when the task runs, so the server gets the id current at request time.
	 */
	public static void actualizar(final Context context,
			final SocketHandler handler,final String lastUpdate){
		execute(new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				String url = handler.servidor.getUrl();
				url += "/actualizar";
				String resultado = "";
				try {
					resultado = postResponseFromServer(url,
							"fecha",lastUpdate,
							"token", GCMRegistrar.getRegistrationId(context),
							"tipo","1");

					CustomJSONObject result = new CustomJSONObject(resultado);
					CustomJSONArray resultado_def = new CustomJSONArray();
					resultado_def.put(result);
					handler.on("actualizacion", resultado_def);
				}catch(Exception e){
					handler.on("error-actualizacion",new CustomJSONArray());
				}
				return null;
			}
		});
	}

	// Posts the key/value pairs to the same host on port 1337
	public static String postResponseFromServer(String urlServer,
			String... values) throws Exception {
		// values must alternate key then value. An odd count makes the loop read past the end and
		// throw ArrayIndexOutOfBoundsException before anything is sent.
		String result = "";

		URL url = new URL(urlServer);
		URL fixedUrl;
		fixedUrl = new URL(url.getProtocol(), url.getHost(), 1337,
				url.getFile());
		HttpURLConnection connection = client.open(fixedUrl);
		// Connecting and reading each wait at most 7000 ms; a timeout throws, and callers turn it
		// into their error event.
		connection.setConnectTimeout(7000);
		connection.setReadTimeout(7000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		String postValues = "";
		// The loop advances i twice per pass, once inside the expression, so each pass joins one
		// pair. Only values are URL-encoded, and a null value goes as the text null. For example,
		// ("mail","a b","tipo","1") builds "mail=a+b&tipo=1&".
		for (int i = 0; i < values.length; i++) {
			postValues += values[i++] + "="
					+ URLEncoder.encode(String.valueOf(values[i]), "UTF-8") + "&";
		}
		// Strips the trailing "&". With no pairs the body stays empty and a zero-length POST is
		// sent.
		if (postValues.contains("&")) {
			postValues = postValues.substring(0,
					postValues.lastIndexOf("&"));
		}
		// The fixed length must equal the bytes PrintWriter writes; both use the platform default
		// charset, so they agree for the same string.
		connection.setFixedLengthStreamingMode(postValues.getBytes().length);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.connect();
		PrintWriter out = new PrintWriter(connection.getOutputStream());
		out.print(postValues);
		out.close();
		InputStream is = null;
		// When getErrorStream returns a stream, the server's error body is read instead of the
		// normal one, so callers still get text to parse and judge by its content.
		if (connection.getErrorStream() == null) {
			is = connection.getInputStream();
		} else {
			is = connection.getErrorStream();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String inputLine;
		// Lines are concatenated with their line breaks dropped, so a multi-line reply arrives as
		// one string.
		while ((inputLine = in.readLine()) != null) {
			result += inputLine;
		}
		connection.disconnect();
		// Every reply body is written to the debug log under the tag RESPUESTA SERVIDOR.
		Log.d("RESPUESTA SERVIDOR", result);
		return result;
	}

	/**
	 * Sends the same kind of form post, built from a CustomJSONObject's entries, with each value
	 * read by getString and then URL-encoded. It opens the connection through URL.openConnection
	 * rather than the shared client and casts it to HttpsURLConnection. It sets no timeouts and
	 * reads only the input stream, so an error status throws IOException instead of returning a
	 * body.
	 */
	public static String postResponseFromServer2(String urlServer,
			CustomJSONObject values) throws IOException {
		String result = "";
		URL url = new URL(urlServer);
		URL fixedUrl;
		fixedUrl = new URL(url.getProtocol(), url.getHost(), 1337,
				url.getFile());
		HttpsURLConnection connection = (HttpsURLConnection) fixedUrl
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		String postValues = "";

		for (String key : values.keySet()) {
			String value = values.getString(key);
			postValues += key + "="
					+ URLEncoder.encode(String.valueOf(value), "UTF-8") + "&";
		}
		// values must hold at least one entry, since this cut relies on the trailing "&" that each
		// entry adds.
		postValues = postValues.substring(0, postValues.lastIndexOf("&"));
		connection.setFixedLengthStreamingMode(postValues.getBytes().length);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.connect();
		PrintWriter out = new PrintWriter(connection.getOutputStream());
		out.print(postValues);
		out.close();
		InputStream is = connection.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			result += inputLine;
		}
		connection.disconnect();
		return result;
	}
	
	/**
	 * This overload is chosen when callers pass a CustomJSONObject, as sendStopPost does, and it
	 * only forwards to postResponseFromServer2.
	 */
	public static String postResponseFromServer(String urlServer,
			CustomJSONObject values) throws IOException {
		return postResponseFromServer2(urlServer, values);
	}

}
