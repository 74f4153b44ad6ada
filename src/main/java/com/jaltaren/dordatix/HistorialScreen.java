/*
 * Shows the current vehicle's parking history for a date range that defaults to the last month.
 * The range is sent through the socket handler, and the "historico" reply arrives in on and is
 * rebuilt into the list. Tapping a row opens a dialog that holds one shared MapView centred on
 * that entry, with a marker. The MapView is created in code, not from the layout, so every
 * lifecycle callback is forwarded to it by hand. Editing either date sends the query again.
 */
package com.jaltaren.dordatix;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltaren.dordatix.adapter.HistoricoAdapter;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.mapbox.MapBoxMixedTileProvider;
import com.jaltaren.dordatix.model.Historico;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.socket.json.CustomJSONArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_historial_screen)
@SuppressLint("SimpleDateFormat")
public class HistorialScreen extends DordaTixActivity{
	@ViewById(R.id.textViewFecha1)
	protected TextView tvFecha1;
	@ViewById(R.id.textViewFecha2)
	protected TextView tvFecha2;
	
	@ViewById(R.id.listView1)
	protected ListView lv;
	
	private HistoricoAdapter adapter;
	
	private Calendar horaini, horafin;
	/**
	 * One shared formatter producing dd/MM/yyyy; SimpleDateFormat keeps mutable state, so it is
	 * used only from the UI-thread callbacks below.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private MapView mapView;
	private static final String MAP_ID = "csar4231.map-pneosroh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here with the saved state so that the lifecycle forwards below and the row-click
		// dialog always find the field set.
		mapView = new MapView(this);
        mapView.onCreate(savedInstanceState);
	}

	@Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
	public void onResume() {
        super.onResume();
        mapView.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@AfterViews
	protected void init() {
		adapter = new HistoricoAdapter(this);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Reads the adapter field at click time; addItems replaces that field, so the
				// click always refers to the list currently shown.
				Historico h = adapter.getItem(pos);

				// The map view is reused, so detach it from any previous dialog
				if (mapView.getParent() != null)
					((ViewGroup) mapView.getParent()).removeView(mapView);
				
				final Dialog dialog = new Dialog(HistorialScreen.this);
				// Clearing the dim flag keeps the history list fully visible behind the map
				// dialog.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(mapView);
		
				// The same GoogleMap survives from one dialog to the next, so clear removes the
				// previous marker and tile overlay; without it overlays would pile up with each
				// tap.
				mapView.getMap().clear();
				
				TileOverlayOptions opts = new TileOverlayOptions().tileProvider(
						new MapBoxMixedTileProvider(HistorialScreen.this, MAP_ID)).zIndex(-4f);
				
				mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
				mapView.getMap().addTileOverlay(opts);
				
				// With no base map type, the tile overlay added above is the only imagery under
				// the marker.
				mapView.getMap().setMapType(GoogleMap.MAP_TYPE_NONE);
				mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(h.getPosicion(), 17f));
				MarkerOptions opc = new MarkerOptions();
				// Hue 180 on the standard hue wheel gives a cyan marker.
				opc.icon(BitmapDescriptorFactory.defaultMarker(180));
				opc.position(h.getPosicion());
				
				mapView.getMap().addMarker(opc);
				dialog.show();
			}
		});
		lv.setAdapter(adapter);
		
		horaini = socketHandler(this).getCurrentHour();
		horafin = socketHandler(this).getCurrentHour();
		// Moves the start back one month, e.g. 15/03 becomes 15/02; on 31/03 Calendar clamps the
		// result to the last day of February.
		horaini.add(Calendar.MONTH, -1);
		tvFecha1.setText(sdf.format(horaini.getTime()));
		tvFecha2.setText(sdf.format(horafin.getTime()));
		ask();
	}
	
	private void ask() {
		// Only sends the request; results arrive later through on under the event name
		// "historico".
		socketHandler.historico(horaini, horafin, LoginScreen.getCurrentVehiculo());
	}

	@Override
	public void on(String event, CustomJSONArray message) {
		// Other events are ignored on this screen.
		if(event.equals("historico")) {
			addItems(message);
		}
	}
	
	@OptionsItem
	protected void homeSelected() {
		finish();
	}
	
	@Override
	@UiThread
	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@UiThread
	protected void addItems(CustomJSONArray message) {
		// A fresh, empty adapter is attached first, so the old rows disappear even when the reply
		// reports failure. Only the first element of the reply is read: its "correcto" flag
		// chooses between the "estacionamiento" array and the error text in "mensaje".
		adapter = new HistoricoAdapter(this);
		lv.setAdapter(adapter);
		boolean b = message.getCustomJSONObject(0).getBoolean("correcto");
		if (b) {
			for (Historico h : Historico
					.fromJSONArray(message.getCustomJSONObject(0)
							.getCustomJSONArray("estacionamiento"), databaseHandler)) {
				adapter.add(h);
			}
			lv.setAdapter(adapter);
		} else {
			showToast(message.getCustomJSONObject(0).getString("mensaje"));
		}
	}

	@Override
	public void onDisconnect() {
		finish();
	}
	
	@Click({R.id.textViewFecha1, R.id.textViewFecha2})
	protected void onClickOnDate(View v) {
		// Tells whether the start or the end label was tapped; the picker opens on that date. Only
		// year, month and day are overwritten, so the time of day from getCurrentHour is kept.
		// Both labels are redrawn before the query is sent again.
		final boolean first = v.getId() == tvFecha1.getId();
		Calendar fecha = first ? this.horaini : this.horafin;
		DatePickerDialog dialog = new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int monthOfYear,
					int dayOfMonth) {
				if(first) {
					HistorialScreen.this.horaini.set(Calendar.YEAR, year);
					HistorialScreen.this.horaini.set(Calendar.MONTH, monthOfYear);
					HistorialScreen.this.horaini.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				} else {
					HistorialScreen.this.horafin.set(Calendar.YEAR, year);
					HistorialScreen.this.horafin.set(Calendar.MONTH, monthOfYear);
					HistorialScreen.this.horafin.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}
				
				HistorialScreen.this.tvFecha1.setText(sdf.format(
						HistorialScreen.this.horaini.getTime()));

				HistorialScreen.this.tvFecha2.setText(sdf.format(
						HistorialScreen.this.horafin.getTime()));
				ask();
			}
		}, fecha.get(Calendar.YEAR),
				fecha.get(Calendar.MONTH),
				fecha.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	@Override
	public void finish() {
		super.finish();
		// Called after finish, so it sets the exit animation used when this screen closes.
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_bottom);
	}
	
}
