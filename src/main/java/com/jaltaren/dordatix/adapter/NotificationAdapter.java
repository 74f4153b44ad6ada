/*
 * Binds Notificacion items to list rows in one of four layouts chosen by the type id. Types 0 and
 * 1 use the normal layout and type 2 the cancellable one, whose button reports to the
 * NotificationListener. Type 3 uses the non-cancellable layout and any other value the cancelled
 * one. A recycled view is reused only when its tagged ViewHandler subclass matches the item's
 * type; otherwise the private getView(int) inflates a new one. Read state then sets the message
 * style and colours, and title, message and date are filled in.
 */
package com.jaltaren.dordatix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jaltaren.dordatix.R;
import com.jaltaren.dordatix.model.Notificacion;

/**
 * Una clase que extiende de {@link ArrayAdapter} y será la encargada de proveer
 * a una {@link ListView} del layout de las notificaciones.
 * 
 */
public class NotificationAdapter extends ArrayAdapter<Notificacion> {
	/**
	 * Holds the looked-up child views; the empty subclasses exist only so instanceof can tell
	 * which layout a recycled view was inflated from.
	 */
	private class ViewHandler {
		TextView tvTitulo;
		TextView tvMensaje;
		TextView tvFecha;
		Button button;
	}

	private class ViewHandlerNormal extends ViewHandler {
	}

	private class ViewHandlerAnulable extends ViewHandler {
	}

	private class ViewHandlerNoAnulable extends ViewHandler {
	}

	private class ViewHandlerAnulada extends ViewHandler {
	}

	/**
	 * Only called from the button of type-2 rows.
	 */
	private final NotificationListener listener;

	public NotificationAdapter(Context context, NotificationListener listener) {
		super(context, 0);
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Notificacion n = getItem(position);
		int tipoNotificacion = n.getIdTipoNotificacion();

		ViewHandler vh;
		if (convertView != null) {
			vh = (ViewHandler) convertView.getTag();
			// Example: a type-2 item given a recycled view tagged ViewHandlerNormal makes
			// wrongAnulable true, so a cancellable layout is inflated instead; type 7 needs a
			// ViewHandlerAnulada tag.
			boolean wrongNormal = (tipoNotificacion == 0 || tipoNotificacion == 1) && !(vh instanceof ViewHandlerNormal);
			boolean wrongAnulable = (tipoNotificacion == 2) && !(vh instanceof ViewHandlerAnulable);
			boolean wrongNoAnulable = (tipoNotificacion == 3) && !(vh instanceof ViewHandlerNoAnulable);
			boolean wrongAnulada = !((tipoNotificacion >= 0) && (tipoNotificacion <= 3)) && !(vh instanceof ViewHandlerAnulada);

			if (wrongNormal || wrongAnulable || wrongNoAnulable || wrongAnulada) {
				convertView = getView(tipoNotificacion);
				vh = (ViewHandler) convertView.getTag();
			}
		} else {
			convertView = getView(tipoNotificacion);
			vh = (ViewHandler) convertView.getTag();
		}

		// The listener is set again on every bind so the button acts on this row's notification,
		// not on one a recycled view showed before.
		if (tipoNotificacion == 2) {
			vh.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onNotificationAction(n);
				}
			});
		}

		// Both branches set typeface and colours, because a recycled view keeps the styling of the
		// item it showed before.
		if (n.getLeido()) {
			vh.tvMensaje.setTypeface(Typeface.DEFAULT);
			vh.tvMensaje.setTextColor(Color.GRAY);
			vh.tvFecha.setTextColor(Color.GRAY);
		} else {
			vh.tvMensaje.setTypeface(Typeface.DEFAULT_BOLD);
			vh.tvMensaje.setTextColor(Color.BLACK);
			vh.tvFecha.setTextColor(Color.BLACK);
		}

		// An empty title falls back to "DordaTix". A null title would throw here.
		if (n.getTitulo().equals(""))
			vh.tvTitulo.setText("DordaTix");
		else
			vh.tvTitulo.setText(n.getTitulo());
		vh.tvMensaje.setText(n.getMensaje());
		vh.tvFecha.setText(n.getFecha());

		return convertView;
	}

	/**
	 * Inflates the layout for the given type, tags it with the matching handler subclass and looks
	 * up the same four ids, whichever layout was picked.
	 */
	private View getView(int tipoNotificacion) {

		ViewHandler vh;
		View convertView;
		if (tipoNotificacion == 0 || tipoNotificacion == 1) {
			convertView = View.inflate(getContext(), R.layout.item_notificacion, null);
			vh = new ViewHandlerNormal();
		} else if (tipoNotificacion == 2) {
			convertView = View.inflate(getContext(), R.layout.item_notificacion_anulable, null);
			vh = new ViewHandlerAnulable();
		} else if (tipoNotificacion == 3) {
			convertView = View.inflate(getContext(), R.layout.item_notificacion_no_anulable, null);
			vh = new ViewHandlerNoAnulable();
		} else {
			convertView = View.inflate(getContext(), R.layout.item_notificacion_anulada, null);
			vh = new ViewHandlerAnulada();
		}
		convertView.setTag(vh);
		vh.tvTitulo = (TextView) convertView.findViewById(R.id.tv_title);
		vh.tvMensaje = (TextView) convertView.findViewById(R.id.tv_description);
		vh.tvFecha = (TextView) convertView.findViewById(R.id.tv_time);
		vh.button = (Button) convertView.findViewById(R.id.button1);

		return convertView;
	}

}
