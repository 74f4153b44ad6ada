/*
 * Shows the current vehicle's notifications in a pull-to-refresh list with two tabs, one showing
 * only unread notifications and one showing all of them. It loads them in pages.
 * cargaNotificaciones sends a request through socketHandler, and the reply comes back as a
 * "notificaciones" event in on(), which routes it to refreshComplete on the UI thread to append
 * the items. currentIndex is shared by loading, tab switching and item clicks, and it decides
 * where the next page starts. Annulling a denuncia is a chain of requests: onNotificationAction
 * asks for the price, precioDenuncia receives it, anular asks the user to confirm, and
 * denunciaAnulada reloads the list.
 */
package com.jaltaren.dordatix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltaren.dordatix.adapter.NotificationAdapter;
import com.jaltaren.dordatix.adapter.NotificationListener;
import com.jaltaren.dordatix.adapter.UnreadNotificationAdapter;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.model.Notificacion;
import com.jaltaren.dordatix.socket.HttpsOperations;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class NotificationScreen extends DordaTixActivity implements NotificationListener {

	/**
	 * Page size passed with currentIndex on each request.
	 */
	private final int OFFSET = 10;

	/**
	 * Formats the annulment amount with two decimals, for example 5 becomes "5.00" and 0.5 becomes
	 * "0.50", using the default locale's decimal separator.
	 */
	private static final DecimalFormat df = new DecimalFormat("#0.00");

	/**
	 * Either an UnreadNotificationAdapter or a NotificationAdapter, and its type decides which
	 * server query cargaNotificaciones sends.
	 */
	private ArrayAdapter<Notificacion> adapter;

	@ViewById(R.id.listView1)
	protected PullToRefreshListView listView;

	@ViewById(android.R.id.tabhost)
	protected TabHost tabs;

	private ProgressDialog dialog;

	/**
	 * 1-based position of the next notification to request; it is increased once per loaded item,
	 * so after a first page of 10 it is 11.
	 */
	private int currentIndex = 1;

	/**
	 * Set by onNotificationAction so the confirm button in anular knows which notification to
	 * annul.
	 */
	private Notificacion currentNotification;

	@Override
	public void on(String event, CustomJSONArray message) {

		if (event.equals("notificaciones")) {
			refreshComplete(message);
		} else if (event.equals("notificacion-marcada")) {
			notifyDataSetChanged();
		} else if (event.equals("denuncia-anulada")) {
			denunciaAnulada(message);
		} else if (event.equals("precio-denuncia")) {
			precioDenuncia(message);
		}

	}

	@UiThread
	protected void denunciaAnulada(CustomJSONArray message) {
		CustomJSONObject object = message.getCustomJSONObject(0);
		boolean correcto = object.getBoolean("correcto");
		String mensaje = object.getString("mensaje");

		// On success the balance is refreshed and the list is rebuilt from index 1, since the
		// annulled item's state has changed.
		if (correcto) {
			showToast("Denuncia anulada correctamente");
			socketHandler.consultarSaldo();
			adapter.clear();
			currentIndex = 1;
			cargaNotificaciones();
		} else {
			showToast(mensaje);
		}
	}

	@UiThread
	protected void precioDenuncia(CustomJSONArray message) {
		CustomJSONObject object = message.getCustomJSONObject(0);
		boolean correcto = object.getBoolean("correcto");

		if (correcto) {
			// The server sends the amount as a string inside "anulacion", so it is parsed before
			// anular formats it.
			double importe = Double.parseDouble(object
					.getCustomJSONObject("anulacion").getString(
							"n_importe_anulacion"));
			anular(importe);
		} else {
			showToast(object.getString("mensaje"));
		}
	}

	@Override
	@UiThread
	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@UiThread
	protected void anular(double importe) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Anulación de denuncia");
		builder.setMessage("El importe de la anulación es de:\n\n"
				+ df.format(importe) + " Euros");
		builder.setPositiveButton("Anular", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				HttpsOperations.anularDenuncia(
						currentNotification.getCodRelacion(), socketHandler);
			}
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog b = builder.show();

		// Center the message
		TextView textView = (TextView) b.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	@UiThread
	protected void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	@UiThread
	protected void refreshComplete(CustomJSONArray message) {
		CustomJSONObject object = message.getCustomJSONObject(0);

		// A reply without "correcto", or with it false, is treated as a failure and its "mensaje"
		// is shown.
		if (object.has("correcto") && object.getBoolean("correcto")) {
			ArrayList<Notificacion> nots = Notificacion
					.createFromJSONArray(object
							.getCustomJSONArray("notificaciones"));

			for (Notificacion not : nots) {
				currentIndex += 1;
				adapter.add(not);
			}
			// Both branches end the pull gesture so the refresh indicator does not stay visible.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		} else {
			listView.onRefreshComplete();
			showToast(object.getString("mensaje"));
		}

		if (dialog != null)
			dialog.dismiss();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_notification_screen);

		setTitle("Notificaciones para "
				+ LoginScreen.getCurrentVehiculo().getMatricula());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its header row in position, so one is subtracted
				// to get the adapter index.
				Notificacion notificacion = adapter.getItem(position - 1);
				if (adapter instanceof UnreadNotificationAdapter) {
					socketHandler.marcaNotificacionComoLeida(notificacion
							.getId());
					// A row that is marked read leaves the unread list on the server too, so the
					// next page must start one earlier.
					currentIndex -= 1;
					adapter.remove(notificacion);
				} else if (adapter instanceof NotificationAdapter) {
					// In the "all" tab a click toggles the read flag instead of removing the row.
					if (notificacion.getLeido()) {
						socketHandler.marcaNotificacionComoNoLeida(notificacion
								.getId());
						notificacion.setLeido(false);
					} else {
						socketHandler.marcaNotificacionComoLeida(notificacion
								.getId());
						notificacion.setLeido(true);
					}
				}

				notifyDataSetChanged();
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from the first notification; pull-up keeps currentIndex and
				// appends the next page.
				if (adapter != null)
					adapter.clear();
				currentIndex = 1;
				cargaNotificaciones();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				cargaNotificaciones();
			}
		});

		tabs.setup();

		TabHost.TabSpec tab1 = tabs.newTabSpec("1");
		tab1.setIndicator("No leídas");
		tab1.setContent(R.id.tab1);
		tabs.addTab(tab1);

		TabHost.TabSpec tab2 = tabs.newTabSpec("2");
		tab2.setIndicator("Todas");
		// Both tabs share the same content view; only the adapter swapped in by the tab listener
		// differs.
		tab2.setContent(R.id.tab1);
		tabs.addTab(tab2);

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				currentIndex = 1;
				if (tabId.equals("2")) {
					// A fresh adapter starts an empty list, which is why currentIndex is reset
					// just above.
					adapter = new NotificationAdapter(NotificationScreen.this,
							NotificationScreen.this);
				} else {
					adapter = new UnreadNotificationAdapter(
							NotificationScreen.this, NotificationScreen.this);
				}
				listView.setAdapter(adapter);
				cargaNotificaciones();
			}
		});

		tabs.getTabWidget().setCurrentTab(0);
		// adapter is still null here, so cargaNotificaciones creates the unread adapter for the
		// first load.
		cargaNotificaciones();
	}

	protected void cargaNotificaciones() {
		// One progress dialog is reused across loads and dismissed by refreshComplete.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setTitle("DordaTix");
			dialog.setMessage("Cargando notificaciones");
		}
		dialog.show();

		if (adapter == null) {
			adapter = new UnreadNotificationAdapter(NotificationScreen.this,
					NotificationScreen.this);
			listView.setAdapter(adapter);
		}

		if (adapter instanceof NotificationAdapter) {
			socketHandler.getTodasLasNotificaciones(currentIndex, OFFSET);
		} else {
			socketHandler.getNotificacionesNoLeidas(currentIndex, OFFSET);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.come_from_behind,
				R.anim.slide_out_bottom);
	}

	@OptionsItem
	protected void homeSelected() {
		finish();
	}

	@Override
	public void onDisconnect() {
		finish();
	}

	@Override
	public void onNotificationAction(Notificacion n) {
		this.currentNotification = n;
		HttpsOperations.getPrecioDenuncia(this.currentNotification.getCodRelacion(), socketHandler);
	}

}
