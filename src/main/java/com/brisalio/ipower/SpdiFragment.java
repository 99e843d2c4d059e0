/*
 * Shows and edits two special digital inputs, DI5 and DI6, of one device: their mode, tachometer
 * high and low frequency, tally count target and repeat flag, and debounce filter. refreshCtrlDlg
 * asks the device for fresh data, and updateSPDi paints a given SPDi into the views. User edits
 * become short key=value strings. When ctrlType is 0 they go through m_activity.doCommPower, and
 * for writes only on a RALINK chip. When ctrlType is 1 they are published over MQTT, but only
 * while the client is connected. A Timer repeats the refresh every three seconds while the auto
 * refresh box is checked; onStop and onDestroy stop it and onStart starts it again.
 */
package com.brisalio.ipower;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpdiFragment extends Fragment {
	/**
	 * Set in onCreate; supplies the device data, the command and MQTT publish methods, the MQTT
	 * client and the progress dialog used throughout.
	 */
	DeviceCtrlActivity m_activity;
	private View m_rootView = null;
	/**
	 * Non-null only while auto refresh is running; every start checks for null first, so at most
	 * one refresh timer exists at a time.
	 */
	private Timer m_fleshDiTimer = null;
	/**
	 * The SPDI_MODE_* values 0 to 4 equal the spinner positions in the order modeList is built,
	 * and the di5_mode/di6_mode cases in updateSPDi, so positions and modes are compared directly.
	 */
	static int SPDI_MODE_DC=0;
	private SoundPool soundPool; 
	/**
	 * Sample ID returned by soundPool.load, which play_voice plays.
	 */
	private int music;
	static int SPDI_MODE_RISING=1;
	static int SPDI_MODE_FALLING=2;
	static int SPDI_MODE_TACHOMETER=3;
	static int SPDI_MODE_TALLY_CONTER=4;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The cast requires the host to be a DeviceCtrlActivity; any other host throws
        // ClassCastException here.
        m_activity = (DeviceCtrlActivity)getActivity();
        //Support audio effects
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);      
        // soundPool is created here and released in onDestroy, so its lifetime follows the
        // fragment's.
        music = soundPool.load(m_activity, R.raw.beep, 1);       
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        m_rootView = inflater.inflate(R.layout.spdi, container, false);
        // This single device object is captured by every listener and by the timer task, so all of
        // them act on the same device.
        final IPDeviceExt deviceExt = m_activity.m_myDevData.getDataById(m_activity.m_devId);
        ImageButton bt_reflesh = (ImageButton)m_rootView.findViewById(R.id.bt_reflesh);
        CheckBox cb_auto_refresh = (CheckBox)m_rootView.findViewById(R.id.cb_auto_refresh);
        CheckBox cb_di5_filter = (CheckBox)m_rootView.findViewById(R.id.cb_di5_filter);
        CheckBox cb_di6_filter = (CheckBox)m_rootView.findViewById(R.id.cb_di6_filter);
        // One listener serves both filter boxes; it tells them apart by view id.
        debounceListener DebounceListener = new debounceListener(deviceExt);

        cb_di5_filter.setOnClickListener(DebounceListener);
        cb_di6_filter.setOnClickListener(DebounceListener);
        
        Spinner sp_di5 = (Spinner)m_rootView.findViewById(R.id.spinner_di5);
        Spinner sp_di6 = (Spinner)m_rootView.findViewById(R.id.spinner_di6);        
        List<Spinner> sp_controlList =new ArrayList<Spinner>();
        sp_controlList.add(sp_di5);
        sp_controlList.add(sp_di6);        
        List<String> modeList = new ArrayList<String>();
        modeList.add(getString(R.string.dc_input));
        modeList.add(getString(R.string.dc_input_rising));
        modeList.add(getString(R.string.dc_input_falling));
        modeList.add(getString(R.string.tachometer));
        modeList.add(getString(R.string.tally_counter));
                
        // Both spinners share one adapter; item position i stands for mode i.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_item, modeList);        
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_controlList.get(0).setAdapter(dataAdapter);
        sp_controlList.get(1).setAdapter(dataAdapter);
        
        List<SpinnerSpdiListener> SpinnerListenerList = new ArrayList<SpinnerSpdiListener>();
        // Index 0 is DI5 and index 1 is DI6; it becomes the N in the modeN= key the listener
        // sends.
        for(int i =0;i<sp_controlList.size();i++){
        	SpinnerListenerList.add(new SpinnerSpdiListener(i,deviceExt,m_rootView));
        	// The same object listens for touches and selections, so it can tell a user's pick
        	// from a setSelection call made by updateSPDi.
        	sp_controlList.get(i).setOnTouchListener(SpinnerListenerList.get(i));
        	sp_controlList.get(i).setOnItemSelectedListener(SpinnerListenerList.get(i));
        }
	    // auto refresh is only offered for direct (ctrlType 0) control
	    if(deviceExt.ctrlType != 0)
	        cb_auto_refresh.setVisibility(View.GONE);
	    else
	        cb_auto_refresh.setVisibility(View.VISIBLE);
	    // Registered before setChecked(true) below so that the initial check fires it and starts
	    // the timer.
	    cb_auto_refresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	            if(isChecked){
	            	// Checking the box does nothing unless the device has DIs, is controlled
	            	// directly and no timer exists; with ctrlType not 0 the box is hidden yet
	            	// still checked, and this test keeps the timer off.
	            	if(deviceExt.getDiNum()!= 0 && deviceExt.ctrlType == 0 &&m_fleshDiTimer == null)
                    {
                    	m_fleshDiTimer = new Timer();
                        TimerTask fleshTask = new TimerTask() {
                            @Override
                            public void run() {
                            	// Runs on the Timer's own background thread, not the UI thread.
                            	refreshCtrlDlg(deviceExt);
                            }
                        };             
                        // Delay 0 sends the first request at once; after that, one request every
                        // 3000 ms.
                        m_fleshDiTimer.schedule(fleshTask, 0, 3000);
                    }
	            }else{
	            	 if(m_fleshDiTimer != null)
	                 {
	                    // cancel stops further runs, purge drops the cancelled task, and clearing
	                    // the field lets the next check create a new Timer.
	                    m_fleshDiTimer.cancel();
	                    m_fleshDiTimer.purge();
	                    m_fleshDiTimer = null;
	                 }
	            }
			}  
	    }); 
	    
	    // Auto refresh defaults to on. For a direct device with DIs this starts the timer
	    // immediately.
	    cb_auto_refresh.setChecked(true);

        Button di5_set_button = (Button)m_rootView.findViewById(R.id.di5_set);
        Button di6_set_button = (Button)m_rootView.findViewById(R.id.di6_set);
        // Separate instances; each reads the clicked view's id to know which DI it is setting.
        di5_set_button.setOnClickListener(new DiSetListener(deviceExt));
        di6_set_button.setOnClickListener(new DiSetListener(deviceExt));
	    
	    bt_reflesh.setOnClickListener(new Button.OnClickListener() {
	          public void onClick(View v)
	          {
	        	  refreshCtrlDlg(deviceExt);
	          }
	    });

	    // Requests data once when the view is built; with the timer started above, a direct device
	    // gets two requests right away.
	    refreshCtrlDlg(deviceExt);
		return m_rootView;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Auto refresh that onStop stopped starts again while its box is checked.
		CheckBox cb_auto_refresh = (CheckBox)m_rootView.findViewById(R.id.cb_auto_refresh);
		// setChecked(true) on a box already checked fires no change, so the box is set to false
		// and then to true. The false pass finds no timer and does nothing; the true pass creates
		// one.
		if(m_fleshDiTimer == null && cb_auto_refresh.isChecked()) {
			cb_auto_refresh.setChecked(false);
			cb_auto_refresh.setChecked(true);
		}
	}
	@Override
	public void onStop() {
		// Stops the periodic refresh whenever the fragment stops; onStart starts it again.
		if(m_fleshDiTimer != null)
		 {
		    // Runs before super.onStop so no refresh fires while the fragment is stopped.
		    m_fleshDiTimer.cancel();
		    m_fleshDiTimer.purge();
		    m_fleshDiTimer = null;
		 }
		super.onStop();
	}
	@Override
	public void onDestroy() {
		// Same shutdown as onStop, for the case where the timer still exists at destruction.
		if(m_fleshDiTimer != null)
		 {
		    m_fleshDiTimer.cancel();
		    m_fleshDiTimer.purge();
		    m_fleshDiTimer = null;
		 }
		// After this the sample can no longer be played.
		soundPool.release();
		super.onDestroy();
	}
    public void play_voice(){
        // Left and right volume 1, priority 0, loop 0 for a single play, playback rate 1.
        soundPool.play(music,1,1,0,0,1);      
    }	
	public void updateSPDi(SPDi spdi)
	{
		// A null SPDi leaves every view as it was.
		if(spdi==null)
			return;
		   
		LinearLayout linearLayout1 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout1);
	    LinearLayout linearLayout2 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout2);
	    LinearLayout linearLayout3 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout3);
	    LinearLayout linearLayout4 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout4);
	    
	    LinearLayout linearLayout5 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout5);
	    LinearLayout linearLayout6 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout6);
	    
	    RadioButton di5_rb =  (RadioButton)m_rootView.findViewById(R.id.di5);
	    RadioButton di6_rb =  (RadioButton)m_rootView.findViewById(R.id.di6);
	    Spinner di5_sp = (Spinner)m_rootView.findViewById(R.id.spinner_di5);
	    Spinner di6_sp = (Spinner)m_rootView.findViewById(R.id.spinner_di6);
	    
	    EditText di5_high_et = (EditText)m_rootView.findViewById(R.id.di5_high);
	    EditText di5_low_et = (EditText)m_rootView.findViewById(R.id.di5_low);
	    EditText di5_target_et = (EditText)m_rootView.findViewById(R.id.di5_target);
	    
	    EditText di6_high_et = (EditText)m_rootView.findViewById(R.id.di6_high);
	    EditText di6_low_et = (EditText)m_rootView.findViewById(R.id.di6_low);
	    EditText di6_target_et = (EditText)m_rootView.findViewById(R.id.di6_target);
	    
	    //debounce
	    CheckBox di5_filter_cb = (CheckBox)m_rootView.findViewById(R.id.cb_di5_filter);
	    CheckBox di6_filter_cb = (CheckBox)m_rootView.findViewById(R.id.cb_di6_filter); 
	   
	    // setChecked does not call the OnClickListener, so showing device values here sends no
	    // filter command back.
	    di5_filter_cb.setChecked(spdi.di5_filter);
	    di6_filter_cb.setChecked(spdi.di6_filter);
	    
	    TextView di5_read_hz = (TextView)m_rootView.findViewById(R.id.di5_read_hz); 
	    // Shown as the "read" string, a colon, the number and " Hz"; for example, a meter of 120
	    // shows as read:120 Hz.
	    di5_read_hz.setText(getString(R.string.read)+":"+Integer.toString(spdi.di5_meter)+" Hz");
	    
	    TextView di6_read_hz = (TextView)m_rootView.findViewById(R.id.di6_read_hz);
	    di6_read_hz.setText(getString(R.string.read)+":"+Integer.toString(spdi.di6_meter)+" Hz");
	    
	    TextView di5_count = (TextView)m_rootView.findViewById(R.id.di5_count);
	    di5_count.setText(getString(R.string.count)+":"+Integer.toString(spdi.di5_tally));
	    
	    TextView di6_count = (TextView)m_rootView.findViewById(R.id.di6_count);
	    di6_count.setText(getString(R.string.count)+":"+Integer.toString(spdi.di6_tally));
	    
	    // These boxes hold the same values DiSetListener later sends back as hfreq, lfreq and
	    // count.
	    di5_high_et.setText(Integer.toString(spdi.h_meter5));
	    di5_low_et.setText(Integer.toString(spdi.l_meter5));
	    di5_target_et.setText(Integer.toString(spdi.di5_count));
	    
	    di6_high_et.setText(Integer.toString(spdi.h_meter6));
	    di6_low_et.setText(Integer.toString(spdi.l_meter6));
	    di6_target_et.setText(Integer.toString(spdi.di6_count));
	    
	    CheckBox di5_cr = (CheckBox)m_rootView.findViewById(R.id.di5_count_repeat);
	    CheckBox di6_cr = (CheckBox)m_rootView.findViewById(R.id.di6_count_repeat);
	    
	    di5_cr.setChecked(spdi.di5_count_repeat);
	    di6_cr.setChecked(spdi.di6_count_repeat);
	
	     List<RadioButton> rbList = new ArrayList<RadioButton>();
	     rbList.add(di5_rb);
	     rbList.add(di6_rb);
	     
	     // The mode picks the spinner position and the extra rows shown. linearLayout1 wraps DI5's
	     // extras and shows only in modes 3 and 4. linearLayout2 shows only in mode 3,
	     // linearLayout3 only in mode 4. Any other mode leaves DI5's views unchanged.
	     switch(spdi.di5_mode){
	        case 0:
	        	// Because setSelection is programmatic, the spinner listener ignores the resulting
	        	// selection while its userSelect flag is false.
	        	di5_sp.setSelection(0);
	        	linearLayout1.setVisibility(View.GONE);
	        	// In DC mode the radio shows di5_level; the other modes each compare di5_event
	        	// with their own event code.
	        	if(spdi.di5_level == (byte)0x01)
	        		di5_rb.setChecked(true);
	        	else
	        		di5_rb.setChecked(false);
	        	break;
	        case 1:
	        	di5_sp.setSelection(1);
	        	linearLayout1.setVisibility(View.GONE);
	        	if(spdi.di5_event == (byte)0x03)
	        		di5_rb.setChecked(true);
	        	else
	        		di5_rb.setChecked(false);
	        	break;
	        case 2:
	        	di5_sp.setSelection(2);
	        	linearLayout1.setVisibility(View.GONE);
	        	if(spdi.di5_event == (byte)0x02)
	        		di5_rb.setChecked(true);
	        	else
	        		di5_rb.setChecked(false);
	        	break;
	        case 3:
	        	di5_sp.setSelection(3);
	        	linearLayout1.setVisibility(View.VISIBLE);
	        	linearLayout2.setVisibility(View.VISIBLE);
	        	linearLayout3.setVisibility(View.GONE);
	        	if(spdi.di5_event == (byte)0x04)
	        		di5_rb.setChecked(true);
	        	else
	        		di5_rb.setChecked(false);
	        	break;
	        case 4:
	        	di5_sp.setSelection(4);
	        	linearLayout1.setVisibility(View.VISIBLE);
	        	linearLayout2.setVisibility(View.GONE);
	        	linearLayout3.setVisibility(View.VISIBLE);
	        	if(spdi.di5_event == (byte)0x06)
	        		di5_rb.setChecked(true);
	        	else
	        		di5_rb.setChecked(false);
	        	break;
	     }
	     // Mirrors the DI5 switch using linearLayout4 to linearLayout6 and DI6's own event codes.
	     switch(spdi.di6_mode){
	         case 0:
	         	di6_sp.setSelection(0);
	         	linearLayout4.setVisibility(View.GONE);
	         	if(spdi.di6_level == (byte)0x01)
	         		di6_rb.setChecked(true);
	         	else
	         		di6_rb.setChecked(false);
	         	break;
	         case 1:
	         	di6_sp.setSelection(1);
	         	linearLayout4.setVisibility(View.GONE);
	         	if(spdi.di6_event == (byte)0x30)
	         		di6_rb.setChecked(true);
	         	else
	         		di6_rb.setChecked(false);
	         	break;
	         case 2:
	         	di6_sp.setSelection(2);
	         	linearLayout4.setVisibility(View.GONE);
	         	if(spdi.di6_event == (byte)0x20)
	         		di6_rb.setChecked(true);
	         	else
	         		di6_rb.setChecked(false);
	         	break;	         	
	         case 3:
	         	di6_sp.setSelection(3);
	         	linearLayout4.setVisibility(View.VISIBLE);
	         	linearLayout5.setVisibility(View.VISIBLE);
	         	linearLayout6.setVisibility(View.GONE);
	         	if(spdi.di6_event == (byte)0x40)
	         		di6_rb.setChecked(true);
	         	else
	         		di6_rb.setChecked(false);
	         	break;
	         case 4:
	         	di6_sp.setSelection(4);
	         	linearLayout4.setVisibility(View.VISIBLE);
	         	linearLayout5.setVisibility(View.GONE);
	         	linearLayout6.setVisibility(View.VISIBLE);
	         	if(spdi.di6_event == (byte)0x60)
	         		di6_rb.setChecked(true);
	         	else
	         		di6_rb.setChecked(false);
	         	break;
	      }
	     // rbList has two entries, so spdiNum must be at most 2 or get(i) throws
	     // IndexOutOfBoundsException.
	     for(int i=0;i<spdi.spdiNum;i++){
	    	// The radios only display state; making them unclickable keeps the user from toggling
	    	// them.
	    	rbList.get(i).setClickable(false);
	    	rbList.get(i).setText(spdi.spdi_name[i]);
	     }
	}
	/**
	 * Only sends requests; replies are handled elsewhere, and this method does not wait for them.
	 */
	public void refreshCtrlDlg(final IPDeviceExt deviceExt)
	{
		// ctrlType 0: direct device commands, ctrlType 1: MQTT
		if(deviceExt.ctrlType==0)
	    {
	    	//refresh di
	    	if(deviceExt.getDiNum() >0)
	    		m_activity.doCommPower(deviceExt, IPDevice.HTTP_CMD_GET_SPDI, null);
	    }
	    else if(deviceExt.ctrlType==1)
		{
			// With MQTT support, getinfo is published on every refresh while connected; getdi is
			// added only when the device reports DIs.
			if(deviceExt.bSupportMqtt())
			{
				if(m_activity.m_mqttAndroidClient.isConnected() == true)
				{
		        	String data="cmd=getinfo";
		        	m_activity.publishMessage(CNT.QOS1,data);
		        	if(deviceExt.getDiNum() >0)
		        	{
				    	data="cmd=getdi";
				    	m_activity.publishMessage(CNT.QOS1,data);
		        	}						
				}
			}
		}	     
		// Shown on every call, even when no request went out, such as with MQTT disconnected or
		// any other ctrlType.
		m_activity.showProgressDlg();      			     
	}
	/**
	 * Turns a user's mode pick into either a command or a change of the rows that are shown.
	 */
	private class SpinnerSpdiListener implements AdapterView.OnItemSelectedListener,View.OnTouchListener{
		/**
		 * Set by a touch and cleared by the next selection, so only the first selection after a
		 * touch is acted on.
		 */
		boolean userSelect = false;
		int m_index;
		IPDeviceExt m_devExt;
		View m_rootView;
		public SpinnerSpdiListener(int index,IPDeviceExt devExt,View rootView)
		{
			m_index = index;
			m_devExt = devExt;
			m_rootView = rootView;
		}
		@Override		
		public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            // Returning false lets the spinner handle the touch as usual and open its list.
            return false;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(userSelect)
			{
				userSelect= false;
				LinearLayout linearLayout1 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout1);
			    LinearLayout linearLayout2 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout2);
			    LinearLayout linearLayout3 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout3);
			    LinearLayout linearLayout4 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout4);
			    
			    LinearLayout linearLayout5 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout5);
			    LinearLayout linearLayout6 = (LinearLayout)m_rootView.findViewById(R.id.linearLayout6);
			    int value=0;
		        // Because the constants equal the positions, this maps each position to itself; a
		        // position outside 0 to 4 leaves value at 0, which is DC.
		        switch(position) {
		        case 0://DC
		        	value=SPDI_MODE_DC;
		        	break;
		        case 1://RISING
		        	value=SPDI_MODE_RISING;
		            break;
		        case 2://FALLING
		        	value=SPDI_MODE_FALLING;
		            break;
		        case 3://TACHOMETER
		        	value=SPDI_MODE_TACHOMETER;
		            break;
		        case 4://TALLY_CONTER
		        	value=SPDI_MODE_TALLY_CONTER;
		            break;
		        }
				// The three simple modes are sent as soon as they are picked. For example, picking
				// falling on DI6 (index 1) gives "mode2=2", sent over MQTT as
				// "cmd=setspdi&mode2=2".
				if(value == SPDI_MODE_DC || value ==SPDI_MODE_RISING ||value ==SPDI_MODE_FALLING )
				{
					String mode_value;
					mode_value = String.format("mode%d=%d",m_index+1,value);
					
					if(m_devExt.ctrlType ==0)
				    {
			    		// equalsIgnoreCase is called on chipType, so chipType must not be null on
			    		// a direct device.
			    		if(m_devExt.chipType.equalsIgnoreCase("RALINK"))
			    			m_activity.doCommPower(m_devExt,IPDevice.HTTP_CMD_SET_SPDI,mode_value);	
					}
					else if(m_devExt.ctrlType == 1)
					{
						if(m_devExt.bSupportMqtt())
						{
							if(m_activity.m_mqttAndroidClient.isConnected() == true)
							{
								String cmd = "cmd=setspdi&"+mode_value;
								m_activity.publishMessage(CNT.QOS1, cmd);							
							}
						}
					}
				}
				else if(value == SPDI_MODE_TACHOMETER)
				{
					// Tachometer and tally only reveal their input rows; nothing is sent until the
					// Set button is pressed.
					if(m_index == 0){						
						linearLayout1.setVisibility(View.VISIBLE);
						linearLayout2.setVisibility(View.VISIBLE);
						linearLayout3.setVisibility(View.GONE);
					}
					else if(m_index ==1){
						linearLayout4.setVisibility(View.VISIBLE);
						linearLayout5.setVisibility(View.VISIBLE);
						linearLayout6.setVisibility(View.GONE);
					}
				}
				else if(value == SPDI_MODE_TALLY_CONTER)
				{					
					if(m_index == 0){
						linearLayout1.setVisibility(View.VISIBLE);						
						linearLayout2.setVisibility(View.GONE);						
						linearLayout3.setVisibility(View.VISIBLE);
					}
					else if(m_index == 1){
						linearLayout4.setVisibility(View.VISIBLE);						
						linearLayout5.setVisibility(View.GONE);						
						linearLayout6.setVisibility(View.VISIBLE);
					}
				}	
			}
			
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Shows a short "Nothing" toast when the spinner reports that no item is selected.
			Toast.makeText(m_activity, "Nothing", Toast.LENGTH_SHORT).show(); 	
		}
	}
	/**
	 * Handles both Set buttons: it builds the tachometer or tally string from the boxes and sends
	 * it along the same route as the mode command.
	 */
	private class DiSetListener  implements View.OnClickListener{
		private IPDeviceExt m_devExt;
		public DiSetListener(IPDeviceExt devExt)
		{
			m_devExt = devExt;
		}
        
        //Implement the OnClickListener callback
        public void onClick(View v) {
  		  Spinner sp_di5 = (Spinner)m_rootView.findViewById(R.id.spinner_di5);
  		  Spinner sp_di6 = (Spinner)m_rootView.findViewById(R.id.spinner_di6);        

  		  EditText di5_high_et = (EditText)m_rootView.findViewById(R.id.di5_high);
  		  EditText di5_low_et = (EditText)m_rootView.findViewById(R.id.di5_low);
  		  EditText di5_target_et = (EditText)m_rootView.findViewById(R.id.di5_target);
  		    
  		  EditText di6_high_et = (EditText)m_rootView.findViewById(R.id.di6_high);
  		  EditText di6_low_et = (EditText)m_rootView.findViewById(R.id.di6_low);
  		  EditText di6_target_et = (EditText)m_rootView.findViewById(R.id.di6_target);
  		  CheckBox di5_count_repeat = (CheckBox)m_rootView.findViewById(R.id.di5_count_repeat);
  		  CheckBox di6_count_repeat = (CheckBox)m_rootView.findViewById(R.id.di6_count_repeat);  		  
  		          int index_di=0;
  		          // Maps the button to DI 5 or 6; an id that is neither leaves 0 and returns
  		          // without sending.
  		          switch (v.getId()) {
  		              case R.id.di5_set:
  		            	  index_di = 5;
  		                  break;
  		              case R.id.di6_set:
    		            index_di = 6;
  		                break;
  		          }
  		          if(index_di == 0)
  		        	  return;
  		          String data="";
  		          if(5== index_di){
  		        	// The spinner position is compared directly with the mode constants, since the
  		        	// two share values.
  		        	int index_sp = sp_di5.getSelectedItemPosition();
  		        	if(SPDI_MODE_TACHOMETER ==index_sp )
  		        		data = String.format("mode1=%d+hfreq=%s+lfreq=%s", index_sp,di5_high_et.getText().toString(),di5_low_et.getText().toString() );
	            	else if(SPDI_MODE_TALLY_CONTER ==index_sp )
	            	{
	            		int rb_value=0;
	            		// rep is 1 when the repeat box is checked and 0 otherwise.
	            		if(di5_count_repeat.isChecked() == true)
	            			rb_value=1;
	            		else
	            			rb_value=0;

	            		// For example, a target of 10 with repeat checked gives
	            		// "mode1=4+count=10+rep=1".
	            		data = String.format("mode1=%d+count=%s+rep=%d", index_sp,di5_target_et.getText().toString(),rb_value);
	            	}
  		          }
  		          else if(6== index_di){
  		        	int index_sp = sp_di6.getSelectedItemPosition();
  		        	if(SPDI_MODE_TACHOMETER ==index_sp )
  		        		data = String.format("mode2=%d+hfreq=%s+lfreq=%s", index_sp,di6_high_et.getText().toString(),di6_low_et.getText().toString() );
  		        	else if(SPDI_MODE_TALLY_CONTER ==index_sp )
  		        	{
  		        		int rb_value=0;
  		        		if(di6_count_repeat.isChecked() == true)
  		        			rb_value=1;
  		        		else
  		        			rb_value=0;
	           		 
  		        		// Same as DI5 but keyed mode2, for example "mode2=4+count=25+rep=0".
  		        		data = String.format("mode2=%d+count=%s+rep=%d", index_sp,di6_target_et.getText().toString(),rb_value);
  		        	}
  		        }
  		        // DC, rising and falling are set by the spinner itself: Set has nothing to send.
  		        if(data.isEmpty())
  		        	return;
  		        // Direct devices get HTTP_CMD_SET_SPDI only on a RALINK chip; MQTT devices get
  		        // "cmd=setspdi&" plus the data, only while connected.
  		        if(m_devExt.ctrlType ==0)
  		        {
  		        	if(m_devExt.chipType.equalsIgnoreCase("RALINK"))
  		        		m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_SPDI, data);
  		        }
  		        else if(m_devExt.ctrlType == 1)
  		        {
  		        	if(m_devExt.bSupportMqtt())
  		        	{
  		        		if(m_activity.m_mqttAndroidClient.isConnected() == true)
  		        		{
  		        			String value = "cmd=setspdi&"+data;
  		        			m_activity.publishMessage(CNT.QOS1, value);	  		        			
  		        		}
  		        	}
  		        }
  		  }
      };
	/**
	 * Sends the debounce filter state of DI5 or DI6 whenever its box is clicked.
	 */
	private class debounceListener  implements View.OnClickListener{
		private IPDeviceExt m_devExt;
		public debounceListener(IPDeviceExt devExt)
		{
			m_devExt = devExt;
		}
        
        //Implement the OnClickListener callback
        public void onClick(View v) {
            // By the time onClick runs, the click has already toggled the box, so this is the new
            // state.
            boolean checked = ((CheckBox) v).isChecked();
            String data="";
            boolean valid = true;
            // Picks the key from the box id; any other view sets valid to false and sends nothing.
            switch(v.getId()) {
                case R.id.cb_di5_filter:
                	data = "filter5=";
                	break;
                case R.id.cb_di6_filter:
                	data = "filter6=";
                    break;
                default:
                	valid = false;
                	break;
            }
            
            if(valid == true)
            {
	            if(checked){
	            	// For example, checking the DI6 box gives "filter6=1"; over MQTT that becomes
	            	// "cmd=setdi_filter&filter6=1".
	            	data = data + "1";    	    
	            }else{
	        	    data = data + "0";
	            }
	            // HTTP_CMD_SET_DI_FILTER is sent only for a RALINK chip. Over MQTT, nothing is sent
	            // while disconnected.
	            if(m_devExt.ctrlType ==0)
	            {
		    		if(m_devExt.chipType.equalsIgnoreCase("RALINK"))
		    			m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DI_FILTER, data);				
	        	}
	            else if(m_devExt.ctrlType == 1)
	            {
	            	if(m_devExt.bSupportMqtt())
	            	{
	            		if(m_activity.m_mqttAndroidClient.isConnected() == true)
	            		{
	            			String cmd = "cmd=setdi_filter&"+ data;
	            			m_activity.publishMessage(CNT.QOS1, cmd);
	            		}
	            	}
	            }     
            }    
        }
	};
}
