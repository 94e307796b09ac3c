/*
 * Date subclass that formats its instant for display and for the server with SimpleDateFormat in
 * the default locale and time zone, building a new formatter on every call.
 */
package com.sylaro.ventamovil.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDate extends Date implements Serializable {

	private static final long serialVersionUID = 1L;

	public MyDate(Long millis) {
		super(millis);
	}
	
	public MyDate(Date date) {
		// Copies the instant of date, which must be non-null.
		setTime(date.getTime());
	}

	
	public String stringForDate() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("EEEE dd/MM/yyyy");
		return dateFormater.format(this);
	}

	public String stringForDateWithoutWeekday() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
		return dateFormater.format(this);
	}

	/**
	 * Eight digits, year then month then day, each zero-padded.
	 */
	public String stringThatServerUnderstands() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMdd");
		return dateFormater.format(this);
	}

	/**
	 * Hours run 00–23, so half past three in the afternoon gives "15:30".
	 */
	public String stringForHour() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm");
		return dateFormater.format(this);
	}
	
	/**
	 * Devuelve el mismo dia sin hora
	 */
	public Date dateWithNoHour() {
		// Truncates to midnight of the same day in the default time zone and returns a plain Date,
		// not a MyDate.
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();		
	}
}
