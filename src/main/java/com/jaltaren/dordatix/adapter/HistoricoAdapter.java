/*
 * Fills list rows with history entries: a date range, a cost and a street name. Views come from
 * item_historico and are recycled through a ViewHandler stored in the view tag. A cost of -1 marks
 * an entry without an end. Such a row shows only the start date and "--" as the cost.
 */
package com.jaltaren.dordatix.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltaren.dordatix.R;
import com.jaltaren.dordatix.model.Historico;
import com.jaltaren.dordatix.utils.DateFormats;

public class HistoricoAdapter extends ArrayAdapter<Historico> {

	private static final String FROM = "De: ";
	private static final String TO = "\nA: ";

	public HistoricoAdapter(Context ctx) {
		super(ctx, 0);
	}

	private class ViewHandler {
		private TextView tvFechas;
		private TextView tvCoste;
		private TextView tvCalle;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A new row is inflated and its three TextViews are looked up once; recycled rows reuse
		// the lookups stored in the tag.
		ViewHandler vh = null;
		if (v == null) {
			v = View.inflate(getContext(), R.layout.item_historico, null);
			vh = new ViewHandler();
			vh.tvFechas = (TextView) v.findViewById(R.id.tv_fechas);
			vh.tvCoste = (TextView) v.findViewById(R.id.tv_coste);
			vh.tvCalle = (TextView) v.findViewById(R.id.tv_calle);
			v.setTag(vh);
		} else {
			vh = (ViewHandler) v.getTag();
		}
		Historico h = getItem(position);

		/* Construimos el campo fecha usando un String Builder*/
		StringBuilder fechaLegible = new StringBuilder();
		fechaLegible.append(FROM);
		fechaLegible.append(DateFormats.legible.format(h.getFechaInicio().getTime()));
		// The "A:" end date is added only when the cost is known, i.e. not -1.
		if(h.getCoste() != -1){
			fechaLegible.append(TO);
			fechaLegible.append(DateFormats.legible.format(h.getFechaFin().getTime()));
		}
		vh.tvFechas.setText(fechaLegible.toString());
		

		/* Construimos el coste a partir de los centimos usando un String Builder*/
		StringBuilder costeLegible = new StringBuilder();
		
		if(h.getCoste() != -1){
			// The cost is in cents: 1234 gives 12 and 34, shown as "12.34€"; 1205 gives 12 and 5,
			// padded to "12.05€".
			int parteEntera = h.getCoste()/100;
			int parteDecimal = h.getCoste()-(parteEntera*100);
			
			costeLegible.append(parteEntera);
			costeLegible.append('.');
			// Only a cent part from 0 to 9 gets the leading zero.
			if (parteDecimal >= 0 && parteDecimal < 10) {
				costeLegible.append('0');
			}
			costeLegible.append(parteDecimal);
			costeLegible.append('€');
		} else {
			costeLegible.append("--");
		}
		vh.tvCoste.setText(costeLegible.toString());
		
		// The street name may contain HTML markup or entities; fromHtml decodes them and toString
		// drops any styling.
		vh.tvCalle.setText(Html.fromHtml(h.getNombreCalle()).toString());
		return v;
	}

}
