/*
 * A full-screen dialog that edits one entry of the schedule list held by the activity's schedule
 * page and sends the edited entry back to it. onCreate picks up that list and the zero-based entry
 * index from the arguments. onCreateView fills the form from the entry: repeat mode, dates,
 * weekdays, action time, and for each of eight ports an enabled box, an action spinner and a cycle
 * time. Which rows and spinner choices appear depends on the device's type string, port count and
 * digital output count. Pressing OK reads every control back, encodes the entry as a
 * "schedule=...&cycle_time=..." request string and passes it with the index to the schedule page's
 * setSchedule; Cancel only dismisses.
 */
package com.brisalio.ipower;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SchEditDialogFragment extends DialogFragment{
	/**
	 * Zero-based position of the edited entry in m_sList; every read from the list uses it, and
	 * the entry number sent to the device is this value plus one.
	 */
	private int m_id;
	/**
	 * Schedule list belonging to the schedule page; this dialog only reads it to prefill the form
	 * and never changes it directly.
	 */
	List<Schedule> m_sList;
	DeviceCtrlActivity m_activity;
	/**
	 * Adapter over actList, shared by every spinner that is not a digital output row.
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * Two-choice adapter for digital output rows, created only when the device reports at least
	 * one digital output.
	 */
	private ArrayAdapter<String> adapterDo;
	private List<String> actList = new ArrayList<String>();
	private List<String> actListDo= new ArrayList<String>();
	
    /**
     * id must be a valid index into the schedule page's list, because onCreateView reads that
     * entry without a bounds check.
     */
    public static SchEditDialogFragment newInstance(int id) {
       	SchEditDialogFragment f = new SchEditDialogFragment();

        // Supply the schedule id as an argument.
        Bundle args = new Bundle();
        args.putInt("sch_id", id);
        f.setArguments(args);
        
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
        
        // Applies a full-screen light theme without an action bar before the dialog is created.
        setStyle(style, theme);
        // The host must be a DeviceCtrlActivity, or the cast throws; its pager adapter must
        // already hold the schedule page whose list is read next.
        m_activity = (DeviceCtrlActivity)getActivity();
        m_sList = m_activity.mSectionsPagerAdapter.scheduleFragment.getScheduleList();
        Bundle args = getArguments();
        // Without arguments m_id stays 0, so the first entry is edited; a bundle without the key
        // also yields 0.
        if (args != null){
        	m_id = args.getInt("sch_id");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	  // One formatter serves the date fields and, after a pattern switch further down, the
    	  // action time field.
    	  final SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");
    	  getDialog().setTitle(R.string.title_activity_sch_edit);
    	  View dialogView = inflater.inflate(R.layout.sch_edit, container, false);
          
    	  final RadioButton rbOnce = (RadioButton) dialogView.findViewById(R.id.rb_once);
          final RadioButton rbEveryDay = (RadioButton) dialogView.findViewById(R.id.rb_every_day);
          final RadioButton rbEveryWeek = (RadioButton) dialogView.findViewById(R.id.rb_every_week);
          final LinearLayout fromToLayout = (LinearLayout) dialogView.findViewById(R.id.from_to_date);
          final EditText etOnceDate = (EditText) dialogView.findViewById(R.id.editText_once_date);
          final EditText etFromDate = (EditText)dialogView.findViewById(R.id.editText_from);
          final EditText etToDate = (EditText)dialogView.findViewById(R.id.editText_to);
          final LinearLayout weeklyLayout = (LinearLayout) dialogView.findViewById(R.id.weekly_select);
    	  final CheckBox cbSunday = (CheckBox) dialogView.findViewById(R.id.cb_sunday);
    	  final CheckBox cbMonday = (CheckBox) dialogView.findViewById(R.id.cb_monday);
    	  final CheckBox cbTuesday = (CheckBox) dialogView.findViewById(R.id.cb_tuesday);
    	  final CheckBox cbWednesday = (CheckBox) dialogView.findViewById(R.id.cb_wednesday);
    	  final CheckBox cbThursday = (CheckBox) dialogView.findViewById(R.id.cb_thursday);
    	  final CheckBox cbFriday = (CheckBox) dialogView.findViewById(R.id.cb_friday);
    	  final CheckBox cbSaturday = (CheckBox) dialogView.findViewById(R.id.cb_saturday);
    	  final EditText etActTime = (EditText)dialogView.findViewById(R.id.editText_time);
    	  final LinearLayout powerLayout1 = (LinearLayout)dialogView.findViewById(R.id.ll_power1);
    	  final LinearLayout powerLayout2 = (LinearLayout)dialogView.findViewById(R.id.ll_power2);
    	  final LinearLayout powerLayout3 = (LinearLayout)dialogView.findViewById(R.id.ll_power3);
    	  final LinearLayout powerLayout4 = (LinearLayout)dialogView.findViewById(R.id.ll_power4);
    	  final LinearLayout powerLayout5 = (LinearLayout)dialogView.findViewById(R.id.ll_power5);
    	  final LinearLayout powerLayout6 = (LinearLayout)dialogView.findViewById(R.id.ll_power6);
    	  final LinearLayout powerLayout7 = (LinearLayout)dialogView.findViewById(R.id.ll_power7);
    	  final LinearLayout powerLayout8 = (LinearLayout)dialogView.findViewById(R.id.ll_power8);
    	  final CheckBox cbPower1 = (CheckBox) dialogView.findViewById(R.id.cb_power1);
    	  final CheckBox cbPower2 = (CheckBox) dialogView.findViewById(R.id.cb_power2);
    	  final CheckBox cbPower3 = (CheckBox) dialogView.findViewById(R.id.cb_power3);
    	  final CheckBox cbPower4 = (CheckBox) dialogView.findViewById(R.id.cb_power4);
    	  final CheckBox cbPower5 = (CheckBox) dialogView.findViewById(R.id.cb_power5);
    	  final CheckBox cbPower6 = (CheckBox) dialogView.findViewById(R.id.cb_power6);
    	  final CheckBox cbPower7 = (CheckBox) dialogView.findViewById(R.id.cb_power7);
    	  final CheckBox cbPower8 = (CheckBox) dialogView.findViewById(R.id.cb_power8);
    	  
    	  final Spinner spinnerPort1 = (Spinner) dialogView.findViewById(R.id.spinner_p1);
    	  final Spinner spinnerPort2 = (Spinner) dialogView.findViewById(R.id.spinner_p2);
    	  final Spinner spinnerPort3 = (Spinner) dialogView.findViewById(R.id.spinner_p3);
    	  final Spinner spinnerPort4 = (Spinner) dialogView.findViewById(R.id.spinner_p4);
    	  final Spinner spinnerPort5 = (Spinner) dialogView.findViewById(R.id.spinner_p5);
    	  final Spinner spinnerPort6 = (Spinner) dialogView.findViewById(R.id.spinner_p6);
    	  final Spinner spinnerPort7 = (Spinner) dialogView.findViewById(R.id.spinner_p7);
    	  final Spinner spinnerPort8 = (Spinner) dialogView.findViewById(R.id.spinner_p8);
    	  
    	  final EditText etCycleTime1 = (EditText) dialogView.findViewById(R.id.et_cycle_time1);
    	  final EditText etCycleTime2 = (EditText) dialogView.findViewById(R.id.et_cycle_time2);
    	  final EditText etCycleTime3 = (EditText) dialogView.findViewById(R.id.et_cycle_time3);
    	  final EditText etCycleTime4 = (EditText) dialogView.findViewById(R.id.et_cycle_time4);
    	  final EditText etCycleTime5 = (EditText) dialogView.findViewById(R.id.et_cycle_time5);
    	  final EditText etCycleTime6 = (EditText) dialogView.findViewById(R.id.et_cycle_time6);
    	  final EditText etCycleTime7 = (EditText) dialogView.findViewById(R.id.et_cycle_time7);
    	  final EditText etCycleTime8 = (EditText) dialogView.findViewById(R.id.et_cycle_time8);
    	  
    	  ImageButton btCancel = (ImageButton) dialogView.findViewById(R.id.bt_sch_cancel);
          ImageButton btOk = (ImageButton) dialogView.findViewById(R.id.bt_sch_ok);
          
          // Grouping the views into indexed lists lets the loops pair port i's box, spinner and
          // cycle field, and weekday box i with weekDays[i], Sunday first.
          final List<EditText> dateList = new ArrayList<EditText>();
          dateList.add(etOnceDate);
          dateList.add(etFromDate);
          dateList.add(etToDate);
          
          final List<CheckBox> powerList = new ArrayList<CheckBox>();
          powerList.add(cbPower1);
          powerList.add(cbPower2);
          powerList.add(cbPower3);
          powerList.add(cbPower4);
          powerList.add(cbPower5);
          powerList.add(cbPower6);
          powerList.add(cbPower7);
          powerList.add(cbPower8);
          
          final List<CheckBox> daysList = new ArrayList<CheckBox>();
          daysList.add(cbSunday);
          daysList.add(cbMonday);
          daysList.add(cbTuesday);
          daysList.add(cbWednesday);
          daysList.add(cbThursday);
          daysList.add(cbFriday);
          daysList.add(cbSaturday);
          
          final List<Spinner> portSpinnerList = new ArrayList<Spinner>();
          portSpinnerList.add(spinnerPort1);
          portSpinnerList.add(spinnerPort2);
          portSpinnerList.add(spinnerPort3);
          portSpinnerList.add(spinnerPort4);
          portSpinnerList.add(spinnerPort5);
          portSpinnerList.add(spinnerPort6);
          portSpinnerList.add(spinnerPort7);
          portSpinnerList.add(spinnerPort8);
          
          final List<EditText> cycleTimeList = new ArrayList<EditText>();
          cycleTimeList.add(etCycleTime1);
          cycleTimeList.add(etCycleTime2);
          cycleTimeList.add(etCycleTime3);
          cycleTimeList.add(etCycleTime4);
          cycleTimeList.add(etCycleTime5);
          cycleTimeList.add(etCycleTime6);
          cycleTimeList.add(etCycleTime7);
          cycleTimeList.add(etCycleTime8);
          
          // Off, on and cycle sit at positions 0, 1 and 2 for every device type, and the spinner
          // listener's cycle check relies on that.
          actList.add(getString(R.string.relay_off));
          actList.add(getString(R.string.relay_on));
          actList.add(getString(R.string.relay_cycle));
      	  
          // For these two type strings the list ends with reboot at position 3. Otherwise wake and
          // shutdown follow cycle at positions 3 and 4, which puts reboot at position 5.
          if(m_activity.m_devExt.devType.equals("IP POWER 9855")
      			||m_activity.m_devExt.devType.equals("IP POWER 9855PRO"))
          {
        	actList.add(getString(R.string.menu_reboot));
      	  }else{
      		actList.add(getString(R.string.wake_on_lan));
      		actList.add(getString(R.string.shutdown_on_lan));
      		actList.add(getString(R.string.menu_reboot));
      	  }
      	  
      	  adapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_item, actList);
      	  adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      	  
      	  // This adapter lists on at position 0 and off at position 1; the OK handler maps those
      	  // positions back to DO_ON and DO_OFF.
      	  if(m_activity.m_devExt.getDoNum()>0)
      	  {
      		  actListDo.add(getString(R.string.do_on));
      		  actListDo.add(getString(R.string.do_off));
      		  adapterDo = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_item, actListDo);
        	  adapterDo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      	  }
      	  int portAct;
      	  
      	  
      	// Rows 5 to 8 become digital output rows when the device has digital outputs. Rows 1 to 4,
      	// and all rows otherwise, use the relay list, where any stored action other than reboot
      	// doubles as the list position.
      	for(int i=0;i<portSpinnerList.size();i++){
      		if((m_activity.m_devExt.getDoNum()>0)&&(i>3)){
      			portSpinnerList.get(i).setAdapter(adapterDo);
	      		// The stored action is read before choosing a position; the same portAct then
	      		// decides whether the cycle field starts disabled.
	      		portAct = m_sList.get(m_id).ports_act[i];
	      		// Any stored action other than DO_ON selects off at position 1.
	      		if(portAct == IPDevice.DO_ON){
	      			portSpinnerList.get(i).setSelection(0, true);
	      		}else{
	      			portSpinnerList.get(i).setSelection(1, true);
	      		}
      		}
      		else{
      			portSpinnerList.get(i).setAdapter(adapter);
      			portAct = m_sList.get(m_id).ports_act[i];
      			if(portAct==IPDevice.REBOOT){
      				// Action 7 is reboot, whose list position depends on the device type
      				if(m_activity.m_devExt.devType.equals("IP POWER 9855")
      						||m_activity.m_devExt.devType.equals("IP POWER 9855PRO")){
      					portSpinnerList.get(i).setSelection(3, true);
      				}else{
      					portSpinnerList.get(i).setSelection(5, true);
      				}
      			}else{
      				// For example, a stored action of 2 selects cycle at position 2.
      				portSpinnerList.get(i).setSelection(portAct, true); 
      			}
      		}
      		// Only rows whose stored action is cycle keep an editable cycle time; a disabled field
      		// is sent as 000 on OK.
      		if(portAct != IPDevice.RELAY_CYCLE){
      			cycleTimeList.get(i).setEnabled(false);
      		}
      		
      		final int m_index = i;
      		// setIndex stores the row index in the listener itself, so a selection in row i
      		// toggles cycle field i. Position 2 (cycle) enables the field, and any other choice
      		// disables it.
      		portSpinnerList.get(i).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
                  int m_index;
                  @Override
                  public void onItemSelected(AdapterView<?> parent, View view,         
                          int pos, long id) {  
                      if(pos==2){
                    	  cycleTimeList.get(m_index).setEnabled(true);
                      }else{
                    	  cycleTimeList.get(m_index).setEnabled(false);
                      }
                  }
                  @Override
                  public void onNothingSelected(AdapterView<?> parent) {  
                      Toast.makeText(m_activity, "Nothing", Toast.LENGTH_SHORT).show();   
                  }  
                  
                  public AdapterView.OnItemSelectedListener setIndex(int index){
                	  m_index = index;
                	  return this;
                  }
              }.setIndex(m_index)); 
      	}
          
          
          // nInterval 0 means once, 1 every day, and any other value every week. The matching
          // radio is checked and the rows that mode does not use are hidden; the radio listeners
          // are attached only afterwards, so these calls do not reach them.
          if(m_sList.get(m_id).nInterval==0)
          {
        	  rbOnce.setChecked(true);
        	  fromToLayout.setVisibility(View.GONE);
        	  weeklyLayout.setVisibility(View.GONE);
          }else if(1==m_sList.get(m_id).nInterval){
        	  rbEveryDay.setChecked(true);
        	  etOnceDate.setVisibility(View.GONE);
        	  weeklyLayout.setVisibility(View.GONE);
          }else{
        	  rbEveryWeek.setChecked(true);
        	  etOnceDate.setVisibility(View.GONE);
          }
          
          
                  
          // The once date and the range start both show startDate, so switching mode carries the
          // start date over.
          etOnceDate.setText(dateFormat.format(m_sList.get(m_id).startDate));
          
          etFromDate.setText(dateFormat.format(m_sList.get(m_id).startDate));
          etToDate.setText(dateFormat.format(m_sList.get(m_id).endDate));
          // Each radio shows only its own rows: once shows the single date, every day the from/to
          // range, every week the range plus the weekday boxes. Only the newly checked button
          // acts; the one being unchecked ignores the event.
          rbOnce.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					etOnceDate.setVisibility(View.VISIBLE);
	          		fromToLayout.setVisibility(View.GONE);
	          		weeklyLayout.setVisibility(View.GONE);
				}
			}
          });
          rbEveryDay.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					etOnceDate.setVisibility(View.GONE);
	          		fromToLayout.setVisibility(View.VISIBLE);
	          		weeklyLayout.setVisibility(View.GONE);
				}
			}
          });
          rbEveryWeek.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					etOnceDate.setVisibility(View.GONE);
	          		fromToLayout.setVisibility(View.VISIBLE);
	          		weeklyLayout.setVisibility(View.VISIBLE);
				}
			}
          });
    	  
          for(int i=0;i<dateList.size();i++){
	          // TYPE_NULL keeps the soft keyboard from appearing, so dates are entered only
	          // through the picker. The picker opens when a field gains focus on the first tap and
	          // on a click for later taps on a field that already has focus.
	          dateList.get(i).setInputType(InputType.TYPE_NULL);
	          final int dateIndex = i;
	          dateList.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
				int dateIndex;
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						 showDatePickerDialog(dateList.get(dateIndex));
					}
				}
				
				public View.OnFocusChangeListener setIndex(int index){
					dateIndex = index;
					return this;
				}
			}.setIndex(dateIndex));
	          dateList.get(i).setOnClickListener(new View.OnClickListener() {
				int dateIndex;
				@Override
				public void onClick(View v) {
					 showDatePickerDialog(dateList.get(dateIndex));
					
				}
				public android.view.View.OnClickListener setIndex(int index){
					dateIndex = index;
					return this;
				}
			}.setIndex(dateIndex));
          }
          
          // weekDays and daysList share the same order, with Sunday at 0.
          for(int i=0;i<7;i++){
        	  daysList.get(i).setChecked(m_sList.get(m_id).weekDays[i]);
          }
          // Switches the shared formatter to time of day, so etActTime shows the stored time as
          // HH:mm:ss, the pattern the OK handler parses.
          dateFormat.applyPattern("HH:mm:ss");
          etActTime.setText(dateFormat.format(m_sList.get(m_id).actTime));
          etActTime.setInputType(InputType.TYPE_NULL);	
          
          final int hour;
          final int minute;
          final int second;
          // The time picker starts at the current time of day, not at the stored action time.
          Calendar mcurrentTime = Calendar.getInstance();
          hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
          minute = mcurrentTime.get(Calendar.MINUTE);
          second = mcurrentTime.get(Calendar.SECOND);

          final MyTimePickerDialog mTimePicker = new MyTimePickerDialog(m_activity, 
                  new MyTimePickerDialog.OnTimeSetListener() {
          		@Override
          		public void onTimeSet(TimePicker view, int hourOfDay,
							int minute, int second_new) {
          			// Each part is zero-padded, so 7, 5, 0 becomes 07:05:00 and still parses with
          			// HH:mm:ss on OK.
          			etActTime.setText(String.format("%02d", hourOfDay)+":"+String.format("%02d", minute)+":"+String.format("%02d", second_new));
          			
          		}
          }, hour, minute, second, true);
    	  // As with the date fields, both focus and click open the same picker instance.
    	  etActTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						mTimePicker.show();
					}
				}
          });
          etActTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTimePicker.show();
				
			}
          });
          
          // Hides the rows the device lacks. One port hides rows 2 to 8. Four ports hide rows 5 to
          // 8 unless there are digital outputs, in which case those rows stay visible for the
          // outputs. Eight ports, or any other count, show every row.
          switch(m_activity.m_devExt.getDevicePortNum())
          {
          case 8:
        	  
        	  break;
          case 4:
        	  if(m_activity.m_devExt.getDoNum()>0)
        	  {
        		  
        	  }else{
        		  powerLayout5.setVisibility(View.GONE);
            	  powerLayout6.setVisibility(View.GONE);
            	  powerLayout7.setVisibility(View.GONE);
            	  powerLayout8.setVisibility(View.GONE);
        	  }
        	  break;
          case 1:
        	  powerLayout2.setVisibility(View.GONE);
        	  powerLayout3.setVisibility(View.GONE);
        	  powerLayout4.setVisibility(View.GONE);
        	  powerLayout5.setVisibility(View.GONE);
        	  powerLayout6.setVisibility(View.GONE);
        	  powerLayout7.setVisibility(View.GONE);
        	  powerLayout8.setVisibility(View.GONE);
        	  break;
          default:
        	  
          }
          
          // All eight rows are filled even when hidden, and OK reads all eight back, so hidden
          // rows resend their stored values.
          for(int i=0;i<8;i++){
        	  powerList.get(i).setChecked(m_sList.get(m_id).ports[i]);
        	  cycleTimeList.get(i).setText(Integer.toString(m_sList.get(m_id).cycleTime[i]));
          }
          
          
          btCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without changing the list or sending anything.
				getDialog().dismiss();
			}
          });
          
          
          btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Schedule schedule = new Schedule();
				// The entry number is sent one-based, so m_id 0 goes out as 01.
				schedule.index = m_id+1;
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();
				// In once mode the single date serves as both start and end; otherwise the from/to
				// fields are used. If parsing fails, cal keeps its earlier value (at first the
				// current moment), and that date is sent instead.
				try {
					if(rbOnce.isChecked())
					{
						cal.setTime(formatter.parse(etOnceDate.getText().toString()));
					}else{
						cal.setTime(formatter.parse((etFromDate.getText().toString())));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				schedule.nSYear = cal.get(Calendar.YEAR);
				// Calendar months are zero-based, so one is added: January is 0 and is sent as 01.
				schedule.nSMonth = cal.get(Calendar.MONTH)+1;
				schedule.nSDay = cal.get(Calendar.DAY_OF_MONTH);
				try {
					if(rbOnce.isChecked())
					{
						cal.setTime(formatter.parse(etOnceDate.getText().toString()));
					}else{
						cal.setTime(formatter.parse((etToDate.getText().toString())));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				schedule.nEYear = cal.get(Calendar.YEAR);
				schedule.nEMonth = cal.get(Calendar.MONTH)+1;
				schedule.nEDay = cal.get(Calendar.DAY_OF_MONTH);
				
				// Parsing with HH:mm:ss gives only a time of day, and only its hour, minute and
				// second are read.
				formatter.applyPattern("HH:mm:ss");
				try {
					cal.setTime(formatter.parse(etActTime.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				schedule.nAHour = cal.get(Calendar.HOUR_OF_DAY);
				schedule.nAMin = cal.get(Calendar.MINUTE);
				schedule.nASec = cal.get(Calendar.SECOND);
				schedule.nPort = 0;
				schedule.nValue = 0;
				// nPort gets bit i for each checked box i. For example, ports 1 and 3 checked give
				// 0b101 = 5, sent as 05.
				for(int i=0;i<8;i++){
					schedule.ports[i] = powerList.get(i).isChecked();
					if(schedule.ports[i]){
						schedule.nPort |= (1<<i);
					}
					int actId = portSpinnerList.get(i).getSelectedItemPosition();
					// Digital output rows map position 0 to DO_ON and any other position to
					// DO_OFF, matching the order of actListDo.
					if((i>3)&&(m_activity.m_devExt.getDoNum()>0))
					{
						if(actId == 0)
							actId = IPDevice.DO_ON;
						else
							actId = IPDevice.DO_OFF;
						schedule.ports_act[i] = actId;
					}else{
						// Reverses the prefill mapping. Position 3 means reboot only for the two
						// short-list type strings and stays 3 (wake) otherwise; position 5 means
						// reboot on the long list; every other position is stored unchanged.
						if(3 == actId){
 							if(m_activity.m_devExt.devType.equals("IP POWER 9855")
 									||m_activity.m_devExt.devType.equals("IP POWER 9855PRO"))
 							{
 								schedule.ports_act[i] = IPDevice.REBOOT;
 							}else{
 								schedule.ports_act[i] = actId;
 							}
						}else if(5 == actId){
							schedule.ports_act[i] = IPDevice.REBOOT;
						}else{
							schedule.ports_act[i] = actId;
						}
					}
				}
				// Pack each port's action into 3 bits, port 1 in the lowest bits
				for(int i=0;i<8;i++){
					// For example, port 1 on (1) and port 2 cycle (2), with the rest off, give
					// (2<<3)|1 = 17, which %06x sends as 000011; eight 3-bit fields fill the six
					// hex digits.
					schedule.nValue = (schedule.nValue<<3)|schedule.ports_act[7-i];
				}
				// Encodes the mode with the same 0, 1 and 2 values that the prefill reads.
				if(rbOnce.isChecked())
				{
					schedule.nInterval = 0;
				}else{
					if(rbEveryDay.isChecked()){
						schedule.nInterval = 1;
					}else{
						schedule.nInterval = 2;
					}
				}
				schedule.nDay = 0;
				// nDay gets bit i for weekday box i, with Sunday as bit 0. For example, Monday and
				// Friday set bits 1 and 5, giving 34, sent as 22 in hex.
				for(int i=0;i<7;i++){
					schedule.weekDays[i] = daysList.get(i).isChecked();
					if(schedule.weekDays[i])
						schedule.nDay |= (1<<i);
				}
				String stringToSend;

				// The fields are fixed-width and in this order: a two-digit decimal entry number,
				// the start date as yyyyMMdd, the end date the same way, and the time as HHmmss.
				// Then come, in hex, two digits of port mask, six of actions, one of mode and two
				// of weekdays, with & before the cycle times.
				stringToSend = String.format(
						"schedule=%02d%04d%02d%02d%04d%02d%02d%02d%02d%02d%02x%06x%01x%02x&", schedule.index,
						schedule.nSYear, schedule.nSMonth, schedule.nSDay,
						schedule.nEYear, schedule.nEMonth, schedule.nEDay,
						schedule.nAHour, schedule.nAMin, schedule.nASec,
						schedule.nPort, schedule.nValue, schedule.nInterval,
						schedule.nDay);

				// Builds eight cycle values joined by semicolons, with no semicolon after the last
				// one.
				String strCycleTime = String.format("cycle_time=");
				for (int i = 0; i < cycleTimeList.size(); i++) {
					String cycle = "000";
					int nCycle = 0;
					String str;
					// Disabled fields send 000. Enabled ones are padded to at least three digits:
					// empty or non-numeric text gives 000, 5 gives 005, and 1234 stays 1234.
					if (cycleTimeList.get(i).isEnabled()) {
						str = cycleTimeList.get(i).getText().toString();
						if (!str.equalsIgnoreCase("")) {
							cycle = str;
						}
						try {
							nCycle = Integer.parseInt(cycle);
						} catch (NumberFormatException ne) {
						}
						cycle = String.format("%03d", nCycle);
					}
					if (i == (cycleTimeList.size() - 1)) {
						strCycleTime += cycle;
					} else {
						strCycleTime += cycle + ";";
					}

				}
				stringToSend += strCycleTime;
				// Passes the device, the zero-based index and the complete request string to the
				// schedule page's setSchedule, then closes the dialog.
				m_activity.mSectionsPagerAdapter.scheduleFragment.setSchedule(m_activity.m_devExt, m_id,stringToSend);
				getDialog().dismiss();
				
			}
          });
          
          
		return dialogView;
	}
    
    private class SchDlgClickListener implements DialogInterface.OnClickListener{

		public SchDlgClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
    	
    }
    
    /**
     * Opens a date picker set to today and writes the chosen date into myDate as yyyy-MM-dd.
     */
    private void showDatePickerDialog(final EditText myDate) {

        Calendar calendar=Calendar.getInstance();
        new DatePickerDialog(m_activity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day){
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
            	// DatePicker months are zero-based, so one is added. The date is first built
            	// without padding, such as year-3-9, and the parse and format round trip pads
            	// month and day to two digits.
            	month++;
            	String strDate = year+"-"+month+"-"+day;
            	try {
					Date date = formatter.parse(strDate);
					String newText = formatter.format(date);
					myDate.setText(newText);
				} catch (ParseException e) {
					e.printStackTrace();
				}
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
