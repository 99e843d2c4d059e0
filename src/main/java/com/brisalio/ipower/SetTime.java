/*
 * Turns an EditText into a time field. Typing is disabled, and clicking or focusing the field
 * opens a 24-hour TimePickerDialog whose chosen time is written back as zero-padded "HH:mm".
 */
package com.brisalio.ipower;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

class SetTime implements View.OnFocusChangeListener, View.OnClickListener, TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Taken once at construction, so every dialog opens at that moment's hour and minute, not at
	 * the field's current text.
	 */
	private Calendar myCalendar;
	private EditText editText;
	private Context myCtx;
	
	public SetTime(final EditText editText, Context ctx) {
		super();
		this.editText = editText;
		this.editText.setOnFocusChangeListener(this);		
		this.editText.setOnClickListener(this);
		this.myCalendar = Calendar.getInstance();
		this.myCtx = ctx;
		this.editText.setInputType(InputType.TYPE_NULL);
	}
	
	@Override
	public void onClick(View v) {  
		showTimePickerDlg();
	}
	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if ( hasFocus ) {
			showTimePickerDlg();
		}
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// For example, hour 9 and minute 5 become "09:05".
		editText.setText(String.format("%02d:%02d", hourOfDay, minute));
	}
	
	public void showTimePickerDlg() {
		int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = myCalendar.get(Calendar.MINUTE);
		
		new TimePickerDialog(myCtx, this
				, hour, minute, true
				).show();
	}
}
