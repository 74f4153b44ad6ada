package com.jaltaren.dordatix.fragments.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltaren.dordatix.R;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.utils.mapmatch.MapMatch;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of tramos. tiposTramo and puntosProyectados are indexed the same way as tramos.
 */
public class StartParkingAdapter extends PagerAdapter {

	private final Context context;
	private final OnTramoClickedListener listener;
	private final ArrayList<Tramo> tramos;
	private int[] tiposTramo;
	private LatLng[] puntosProyectados;

	public Context getContext(){
		return this.context;
	}

	/**
	 * tramos starts empty and both arrays stay null, so getCount is 0 until tramos is filled.
	 */
	public StartParkingAdapter(Context context, OnTramoClickedListener listener) {
		this.context = context;
		this.listener = listener;
		this.tramos = new ArrayList<Tramo>();
	}

	public StartParkingAdapter(Context context, OnTramoClickedListener listener,
			List<Tramo> listaTramos, LatLng posicionReal) {
		this(context, listener);
		//Añadimos todos los tramos de la lista obtenida.
		for (int i = 0; i < listaTramos.size(); i++) tramos.add(listaTramos.get(i));
		//Calculamos los tipos de los tramos
		calcTiposTramo();
		//Calculamos los puntos de matching sobre los tramos
		calcPuntosProyectados(posicionReal);
	}
	
	/**
	 * Calcula los puntos proyectados (puntos más cercanos) a la posición real en cada uno de los tramos del listado.
	 * 
	 * @param posicionReal Posición real del cliente.
	 */
	protected void calcPuntosProyectados(LatLng posicionReal){
		// Each point is the tramo point closest to posicionReal, at the same index as its tramo.
		puntosProyectados = new LatLng[tramos.size()];
		for (int i = 0; i < tramos.size(); i++) {
			Tramo tr = tramos.get(i);
			//Nos guardamos el punto proyectado para cada uno de los tramos
			LatLng pos = MapMatch.getPuntoProyectadoEnTramo(posicionReal, tr);
			puntosProyectados[i] = pos;
		}
	}
	
	/**
	 * Calcula los tipos de cada uno de los tramos que están en la lista
	 */
	protected void calcTiposTramo(){
		tiposTramo = new int[tramos.size()];
		for (int i = 0; i < tramos.size(); i++) {
			Tramo tr = tramos.get(i);
			//Nos guardamos el tipo para cada uno de los tramos (-1: tramo con cambio de programación)
			if (tr.getTipo() != -1){
				tiposTramo[i] = tr.getTipo();
			}else{
				//Para los tramos con cambio de programación calculamos el próximo tipo de zona
				int t = tr.calculaProximoTipo();
				tiposTramo[i] = t;
			}
			
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		//Calculamos los tipos de los tramos
		calcTiposTramo();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tramos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.getTag().equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = View.inflate(context, R.layout.drawer_item_second, null);
		final Tramo tramo = tramos.get(position);

		TextView textViewZona = (TextView) v.findViewById(R.id.textView1);
		TextView textViewGrande = (TextView) v.findViewById(R.id.textView2);
		View button1 = v.findViewById(R.id.button1);
		View buttonInfo = v.findViewById(R.id.buttonInfo);
		
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onInfoClicked(tramo);
			}
		});

		// Rellenamos los datos del tramo
		int tipoTramo = tiposTramo[position];
		// 0 means no parking, 1 blue, 2 and 3 green, 4 red. Any other type keeps the layout's
		// default look. The large text is set only for type 0.
		if (tipoTramo == 0) { //Si la calle no tiene parking ponemos el botón en gris y cambiamos texto
			button1.setBackgroundResource(R.drawable.boton_gris);
			textViewGrande.setText("Prohibido aparcar");
			textViewZona.setText("Tramo no disponible");
		} else if (tipoTramo == 1) {
			button1.setBackgroundResource(R.drawable.boton_azul);
			textViewZona.setText("zona azul");
		} else if (tipoTramo == 2 || tipoTramo == 3) {
			button1.setBackgroundResource(R.drawable.boton_verde);
			textViewZona.setText("zona verde");
		} else if (tipoTramo == 4) {
			button1.setBackgroundResource(R.drawable.boton_rojo);
			textViewZona.setText("zona roja (max 1 hora)");
		}

		v.setTag(tramo);
		container.addView(v);

		// Click en el boton Aceptar
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTramoClicked(tramo);
			}
		});

		return tramo;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Tramo tramo = tramos.get(position);
		int pos = -1;
		for (int i = 0; i < container.getChildCount() && pos == -1; i++) {
			View view = container.getChildAt(i);
			if (isViewFromObject(view, tramo))
				pos = i;
		}
		if (pos != -1)
			container.removeViewAt(pos);
	}

	
	public Tramo getTramo(int pos){
		return this.tramos.get(pos);
	}
	
	public LatLng getPuntoProyectado(int pos){
		// The array is filled only by the four-argument constructor. After the two-argument one it
		// is null and this call throws NullPointerException.
		return this.puntosProyectados[pos];
	}
	
	/**
	 * Interfaz que funciona como listener de eventos sobre el tramo.
	 */
	public static interface OnTramoClickedListener{

		/** Método que se lanza cuando el usuario pulsa el botón "Aceptar" para iniciar el estacionamiento sobre el tramo indicado. */
		public void onTramoClicked(Tramo tr);
		
		/** Método que se lanza cuando el usuario pulsa el botón de información. */
		public void onInfoClicked(Tramo tr);

	}
	
}
