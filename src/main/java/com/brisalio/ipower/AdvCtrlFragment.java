/*
 * Shows the advanced control screen for one device with up to eight power ports: port names,
 * power-cycle times, on/off radio choices, a power-cycle button per port and a button that applies
 * all radio choices at once. onCreate takes the host DeviceCtrlActivity, and onCreateView fills
 * the views from that activity's device record (found by m_devId) and attaches the listeners.
 * Commands go out as an MQTT publish, a P2P command through cntSendCtrlCmd, or an HTTP request
 * through doCommPower, chosen by ctrlType, MQTT support and chipType. After a command,
 * refreshCtrlView asks the device for its current state. updatePowerState and updatePowerName
 * repaint the radio buttons and labels from arrays their callers supply. Countdown timers for
 * power cycles are kept in m_countDowns and cancelled when the view is destroyed.
 */
package com.brisalio.ipower;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdvCtrlFragment extends Fragment{
	
	/**
	 * Set in onCreateView; every listener and update method looks up its widgets here, so none of
	 * them can run before the view exists.
	 */
	View m_rootView = null;
	/**
	 * Set in onCreate by casting the host activity, so hosting this fragment in any other activity
	 * type throws ClassCastException.
	 */
	DeviceCtrlActivity m_activity = null;
	// The power-cycle countdowns running on this view.
	List<CountDownTimer> m_countDowns = new ArrayList<CountDownTimer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        m_activity = (DeviceCtrlActivity)getActivity();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		m_rootView = inflater.inflate(R.layout.ctrl_dev2, container, false);
		// The same record object is handed to every listener created below, so they all act on the
		// device as it was looked up here; its port_alias and power_cycle_time arrays are read at
		// indices 0 to 7.
		IPDeviceExt devData = m_activity.m_myDevData.getDataById(m_activity.m_devId);
		ImageButton refreshbutton = (ImageButton) m_rootView.findViewById(R.id.imageButton1);
		TextView powername1 = (TextView) m_rootView.findViewById(R.id.textView1);
		TextView powername2 = (TextView) m_rootView.findViewById(R.id.textView2);
		TextView powername3 = (TextView) m_rootView.findViewById(R.id.textView3);
		TextView powername4 = (TextView) m_rootView.findViewById(R.id.textView4);
		TextView powername5 = (TextView) m_rootView.findViewById(R.id.textView5);
		TextView powername6 = (TextView) m_rootView.findViewById(R.id.textView6);
		TextView powername7 = (TextView) m_rootView.findViewById(R.id.textView7);
		TextView powername8 = (TextView) m_rootView.findViewById(R.id.textView8);
		EditText cycletime1 = (EditText) m_rootView.findViewById(R.id.editText1);
		EditText cycletime2 = (EditText) m_rootView.findViewById(R.id.editText2);
		EditText cycletime3 = (EditText) m_rootView.findViewById(R.id.editText3);
		EditText cycletime4 = (EditText) m_rootView.findViewById(R.id.editText4);
		EditText cycletime5 = (EditText) m_rootView.findViewById(R.id.editText5);
		EditText cycletime6 = (EditText) m_rootView.findViewById(R.id.editText6);
		EditText cycletime7 = (EditText) m_rootView.findViewById(R.id.editText7);
		EditText cycletime8 = (EditText) m_rootView.findViewById(R.id.editText8);
		TableLayout table2 = (TableLayout) m_rootView.findViewById(R.id.tableLayout2);
		TableLayout table3 = (TableLayout) m_rootView.findViewById(R.id.tableLayout3);
		TableLayout table4 = (TableLayout) m_rootView.findViewById(R.id.tableLayout4);
		Button groupctrl = (Button) m_rootView.findViewById(R.id.button9);
		Button powcycle1 = (Button) m_rootView.findViewById(R.id.button1);
		Button powcycle2 = (Button) m_rootView.findViewById(R.id.button2);
		Button powcycle3 = (Button) m_rootView.findViewById(R.id.button3);
		Button powcycle4 = (Button) m_rootView.findViewById(R.id.button4);
		Button powcycle5 = (Button) m_rootView.findViewById(R.id.button5);
		Button powcycle6 = (Button) m_rootView.findViewById(R.id.button6);
		Button powcycle7 = (Button) m_rootView.findViewById(R.id.button7);
		Button powcycle8 = (Button) m_rootView.findViewById(R.id.button8);
		
		// Focus is moved to the first name label, so none of the cycle-time fields holds focus
		// when the screen opens.
		powername1.setFocusable(true);
		powername1.setFocusableInTouchMode(true);

    	powername1.requestFocus();
    	
    	powername1.requestFocusFromTouch();
		powername1.setText(devData.port_alias[0]);
		powername2.setText(devData.port_alias[1]);
		powername3.setText(devData.port_alias[2]);
		powername4.setText(devData.port_alias[3]);
		powername5.setText(devData.port_alias[4]);
		powername6.setText(devData.port_alias[5]);
		powername7.setText(devData.port_alias[6]);
		powername8.setText(devData.port_alias[7]);
		// Cycle times are shown as decimal text and parsed back with Integer.parseInt when a
		// power-cycle button is clicked.
		cycletime1.setText(Integer.toString(devData.power_cycle_time[0]));
		cycletime2.setText(Integer.toString(devData.power_cycle_time[1]));
		cycletime3.setText(Integer.toString(devData.power_cycle_time[2]));
		cycletime4.setText(Integer.toString(devData.power_cycle_time[3]));
		cycletime5.setText(Integer.toString(devData.power_cycle_time[4]));
		cycletime6.setText(Integer.toString(devData.power_cycle_time[5]));
		cycletime7.setText(Integer.toString(devData.power_cycle_time[6]));
		cycletime8.setText(Integer.toString(devData.power_cycle_time[7]));
		
		// A 4-port device hides table3, a 1-port device hides tables 2 to 4, and a 2-port device
		// hides tables 3 and 4; any other count, such as 8, leaves every table shown. INVISIBLE
		// keeps the hidden tables' space in the layout, and the hidden ports' labels and times are
		// still filled in above.
		if(4 == devData.getDevicePortNum()) {
			table3.setVisibility(View.INVISIBLE);
		} else if(1 == devData.getDevicePortNum()) {
			table2.setVisibility(View.INVISIBLE);
			table3.setVisibility(View.INVISIBLE);
			table4.setVisibility(View.INVISIBLE);
		} else if(2 == devData.getDevicePortNum()) {
			table3.setVisibility(View.INVISIBLE);
			table4.setVisibility(View.INVISIBLE);
		}
		// disable unsupported control
		if((!devData.chipType.equalsIgnoreCase("RALINK")) && (!devData.chipType.equalsIgnoreCase("ESP"))) {
			// Reached for any chipType other than RALINK or ESP (case ignored), so all eight
			// power-cycle buttons are disabled regardless of ctrlType.
			powcycle1.setEnabled(false);
		    powcycle2.setEnabled(false);
			powcycle3.setEnabled(false);
		    powcycle4.setEnabled(false);
			powcycle5.setEnabled(false);
		    powcycle6.setEnabled(false);
			powcycle7.setEnabled(false);
		    powcycle8.setEnabled(false);
		}
		refreshbutton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			refreshCtrlView(devData);
    		}		
    	});
		groupctrl.setOnClickListener(new GroupControlClickListener(devData));
		
		// One listener instance serves all eight buttons and tells the ports apart by the clicked
		// view's id.
		PowerCycleClickListener powerCycleListener = new PowerCycleClickListener(devData);
		
		powcycle1.setOnClickListener(powerCycleListener);
		powcycle2.setOnClickListener(powerCycleListener);
		powcycle3.setOnClickListener(powerCycleListener);
		powcycle4.setOnClickListener(powerCycleListener);
		powcycle5.setOnClickListener(powerCycleListener);
		powcycle6.setOnClickListener(powerCycleListener);
		powcycle7.setOnClickListener(powerCycleListener);
		powcycle8.setOnClickListener(powerCycleListener);
		return m_rootView;
	}
	@Override
	public void onDestroyView(){
		// Cancelling stops pending ticks and onFinish callbacks from touching widgets of a view
		// that is being destroyed; clearing keeps the list from growing each time the view is
		// recreated.
		for(CountDownTimer timecnt : m_countDowns)
			timecnt.cancel();
		m_countDowns.clear();
		super.onDestroyView();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}
	/**
	 * Handles the eight power-cycle buttons: reads the port's cycle time and on/off choice, saves
	 * the time, sends the command over the channel the device uses, then starts a countdown on the
	 * port's timer label.
	 */
	private class PowerCycleClickListener implements View.OnClickListener{
		IPDeviceExt devExt = null;
		public PowerCycleClickListener(IPDeviceExt dev) {
			devExt = dev;
		}
		// update control view after power cycle
		public void updateCtrlView(final int port,final int cycletime,final int currentstate) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			refreshCtrlView(devExt);
			TextView timetempview = null;
			Button buttontarget = null;
			switch(port) {
			case 1:
				timetempview = (TextView)m_rootView.findViewById(R.id.textView15);
				buttontarget = (Button) m_rootView.findViewById(R.id.button1);
				break;
			case 2:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView15);
				buttontarget = (Button) m_rootView.findViewById(R.id.button2);
				break;
			case 3:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView16);
				buttontarget = (Button) m_rootView.findViewById(R.id.button3);
				break;
			case 4:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView17);
				buttontarget = (Button) m_rootView.findViewById(R.id.button4);
				break;
			case 5:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView18);
				buttontarget = (Button) m_rootView.findViewById(R.id.button5);
				break;
			case 6:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView19);
				buttontarget = (Button) m_rootView.findViewById(R.id.button6);
				break;
			case 7:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView20);
				buttontarget = (Button) m_rootView.findViewById(R.id.button7);
				break;
			case 8:
				timetempview = (TextView)m_rootView.findViewById(R.id.TextView21);
				buttontarget = (Button) m_rootView.findViewById(R.id.button8);
				break;
			default:
				timetempview = (TextView)m_rootView.findViewById(R.id.textView15);
				buttontarget = (Button) m_rootView.findViewById(R.id.button1);
				break;
			}
			// Copied into finals so the anonymous timers below can use them.
			final TextView timeView = timetempview;
			final Button power_cycle = buttontarget;
	        timeView.setVisibility(View.VISIBLE);
	        CountDownTimer timecnt = null;
	        // With "on" chosen the timer runs cycletime + 1 seconds and the guard keeps the label
	        // at or below cycletime; for cycletime 5 the timer runs 6000 ms and shows at most 5.
	        if(1 == currentstate) {
	        	timecnt = new CountDownTimer((cycletime + 1) * 1000,1000) {
		        	@Override
		        	public void onTick(long millisUntilFinished) {
		        		long time = millisUntilFinished / 1000;
		        		// Guard against showing the extra second that was added to the timer
		        		// length.
		        		if(time <= cycletime ) {
		        			timeView.setText(Long.toString(time));
		        		}
		        	}
		        	@Override
		        	public void onFinish() {
		        		timeView.setVisibility(View.INVISIBLE);
		        		// This is the only place the button disabled in onClick becomes enabled
		        		// again.
		        		power_cycle.setEnabled(true);
		        		refreshCtrlView(devExt);
		        	}
	        	};
	        } else {
	        	// With "off" chosen the timer runs 2 * cycletime + 2 seconds, shows at most 2 *
	        	// cycletime, and asks for fresh state once midway; for cycletime 5 it runs 12000
	        	// ms, shows at most 10, and refreshes when 6 whole seconds remain.
	        	timecnt = new CountDownTimer((cycletime * 2 + 2) * 1000,1000) {
		        	@Override
		        	public void onTick(long millisUntilFinished) {
		        		long time = millisUntilFinished / 1000;
		        		if(time <= cycletime * 2 ) {
		        			timeView.setText(Long.toString(time));
		        		}
		        		if(time == cycletime + 1)
		        			refreshCtrlView(devExt);
		        	}
		        	@Override
		        	public void onFinish() {
		        		timeView.setVisibility(View.INVISIBLE);
		        		power_cycle.setEnabled(true);
		        		refreshCtrlView(devExt);
		        	}
	        	};	
	        }  	
        	// Stored so onDestroyView can cancel it; finished timers stay in the list until then.
        	m_countDowns.add(timecnt);
        	timecnt.start();			
		}
		
		@Override
		public void onClick(View v) {
			// Disabled at once to block repeat clicks; only a countdown started through
			// updateCtrlView enables it again, so branches below that send nothing leave it
			// disabled.
			v.setEnabled(false);
			// Becomes 1 when the port's "on" radio button is checked and 0 otherwise; it is passed
			// to updateCtrlView as currentstate.
			int type = 0;
			int which_port = 1;
			String cycletime = "0";
			// Button N pairs with editTextN and radioGroupN; the "on" buttons are the even ids
			// radio0, radio2, up to radio14.
			if (v.getId() == R.id.button1) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText1)).getText().toString();
				RadioGroup radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup1);
		        int id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio0)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 1;
			}
			else if (v.getId() == R.id.button2) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText2)).getText().toString();
				RadioGroup radio_g2 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup2);
		        int id = radio_g2.getCheckedRadioButtonId();
		        if(id == R.id.radio2)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 2;
			}
			else if (v.getId() == R.id.button3) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText3)).getText().toString();
				RadioGroup radio_g3 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup3);
		        int id = radio_g3.getCheckedRadioButtonId();
		        if(id == R.id.radio4)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 3;
			}
			else if (v.getId() == R.id.button4) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText4)).getText().toString();
				RadioGroup radio_g4 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup4);
		        int id = radio_g4.getCheckedRadioButtonId();
		        if(id == R.id.radio6)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 4;
			}
			else if (v.getId() == R.id.button5) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText5)).getText().toString();
				RadioGroup radio_g5 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup5);
		        int id = radio_g5.getCheckedRadioButtonId();
		        if(id == R.id.radio8)
		        	type = 1;
		        else 
		        	type = 0;
		        which_port = 5;
			}
			else if (v.getId() == R.id.button6) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText6)).getText().toString();
				RadioGroup radio_g6 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup6);
		        int id = radio_g6.getCheckedRadioButtonId();
		        if(id == R.id.radio10)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 6;
			}
			else if (v.getId() == R.id.button7) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText7)).getText().toString();
				RadioGroup radio_g7 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup7);
		        int id = radio_g7.getCheckedRadioButtonId();
		        if(id == R.id.radio12)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 7;
			}
			else if (v.getId() == R.id.button8) {
				cycletime = ((EditText) m_rootView.findViewById(R.id.editText8)).getText().toString();
				RadioGroup radio_g8 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup8);
		        int id = radio_g8.getCheckedRadioButtonId();
		        if(id == R.id.radio14)
		        	type = 1;
		        else
		        	type = 0;
		        which_port = 8;
			}
			// Empty or non-numeric text leaves time at 0; for example "abc" sends and stores a
			// cycle time of 0.
			int time = 0;
			try {
				time = Integer.parseInt(cycletime);
			} catch (NumberFormatException e) {
				
			}
			
			// The new time is stored before any sending, so it is saved even on the branches that
			// send nothing.
			m_activity.m_myDevData.updateCycleTime(m_activity.m_devId, which_port, time);
			
			String cmdstr = devExt.getCtrlString(which_port, time);

			// On ctrlType 1, MQTT ignores the chip type and otherwise only RALINK sends; on ctrlType 0,
			// RALINK and ESP send.
			if(devExt.ctrlType == 1) {
				if(devExt.bSupportMqtt()) {
					String cmd = String.format("cmd=setpowercycle&%s", cmdstr);
					m_activity.publishMessage(CNT.QOS2, cmd);
					updateCtrlView(which_port, time, type);
				} else {
					if(devExt.chipType.equalsIgnoreCase("RALINK")) {
						String cmd = String.format("cmd=setpowercycle&%s", cmdstr);
						m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, cmd);
						updateCtrlView(which_port, time, type);
					} else if(devExt.chipType.equalsIgnoreCase("TIFA")) {
						// no power cycle command is sent for this chip
					}	
				}
			} else if(devExt.ctrlType == 0) {
				if(devExt.chipType.equalsIgnoreCase("RALINK") || devExt.chipType.equalsIgnoreCase("ESP")) {
					// ESP appends the port number inside the suffix; port 3 gives "+p63s=1".
					if(devExt.chipType.equalsIgnoreCase("ESP"))
						cmdstr += String.format("+p6%ds=1", which_port);
					m_activity.doCommPower(devExt,IPDevice.HTTP_CMD_SET_POWER_CYCLE,cmdstr);
					updateCtrlView(which_port, time, type);
				}
			}
			
		}
	}
	/**
	 * Requests the device's current state over the channel matching ctrlType: an HTTP get-power
	 * call for type 0; for type 1, an MQTT "cmd=getinfo" only while the MQTT client is connected,
	 * otherwise a P2P "cmd=getpower" for RALINK or "getinfo" for TIFA. The progress dialog is
	 * shown in every case, including when nothing was sent.
	 */
	public void refreshCtrlView(IPDeviceExt devData) {
		
		if(devData.ctrlType == 0 ) {
			m_activity.doCommPower(devData, IPDevice.HTTP_CMD_GET_POWER, null);
		} else if(devData.ctrlType == 1) {
			if(devData.bSupportMqtt()) {
				if(m_activity.m_mqttAndroidClient.isConnected()) {
					m_activity.publishMessage(CNT.QOS1, "cmd=getinfo");
				}
				
			} else {
				if(devData.chipType.equalsIgnoreCase("RALINK")) {
					String cmd = String.format("cmd=getpower");
					m_activity.cntSendCtrlCmd(devData, CNT.P2PCONTROL, cmd);
				} else if(devData.chipType.equalsIgnoreCase("TIFA")) {
					String cmd = String.format("getinfo");
					m_activity.cntSendCtrlCmd(devData, CNT.P2PCONTROL, cmd);
				}
			}
		}			
		m_activity.showProgressDlg();
	}
	
	/**
	 * Index i of powerstate drives port i + 1: a value of 1 checks that port's "on" button and any
	 * other value checks its "off" button, and checking one button in a RadioGroup unchecks its
	 * partner. The array needs at least eight entries.
	 */
	public void updatePowerState(int[] powerstate) {
		RadioGroup radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup1);		
		RadioButton onbutton1 = (RadioButton) m_rootView.findViewById(R.id.radio0);
		RadioButton offbutton1 = (RadioButton) m_rootView.findViewById(R.id.radio1);
		RadioGroup radio_g2 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup2);		
		RadioButton onbutton2 = (RadioButton) m_rootView.findViewById(R.id.radio2);
		RadioButton offbutton2 = (RadioButton) m_rootView.findViewById(R.id.radio3);
		RadioGroup radio_g3 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup3);		
		RadioButton onbutton3 = (RadioButton) m_rootView.findViewById(R.id.radio4);
		RadioButton offbutton3 = (RadioButton) m_rootView.findViewById(R.id.radio5);
		RadioGroup radio_g4 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup4);		
		RadioButton onbutton4 = (RadioButton) m_rootView.findViewById(R.id.radio6);
		RadioButton offbutton4 = (RadioButton) m_rootView.findViewById(R.id.radio7);
		RadioGroup radio_g5 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup5);		
		RadioButton onbutton5 = (RadioButton) m_rootView.findViewById(R.id.radio8);
		RadioButton offbutton5 = (RadioButton) m_rootView.findViewById(R.id.radio9);
		RadioGroup radio_g6 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup6);		
		RadioButton onbutton6 = (RadioButton) m_rootView.findViewById(R.id.radio10);
		RadioButton offbutton6 = (RadioButton) m_rootView.findViewById(R.id.radio11);
		RadioGroup radio_g7 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup7);		
		RadioButton onbutton7 = (RadioButton) m_rootView.findViewById(R.id.radio12);
		RadioButton offbutton7 = (RadioButton) m_rootView.findViewById(R.id.radio13);
		RadioGroup radio_g8 = (RadioGroup) m_rootView.findViewById(R.id.radioGroup8);		
		RadioButton onbutton8 = (RadioButton) m_rootView.findViewById(R.id.radio14);
		RadioButton offbutton8 = (RadioButton) m_rootView.findViewById(R.id.radio15);
		
		// Parallel lists so the loop can reach each port's pair by index.
		List<RadioButton> onbuttons = new ArrayList<RadioButton>();
		List<RadioButton> offbuttons = new ArrayList<RadioButton>();
		onbuttons.add(onbutton1);
		onbuttons.add(onbutton2);
		onbuttons.add(onbutton3);
		onbuttons.add(onbutton4);
		onbuttons.add(onbutton5);
		onbuttons.add(onbutton6);
		onbuttons.add(onbutton7);
		onbuttons.add(onbutton8);
		offbuttons.add(offbutton1);
		offbuttons.add(offbutton2);
		offbuttons.add(offbutton3);
		offbuttons.add(offbutton4);
		offbuttons.add(offbutton5);
		offbuttons.add(offbutton6);
		offbuttons.add(offbutton7);
		offbuttons.add(offbutton8);
		for(int i = 0; i < 8; i++) { // set power state
			if(powerstate[i] == 1) {
				onbuttons.get(i).setChecked(true);
			} else {
				offbuttons.get(i).setChecked(true);
			}
		}
	}
	

	/**
	 * A null array is ignored. Name i goes to label i + 1; fewer than eight names leave the
	 * remaining labels unchanged, and the array must hold at most eight.
	 */
	public void updatePowerName(String[] portname) {
		if(null == portname)
			return;
		TextView powername1 = (TextView) m_rootView.findViewById(R.id.textView1);
		TextView powername2 = (TextView) m_rootView.findViewById(R.id.textView2);
		TextView powername3 = (TextView) m_rootView.findViewById(R.id.textView3);
		TextView powername4 = (TextView) m_rootView.findViewById(R.id.textView4);
		TextView powername5 = (TextView) m_rootView.findViewById(R.id.textView5);
		TextView powername6 = (TextView) m_rootView.findViewById(R.id.textView6);
		TextView powername7 = (TextView) m_rootView.findViewById(R.id.textView7);
		TextView powername8 = (TextView) m_rootView.findViewById(R.id.textView8);
		
		List<TextView> powernames = new ArrayList<TextView>();
		powernames.add(powername1);
		powernames.add(powername2);
		powernames.add(powername3);
		powernames.add(powername4);
		powernames.add(powername5);
		powernames.add(powername6);
		powernames.add(powername7);
		powernames.add(powername8);
		int size = portname.length;
		for(int i = 0; i < size; i++) {
			powernames.get(i).setText(portname[i]);
		}

	}
	
	/**
	 * Handles the group button: collects every port's on/off radio choice into one array and sends
	 * it as a single command, then asks for the new state.
	 */
	private class GroupControlClickListener implements View.OnClickListener{
		IPDeviceExt devExt = null;
		public GroupControlClickListener(IPDeviceExt dev) {
			devExt = dev;
		}

		@Override
		public void onClick(View v) {
			
			if (v.getId() == R.id.button9) {
				// Get states of all controls
				int [] powerstate = new int[8];
				String cmd = null;
		        // Every port starts as off, so a port whose radio group has nothing checked is
		        // sent as off.
		        for(int i = 0; i < 8; i++)      // initial all off
		        	powerstate[i] = 0;
				RadioGroup radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup1);
		        int id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio0)
		        	powerstate[0] = 1;
		       
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup2);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio2)
		        	powerstate[1] = 1;
		        
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup3);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio4)
		        	powerstate[2] = 1;
		      
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup4);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio6)
		        	powerstate[3] = 1;
		      
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup5);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio8)
		        	powerstate[4] = 1;
		       
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup6);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio10)
		        	powerstate[5] = 1;
		        
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup7);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio12)
		        	powerstate[6] = 1;
		       	
		        radio_g = (RadioGroup) m_rootView.findViewById(R.id.radioGroup8);
		        id = radio_g.getCheckedRadioButtonId();
		        if(id == R.id.radio14)
		        	powerstate[7] = 1;
		        
		        // The same array feeds every branch below; the TIFA branch builds its own command
		        // from the array instead of using cmd.
		        cmd = devExt.getGroupCtrlString(powerstate,devExt.ctrlType);
				if(devExt.ctrlType == 1) {
					if(devExt.bSupportMqtt()) {
						// Over MQTT the action is "setpower_simul", while the P2P RALINK path uses
						// "setpower"; this branch does not call refreshCtrlView.
						String cmd2 = String.format("cmd=setpower_simul&%s", cmd);
						m_activity.publishMessage(CNT.QOS2, cmd2);
					} else {
						if(devExt.chipType.equalsIgnoreCase("RALINK")) {
							String cmd2 = String.format("cmd=setpower&%s", cmd);
							m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL,cmd2);
							try {
								// Blocks the calling thread for 500 ms between sending and asking
								// for the new state.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							refreshCtrlView(devExt);
						} else if(devExt.chipType.equalsIgnoreCase("TIFA")) {
							// get bit item string
							int intflagstate = 0;
							for(int i = 0; i < 8; i++) {
								if(powerstate[i] == 1)
									intflagstate = intflagstate|(1 << i);
							}
							// Casting to byte keeps the low eight bits, and %02x prints a negative
							// Byte as its unsigned value, so all eight ports on gives 255, which
							// becomes -1 and then "Sff".
							String cmd2 = String.format("S%02x", (byte)intflagstate);
							m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL,cmd2);
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							refreshCtrlView(devExt);
						}
					}
				}  else if(devExt.ctrlType == 0) {
					// for mtk7688 do this
					if(devExt.cpuType.equalsIgnoreCase("MT7688")) {
						// MT7688 devices take the HTTP_CMD_SET_ALL_POWER request; any other CPU
						// type sends the same cmd with HTTP_CMD_SET_POWER.
						m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_SET_ALL_POWER,cmd);
					} else {
						m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_SET_POWER,cmd);
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					refreshCtrlView(devExt);
				}
		    }
		}
		
	}
	
}
