/*
 * Formats dates for display, choosing a shorter form the closer the date is to the current day,
 * and compares dates field by field. The deprecated Date getters it uses read the year, month,
 * day, hour and minute in the device's default time zone.
 */
package com.galvarex.facebookreader.util;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelper {

	/**
	 * Shared by every call; SimpleDateFormat is not thread-safe, so using these from several
	 * threads at once needs outside synchronization.
	 */
	private static SimpleDateFormat timeHourFormat = new SimpleDateFormat("HH:mm");

	private static SimpleDateFormat timeHourSecFormat = new SimpleDateFormat("HH:mm:ss");

	public static String getTimeString(Date dateValue) {
		Date now = new Date();
		// Today shows only hours and minutes, other days of the current year show day and month,
		// and any other year adds a two-digit year.
		if (DateUtils.isToday(dateValue.getTime())) {
			return timeHourFormat.format(dateValue);
		} else if (dateValue.getYear() == now.getYear()) {
			return DateFormat.format("dd.MM", dateValue).toString();
		} else {
			return DateFormat.format("dd.MM.yy", dateValue).toString();
		}
	}

	public static String getDateTimeString(Date dateValue) {
		return DateFormat.format("dd.MM.yyyy", dateValue).toString();
	}

	public static String getHourTimeString(Date dateValue) {
		return timeHourFormat.format(dateValue);
	}

	public static boolean isSameDay(Date dateValue1, Date dateValue2) {
		return dateValue1.getYear() == dateValue2.getYear() && dateValue1.getMonth() == dateValue2.getMonth()
				&& dateValue1.getDate() == dateValue2.getDate();
	}

	/**
	 * Seconds are ignored, so two times within the same minute of the same day count as equal.
	 */
	public static boolean isSameTime(Date dateValue1, Date dateValue2) {
		return isSameDay(dateValue1, dateValue2) && dateValue1.getHours() == dateValue2.getHours()
				&& dateValue1.getMinutes() == dateValue2.getMinutes();
	}

	public static String getHourSecTimeString(Date dateValue) {
		return timeHourSecFormat.format(dateValue);
	}
}
