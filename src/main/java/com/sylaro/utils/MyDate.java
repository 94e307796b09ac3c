package com.sylaro.utils;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MyDate extends Date implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * A null Long fails when unboxed into Date's long constructor.
	 */
	public MyDate(Long millis)
	{
		super(millis);
	}
	public MyDate(Date date)
	{
		// Only the millisecond value is copied, and a null date throws.
		this.setTime(date.getTime());
	}

	/**
	 * Devuelve la fecha con el día de la semana, en formato "EEEE dd/MM/yyyy".
	 */
	public String stringForDate()
	{
		// Uses the default locale and time zone, so the weekday name follows the device language.
		// A new formatter per call shares no state.
		SimpleDateFormat dateFormater = new SimpleDateFormat("EEEE dd/MM/yyyy");
		return dateFormater.format(this);
	}
	
	/**
	 * Same as stringForDate but without the day of the week
	 */
	public String stringForDateWithoutWeekday()
	{
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
		return dateFormater.format(this);
	}
	
	public String stringThatServerUnderstands()
	{
		// Eight zero-padded digits; month 3 day 5 ends in "0305".
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMdd");
		return dateFormater.format(this);
	}

	protected String stringForHour()
	{
		SimpleDateFormat dateFormater = new SimpleDateFormat("H:mm");
		return dateFormater.format(this);
	}

	/**
	 * @return The date but with the time set to 0:00
	 */
	public Date dateWithNoHour() {
		// Midnight is computed in the default time zone.
		Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(this);
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
    	return cal.getTime();
	}
	
}
