/*
 * Builds an AlertDialog whose view is an hour and minute TimePicker with a 0 to 59 NumberPicker
 * for the second beside it. Pressing OK hands all three values to the listener. Cancel has no
 * handler and only closes the dialog.
 */
package com.brisalio.ipower;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time picker dialog that also picks the second.
 */
public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
	}

	/**
	 * May be null, in which case OK only closes the dialog.
	 */
	private final OnTimeSetListener m_listener;
	private final TimePicker m_timePicker;
	private final NumberPicker m_secondPicker;

	public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
			int second, boolean is24HourView) {
		super(context);
		m_listener = listener;
		m_timePicker = new TimePicker(context);
		m_timePicker.setIs24HourView(is24HourView);
		m_timePicker.setCurrentHour(hourOfDay);
		m_timePicker.setCurrentMinute(minute);
		m_secondPicker = new NumberPicker(context);
		m_secondPicker.setMinValue(0);
		m_secondPicker.setMaxValue(59);
		m_secondPicker.setValue(second);
		LinearLayout layout = new LinearLayout(context);
		layout.addView(m_timePicker);
		layout.addView(m_secondPicker);
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		// The cast picks the OnClickListener overload of setButton over the Message one, which a
		// bare null would make ambiguous.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button reports a time.
		if (which == BUTTON_POSITIVE && m_listener != null)
			m_listener.onTimeSet(m_timePicker, m_timePicker.getCurrentHour(), m_timePicker.getCurrentMinute(), m_secondPicker.getValue());
	}
}
