package com.jaltaren.dordatix.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date formats shared by the app: server dates, tariff times and dates shown to the user.
 */
public class DateFormats {

	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
	public static final SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
	public static final DateFormat legible = new SimpleDateFormat("dd/MM/yyyy HH:mm");
}
