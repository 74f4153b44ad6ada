package com.jaltaren.dordatix.utils;

import com.jaltaren.dordatix.model.costes.GestionCoste;

/**
 * Weekday list of a GestionCoste for display, e.g. "lunes, martes, viernes " (trailing space).
 */
public class GestionCosteUtils {

	private static final String[] DIAS = {"lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo"};

	public static String diasFromGestionCoste(GestionCoste gc) {
		StringBuilder str = new StringBuilder();
		for (int dia = 1; dia <= 7; dia++)
			if (gc.contieneDiaSemana(dia))
				str.append(str.length() > 0 ? ", " : "").append(DIAS[dia - 1]);
		return str.append(" ").toString();
	}
}
