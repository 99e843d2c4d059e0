/*
 * Subclasses the platform TimePicker only to give the app its own type, which MyTimePickerDialog's
 * listener receives.
 */
package com.brisalio.ipower;

import android.content.Context;

/**
 * The hour and minute wheel of MyTimePickerDialog; the dialog picks the second beside it.
 */
public class TimePicker extends android.widget.TimePicker {
	public TimePicker(Context context) {
		super(context);
	}
}
