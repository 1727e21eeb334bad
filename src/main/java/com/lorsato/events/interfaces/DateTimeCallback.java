/*
 * Hands a selected date and time back as a Calendar.
 */
package com.lorsato.events.interfaces;

import java.util.Calendar;

public interface DateTimeCallback {
	public void selected(Calendar calendar);
}
