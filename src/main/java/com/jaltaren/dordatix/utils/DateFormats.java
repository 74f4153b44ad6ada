package com.jaltaren.dordatix.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats shared by the app: server dates, tariff times and dates shown to the user.
 */
public class DateFormats {

	/** Parsed and formatted from the UI thread and background threads at once, so one call at a time. */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer to, FieldPosition pos) {
			return super.format(date, to, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};
	public static final SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
	public static final DateFormat legible = new SimpleDateFormat("dd/MM/yyyy HH:mm");
}
