/*
 * Builds and drives a control screen for up to four digital outputs of one device. The user can
 * switch each output on or off, pick DC, pulse, frequency or PWM output, and set, pause or resume
 * that mode. onCreateView wires each row's widgets to small listener objects that remember the row
 * index and device record. Each listener turns a user action into a "modeN=…" or "timeN=…" command
 * and sends it over the direct channel (ctrlType 0) or publishes it over MQTT (ctrlType 1).
 * updateDo writes a received state back into the rows, and SetModeView decides which panels and
 * buttons each row shows. All of these share the row views in m_do_view, so onCreateView must run
 * before any of them.
 */
package com.brisalio.ipower;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class DoFragment extends Fragment {

/**
 * Mode codes written into commands and read back in received data: 0 and 1 switch an output off or
 * on, and 2 to 4 select pulse, frequency and PWM output.
 */
static final int DO_MODE_OFF = 0;
static final int DO_MODE_ON = 1;
static final int DO_MODE_PULSE = 2;
static final int DO_MODE_FREQ = 3;
static final int DO_MODE_PWM = 4;

/**
 * Display-only codes passed to SetModeView to choose between the continue and stop buttons;
 * updateDo also maps them to spinner positions.
 */
static final int DO_MODE_PULSE_PAUSE = 10;
static final int DO_MODE_PULSE_CONTINUE = 11;
static final int DO_MODE_FREQ_PAUSE = 12;
static final int DO_MODE_FREQ_CONTINUE =13;
static final int DO_MODE_PWM_PAUSE = 14;
static final int DO_MODE_PWM_CONTINUE =15;

/**
 * Values sent to pause or resume a running output; %d prints them in decimal, so a pause of row 1
 * reads "mode1=128" and a resume reads "mode1=192".
 */
static final int DO_MODE_PAUSE = 0x80;
static final int DO_MODE_CONTINUE = 0xC0;
    
/**
 * Gives access to the device data, both send paths and the progress dialog.
 */
DeviceCtrlActivity m_activity;
/**
 * Exactly four row views, index 0..3, one per output; listeners look up widgets inside a row by
 * ids shared across rows.
 */
private View m_do_view[];
private View m_rootView;
    
@Override
public void onCreate(Bundle savedInstanceState) 
{
    super.onCreate(savedInstanceState);
    // The hosting activity must be a DeviceCtrlActivity, or this cast throws ClassCastException.
    m_activity = (DeviceCtrlActivity)getActivity();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
/************************************************************************
 * 
 * DO all initialization
 * 
 ************************************************************************/    	
	m_rootView = inflater.inflate(R.layout.dev_do, container, false);
    // Every listener created below captures this record, so all commands from this screen go to
    // this device.
    IPDeviceExt devExt = m_activity.m_myDevData.getDataById(m_activity.m_devId);
	int doNum = devExt.getDoNum();

	// The layout holds four rows: all four are set up, and the later loops touch the first doNum.
	if(doNum > 4)
		doNum = 4;
	// Four slots are always filled because the layout always has four rows, even when doNum is
	// smaller.
	m_do_view = new View[4];
    m_do_view[0] = m_rootView.findViewById(R.id.do1_layout);
    m_do_view[1] = m_rootView.findViewById(R.id.do2_layout);
    m_do_view[2] = m_rootView.findViewById(R.id.do3_layout);
    m_do_view[3] = m_rootView.findViewById(R.id.do4_layout);

    ImageButton doRefresh = (ImageButton)m_rootView.findViewById(R.id.bt_do_refresh);
    // Re-requests the output state from the device on demand.
    doRefresh.setOnClickListener(new View.OnClickListener() {	
        public void onClick(View view) {		
        	Refresh(devExt);
        }	
    });

    ToggleButton tb_do1 = (ToggleButton)m_do_view[0].findViewById(R.id.tb_do);
    ToggleButton tb_do2 = (ToggleButton)m_do_view[1].findViewById(R.id.tb_do);
    ToggleButton tb_do3 = (ToggleButton)m_do_view[2].findViewById(R.id.tb_do);
    ToggleButton tb_do4 = (ToggleButton)m_do_view[3].findViewById(R.id.tb_do);
    // Toggle rows 0..3 each get their own listener holding the row index that goes into "modeN=…".
    tb_do1.setOnCheckedChangeListener(new DoOnoffClickListener(devExt, 0));
    tb_do2.setOnCheckedChangeListener(new DoOnoffClickListener(devExt, 1));
    tb_do3.setOnCheckedChangeListener(new DoOnoffClickListener(devExt, 2));
    tb_do4.setOnCheckedChangeListener(new DoOnoffClickListener(devExt, 3));  
    
    //DO mode spinners: DO1 = ('DC','PULSE','FREQ','PWM'), the others = ('DC','PULSE','FREQ')
    Spinner sp_mode1 = (Spinner)m_do_view[0].findViewById(R.id.sp_do_mode); 
    Spinner sp_mode2 = (Spinner)m_do_view[1].findViewById(R.id.sp_do_mode); 
    Spinner sp_mode3 = (Spinner)m_do_view[2].findViewById(R.id.sp_do_mode); 
    Spinner sp_mode4 = (Spinner)m_do_view[3].findViewById(R.id.sp_do_mode);
    
    // Collected in a list so the loops below can address each row by index.
    List<Spinner> sp_modes = new ArrayList<Spinner>();
    sp_modes.add(sp_mode1);
    sp_modes.add(sp_mode2);
    sp_modes.add(sp_mode3);
    sp_modes.add(sp_mode4);
    
    List<String> modeLong = new ArrayList<String>();
    modeLong.add(getString(R.string.dc_output));
    modeLong.add(getString(R.string.pulse_output));
    modeLong.add(getString(R.string.frequency_output));
    modeLong.add(getString(R.string.pwm_output));
    
    List<String> modeShort = new ArrayList<String>();
    modeShort.add(getString(R.string.dc_output));
    modeShort.add(getString(R.string.pulse_output));
    modeShort.add(getString(R.string.frequency_output));
    
    //配置輸出選項的Adapter
    ArrayAdapter<String> adapterLong = new ArrayAdapter<String>(
    		m_activity ,android.R.layout.simple_spinner_item, modeLong);  //選項陣列
    adapterLong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
    
    ArrayAdapter<String> adapterShort = new ArrayAdapter<String>(
    		m_activity ,android.R.layout.simple_spinner_item, modeShort);  //選項陣列
    adapterShort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    // Only row 0 offers PWM. Adapter positions 0..3 must match the switch in SpDoModeListener and
    // the setSelection calls in updateDo.
    for ( int i = 0; i <sp_modes.size(); i++ )
    {
    	if( i == 0 )
    	{
    		sp_modes.get(i).setAdapter(adapterLong);    	  	
    	}
    	else
    	{
    		sp_modes.get(i).setAdapter(adapterShort);
    	}
    }
    
    List<SpDoModeListener> sp_modesListener = new ArrayList<SpDoModeListener>();      
    // One object serves as both touch and selection listener for a spinner. The touch sets a flag,
    // so setSelection calls made by updateDo send no command.
    for( int i=0; i<sp_modes.size();i++)
    {
    	sp_modesListener.add(new SpDoModeListener( i, devExt));
    	sp_modes.get(i).setOnTouchListener(sp_modesListener.get(i));
    	sp_modes.get(i).setOnItemSelectedListener(sp_modesListener.get(i));
    }  
    
    //Pulse width spinners: ('0.5ms','1ms','5ms','10ms','50ms','100ms','500ms','1s','2s')
    Spinner sp_pulse_width1 = (Spinner)m_do_view[0].findViewById(R.id.sp_do_pw); 
    Spinner sp_pulse_width2 = (Spinner)m_do_view[1].findViewById(R.id.sp_do_pw); 
    Spinner sp_pulse_width3 = (Spinner)m_do_view[2].findViewById(R.id.sp_do_pw); 
    Spinner sp_pulse_width4 = (Spinner)m_do_view[3].findViewById(R.id.sp_do_pw); 
    
    List<Spinner> sp_pulse_width_type = new ArrayList<Spinner>();
    sp_pulse_width_type.add(sp_pulse_width1);
    sp_pulse_width_type.add(sp_pulse_width2);
    sp_pulse_width_type.add(sp_pulse_width3);
    sp_pulse_width_type.add(sp_pulse_width4);
       
    // The selected position, not the label, is sent as "timeN=position": choosing "5ms" sends 2,
    // and updateDo selects pulse_width[i] directly.
    List<String> modeWidthType = new ArrayList<String>();
    modeWidthType.add("0.5ms");
    modeWidthType.add("1ms");
    modeWidthType.add("5ms");
    modeWidthType.add("10ms");
    modeWidthType.add("50ms");
    modeWidthType.add("100ms");
    modeWidthType.add("500ms");
    modeWidthType.add("1s");
    modeWidthType.add("2s");
    
    //配置輸出選項的Adapter
    ArrayAdapter<String> adapter_pulse_width_type = new ArrayAdapter<String>(
    		m_activity ,android.R.layout.simple_spinner_item, modeWidthType);  //選項陣列

    adapter_pulse_width_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
    
    for ( int i = 0; i <sp_pulse_width_type.size(); i++ )
    {	
    	sp_pulse_width_type.get(i).setAdapter(adapter_pulse_width_type);
    }
    
	List<SpDoPulseWidthListener> sp_do_pulseWidthListener = new ArrayList<SpDoPulseWidthListener>();      
    for( int i=0; i<sp_pulse_width_type.size();i++)
    {
    	sp_do_pulseWidthListener.add(new SpDoPulseWidthListener( i, devExt));
    	sp_pulse_width_type.get(i).setOnTouchListener(sp_do_pulseWidthListener.get(i));
    	sp_pulse_width_type.get(i).setOnItemSelectedListener(sp_do_pulseWidthListener.get(i));
    }  

    //frequency limited to 1~1000
    for( int i=0; i< doNum; i++)
    {
    	EditText et_do_freq = (EditText)m_do_view[i].findViewById(R.id.et_do_freq);
    	   	    	         
		InputFilter []arrayFilters = new InputFilter[1];
		arrayFilters[0] = new InputFilterMinMax("1", "1000");

		// setFilters replaces any filters already set on the field with this one.
		et_do_freq.setFilters(arrayFilters); 
    }
    
	//PWM frequency and width type.
	List<String> FreqTypeList = new ArrayList<String>();
	
	// Labels run "1KHz" to "10KHz", so position p stands for p+1 kHz. The set button sends p+1 as
	// pfreq, and updateDo selects pwm_freq-1.
	for( int i=1; i <= 10; i++)
	{
		FreqTypeList.add(String.format("%dKHz", i));
	}
	
	ArrayAdapter<String> FreqTypeAdapter = new ArrayAdapter<String>(
					m_activity ,android.R.layout.simple_spinner_item, FreqTypeList);	//選項陣列
			
	FreqTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 

	// Sized by doNum; with doNum 0 the arrays are empty and the loops do nothing.
	Spinner[] FreqSp = new Spinner[doNum];

	for( int i=0; i<doNum; i++ )
	{
		FreqSp[i] = (Spinner)m_do_view[i].findViewById(R.id.sp_do_pwm_freq);
		FreqSp[i].setAdapter(FreqTypeAdapter);
	}

	List<String> WidthTypeList = new ArrayList<String>();

	// Labels "10" to "100", so position p stands for (p+1)*10. Position 4 shows "50" and is sent
	// as pwidth=50, and updateDo maps 50 back to 50/10-1 = 4.
	for( int i=1; i <= 10; i ++)
	{
		WidthTypeList.add(String.format("%d", i*10));
	}

	ArrayAdapter<String> widthTypeAdapter = new ArrayAdapter<String>( m_activity, android.R.layout.simple_spinner_item, WidthTypeList );
	Spinner[] widthTypeSp = new Spinner[doNum];

	for( int i=0; i<doNum; i++ )
	{
		widthTypeSp[i] = (Spinner)m_do_view[i].findViewById(R.id.sp_do_pwm_width);
		widthTypeSp[i].setAdapter(widthTypeAdapter);
	}

	Button bt_do_set[] = new Button[doNum];
	Button bt_do_continue[]	= new Button[doNum];
	Button bt_do_stop[] = new Button[doNum];

	for( int i=0; i< doNum; i++ )
	{
		bt_do_set[i] = (Button)m_do_view[i].findViewById(R.id.bt_do_set);
		bt_do_continue[i] = (Button)m_do_view[i].findViewById(R.id.bt_do_continue);
		bt_do_stop[i] = (Button)m_do_view[i].findViewById(R.id.bt_do_stop);

		// Continue starts hidden; SetModeView shows it only after a pause.
		bt_do_continue[i].setVisibility(Button.INVISIBLE);
		
		//listener, 利用ID判別click哪一按鈕
		bt_do_set[i].setOnClickListener(new SettingBtClickListener(devExt, i));
		// All three buttons of a row share one listener class; onClick tells them apart by the
		// clicked view's id.
		bt_do_continue[i].setOnClickListener(new SettingBtClickListener(devExt, i));
		bt_do_stop[i].setOnClickListener(new SettingBtClickListener(devExt, i));
	}
	       
	// Asks for the current state as soon as the view is built.
	Refresh(devExt);
    return m_rootView;
}

@Override
public void onDestroy()
{
    super.onDestroy();
}

/**
 * Expects index 0..3. A pulse count that is not an int is caught and ignored, and the method ends
 * by showing the activity's progress dialog.
 */
public void SetDo(IPDeviceExt devExt, int index)
{
	View v = m_do_view[index];
	Spinner modeSp = (Spinner)v.findViewById(R.id.sp_do_mode);

	if( 1 == modeSp.getSelectedItemPosition() )  //for pulse
	{
		String strCount = ((EditText)v.findViewById(R.id.et_do_pulse_counter)).getText().toString();
		try
		{
			Integer.parseInt(strCount);
		}
		catch( NumberFormatException e)
		{
		}
	}
	else if( 2 != modeSp.getSelectedItemPosition() )
	{
		modeSp.getSelectedItemPosition();
	}

	if( devExt.ctrlType == 0 )
	{
		devExt.getDoNum();
	}
	else if( devExt.ctrlType == 1 )  //for mqtt
	{
		if(devExt.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected() )
		{
			devExt.getDiNum();
		}
	}
	m_activity.showProgressDlg();
}

/**
 * Requests the current DO state, using HTTP_CMD_GET_DO over the direct channel or "cmd=getdo" over
 * MQTT. Nothing is requested when doNum is 0.
 */
public void Refresh(IPDeviceExt devExt)
{
	if( devExt.ctrlType == 0 )
	{
		if( devExt.getDoNum() > 0 )
		{
			m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_DO, null);  //get DO state
		}
	}
	else if( devExt.ctrlType == 1 )  //for mqtt
	{
		// When the device lacks MQTT support or the client is disconnected, nothing is published.
		if(devExt.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected() )
		{
			if( devExt.getDoNum() > 0 )
			{
				m_activity.publishMessage(CNT.QOS1, "cmd=getdo");
			}
		}
	}
	// Shown whether or not a request was sent, including for a ctrlType other than 0 or 1.
	m_activity.showProgressDlg();
}

/**
 * One instance per row and button. It reads the row's mode spinner at click time, so the command
 * follows the current selection.
 */
private class SettingBtClickListener implements View.OnClickListener{
	IPDeviceExt devExt;
	int m_doIndex;
	
	public SettingBtClickListener( IPDeviceExt devExt, int doIndex )
	{
		this.devExt = devExt;
		this.m_doIndex = doIndex;
	}

	public void onClick(View view)
	{
		View v = m_do_view[m_doIndex];
		Spinner modeSp = (Spinner)v.findViewById(R.id.sp_do_mode);
		int index = modeSp.getSelectedItemPosition();
		// No branch below handles position 0 (DC), so in that mode the command stays empty when
		// the send code runs.
		String command="";

		if( view.getId() == R.id.bt_do_set )  //for set
		{
			if( 1 == index )  //for pulse
			{
				EditText et_pulseCount = (EditText)v.findViewById(R.id.et_do_pulse_counter);
				String strCount = et_pulseCount.getText().toString();
				int count = 0;
				try
				{			
					// An empty or non-numeric count becomes 0. With an empty field, row 1 sends
					// "mode1=2+pulse=0".
					count = Integer.parseInt(strCount);
				}			
				catch( NumberFormatException e)
				{
					count = 0;
				}
				
				// Row index 2 with count 5 gives "mode3=2+pulse=5".
				command = String.format("mode%d=%d+pulse=%d", m_doIndex+1, DO_MODE_PULSE, count);
				
				// Only the pulse branch of set refreshes the row's buttons here. Frequency and PWM
				// set leave the view as it is.
				SetModeView( m_doIndex,DO_MODE_PULSE);	
			}
			else if( 2 == index )  //for frequency
			{
				EditText et_freq = (EditText)v.findViewById(R.id.et_do_freq);
				String strFreq = et_freq.getText().toString();
				int freq = 0;
				try
				{			
					freq = Integer.parseInt(strFreq);
				}			
				catch( NumberFormatException e)
				{
					freq = 0;
				}
				// Row 1 with 50 entered gives "mode1=3+freq=50"; unparsable text sends freq=0.
				command = String.format("mode%d=%d+freq=%d", m_doIndex+1, DO_MODE_FREQ, freq);
			}
			else if( 3 == index ) //for pwm
			{  //receives freq and width type
				// Converts positions back to values: frequency position 2 and width position 4
				// give "mode1=4+pfreq=3+pwidth=50".
				int FreqType = ((Spinner)v.findViewById(R.id.sp_do_pwm_freq)).getSelectedItemPosition()+1;
				int WidthType = (((Spinner)v.findViewById(R.id.sp_do_pwm_width)).getSelectedItemPosition()+1)*10;
				command = String.format("mode%d=%d+pfreq=%d+pwidth=%d", m_doIndex+1, DO_MODE_PWM, FreqType, WidthType);
			}
		}
		else if( view.getId() == R.id.bt_do_continue )  //for continue
		{
			if( 1 == index )  //for pulse
			{				
				// Resume sends the continue value with no parameters, e.g. "mode2=192", then swaps
				// stop back into view.
				command = String.format("mode%d=%d", m_doIndex+1, DO_MODE_CONTINUE);	
			
				SetModeView( m_doIndex,DO_MODE_PULSE_CONTINUE );	
			}
			else if( 2 == index )  //for frequency
			{
				command = String.format("mode%d=%d", m_doIndex+1, DO_MODE_CONTINUE);
	
				SetModeView( m_doIndex,DO_MODE_FREQ_CONTINUE );	
			}
			else if( 3 == index ) //for pwm
			{
				command = String.format("mode%d=%d", m_doIndex+1, DO_MODE_CONTINUE);
	
				SetModeView( m_doIndex,DO_MODE_PWM_CONTINUE );	
			}					
		}
		else if(view.getId() == R.id.bt_do_stop) //for stop
		{
			if( 1 == index )  //for pulse
			{
				// Pause sends "modeN=128", and SetModeView then hides stop and shows continue.
				command = String.format("mode%d=%d", m_doIndex+1, DO_MODE_PAUSE);

				SetModeView( m_doIndex,DO_MODE_PULSE_PAUSE );
			}
			else if( 2 == index )  //for frequency
			{
				command = String.format("mode%d=%d", m_doIndex+1, DO_MODE_PAUSE);

				SetModeView( m_doIndex,DO_MODE_FREQ_PAUSE );
			}
			else if( 3 == index ) //for pwm
			{
				command = String.format("mode%d=%d", m_doIndex+1, DO_MODE_PAUSE);
	
				SetModeView( m_doIndex,DO_MODE_PWM_PAUSE);	
			}	
		}

		// ctrlType 0 sends the command itself with HTTP_CMD_SET_DO. ctrlType 1 publishes it with the
		// "cmd=setdo+" prefix, but only when the device supports MQTT and the client is connected.
		if( devExt.ctrlType == 0 )
		{
			// The same doNum > 0 guard is used on both channels.
			if( devExt.getDoNum() > 0 )
			{
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_SET_DO, command);  //set DO
			}
		}
		else if( devExt.ctrlType == 1)	//for mqtt
		{
			if(devExt.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected() )
			{
				if( devExt.getDoNum() > 0 )
				{
                    // Prefixed for MQTT, e.g. "cmd=setdo+mode1=4+pfreq=3+pwidth=50".
                    String outCmd = "cmd=setdo+"+command;
                    m_activity.publishMessage(CNT.QOS1, outCmd);
				}
			}
		}
	}
}

/**
 * Sends a row's pulse width type only after a user touch, so selections set in code are not sent
 * back to the device.
 */
private class SpDoPulseWidthListener implements AdapterView.OnItemSelectedListener,View.OnTouchListener{
	boolean userSelect = false;
	int m_index ;
	IPDeviceExt m_devExt;
	
	public SpDoPulseWidthListener(int index , IPDeviceExt devExt)
	{
		m_index = index;
		m_devExt = devExt;
	}
	public boolean onTouch(View v, MotionEvent ev) 
	{						 
		// Returning false lets the spinner still handle the touch and open its list.
		userSelect = true;
		return false;
	}

	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) 
	{			
		if(userSelect )
		{				
			// The flag is cleared first, so only the first selection after a touch is sent.
			userSelect = false;
			int pulseWidthType = position;
			String outCmd;
			String command = String.format("time%d=%d", m_index+1, pulseWidthType);
			
			if( m_devExt.ctrlType == 0 )
			{
				// Over the direct channel, the width is sent only when chipType equals "RALINK"
				// (case ignored); other chips send nothing.
				if( m_devExt.chipType.equalsIgnoreCase("RALINK") )
				{
                    m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DO_PULSE_WIDTH, command);  //set DO period
				}
			}
			else if( m_devExt.ctrlType == 1 )  //for mqtt
			{
				if(m_devExt.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected() )
				{
                    // This MQTT command uses '&' before the parameters rather than '+', e.g.
                    // "cmd=setdo_period&time1=2".
                    outCmd = "cmd=setdo_period&"+command; 	//Set Pulse Width Time (0.5ms~2s)
                    m_activity.publishMessage(CNT.QOS1, outCmd);
				}  
			}                                 
		}
	}

	public void onNothingSelected(AdapterView<?> adapterView) 
	{
	      // Shows a short toast whenever the spinner reports no selection.
	      Toast.makeText(m_activity, "Nothing", Toast.LENGTH_SHORT).show();
	}					
}

/**
 * Handles a user change of a row's mode: DC sends "modeN=0" at once, while pulse, frequency and
 * PWM only switch the row's panel until set is pressed.
 */
private class SpDoModeListener implements AdapterView.OnItemSelectedListener,View.OnTouchListener {
boolean userSelect = false;
IPDeviceExt m_devExt;
int m_index ;
View m_view;

	public SpDoModeListener( int index, IPDeviceExt devExt )
	{	
		m_index = index;
		m_devExt = devExt;
	}

	public boolean onTouch(View v, MotionEvent ev) 
	{
		userSelect = true;
		return false;
	}
	
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int index, long id) 
	{    				
		if(userSelect )
		{		
			userSelect = false;
			// Any position outside 0..3 keeps the default DC (0).
			int mode = 0;

			//[0]: "DC", [1]: "Pulse", [2]: "Frequency", [3]: "PWM"
			switch (index) {
			case 0:
				mode = DO_MODE_OFF;
				break;
			case 1:
				mode = DO_MODE_PULSE;
				break;
			case 2:
				mode = DO_MODE_FREQ;
				break;
			case 3:
				mode = DO_MODE_PWM;
				break;
			default:
				break;
			}
			
			if( mode == DO_MODE_OFF)
			{
				String outCmd;
				// For row 3 this gives "mode3=0", which also switches the output off.
				String command = String.format("mode%d=%d", m_index+1, DO_MODE_OFF);			
				if( m_devExt.ctrlType == 0 )
				{
					if( m_devExt.getDoNum() > 0 )
					{
                        m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DO, command);  //set DO
					}
				}
				else if(m_devExt.ctrlType == 1 )  //for mqtt
				{
					if(m_devExt.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected() )
					{
						if( m_devExt.getDoNum() > 0 )
						{
                            outCmd = "cmd=setdo+"+command;
                            m_activity.publishMessage(CNT.QOS1, outCmd);
						}
					}
				} 
			}

			// Runs for every user pick. For DC it shows the toggle unchecked; for the other modes
			// it shows that mode's panel with stop visible.
			SetModeView( m_index, mode );                                      
		}
	}

	public void onNothingSelected(AdapterView<?> adapterView) 
	{
		Toast.makeText(m_activity, "Nothing", Toast.LENGTH_SHORT).show();
	}					
}

/**
 * Switches one output on or off; checked sends "modeN=1" and unchecked sends "modeN=0".
 */
private class DoOnoffClickListener implements CompoundButton.OnCheckedChangeListener
{
	IPDeviceExt devExt;
	int m_doIndex;
	   
	public DoOnoffClickListener( IPDeviceExt devExt, int doIndex )
	{
		this.devExt = devExt;
		this.m_doIndex = doIndex;
	 }

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Ignores changes not caused by a press, such as setChecked from SetModeView, so state
		// updates don't echo commands back.
		if( ! buttonView.isPressed())
		{			
			return ;
		}
		
		String command;
		if( isChecked)
		{
			// Checking row 2's toggle gives "mode2=1".
			command = String.format("mode%d=1", m_doIndex + 1);
        }
        else
        {	
        command = String.format("mode%d=0", m_doIndex + 1);
        }

		if( devExt.ctrlType == 0 )
		{
			if( devExt.getDoNum() > 0 )
			{
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_SET_DO, command);  //set DO
			}
		}
		else if( devExt.ctrlType == 1 )  //for mqtt
		{
			if(devExt.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected() )
			{
				if( devExt.getDoNum() > 0 )
				{
                    String outCmd = "cmd=setdo+"+command;
                    m_activity.publishMessage(CNT.QOS1, outCmd);
				}
			}
		}                            	
	}
 }

/**
 * Shows the widgets that match a mode code for row index 0..3. Off and on show the toggle; each
 * output mode hides it and shows that mode's panel plus the action buttons.
 */
public void SetModeView( int index, int mode)
{
			
    View v = m_do_view[index];
    
    LinearLayout n_ll_do_all_mode = (LinearLayout)v.findViewById(R.id.ll_do_all_mode);
    LinearLayout n_ll_do_pulse = (LinearLayout)v.findViewById(R.id.ll_do_pulse);
    LinearLayout n_ll_do_frequency = (LinearLayout)v.findViewById(R.id.ll_do_frequency);
    LinearLayout n_ll_do_pwm = (LinearLayout)v.findViewById(R.id.ll_do_pwm);
    LinearLayout n_ll_do_action = (LinearLayout)v.findViewById(R.id.ll_do_action);	
    ToggleButton v_tb_do = (ToggleButton)v.findViewById(R.id.tb_do);
    
    Button bt_do_set = (Button)v.findViewById(R.id.bt_do_set);
    Button bt_do_continue = (Button)v.findViewById(R.id.bt_do_continue);
    Button bt_do_stop = (Button)v.findViewById(R.id.bt_do_stop);

    switch (mode)
    {
        case DO_MODE_OFF:
            v_tb_do.setVisibility(ToggleButton.VISIBLE);
            // In this case the comparison is always false, so the toggle is unchecked; the
            // listener skips the change because no press caused it.
            v_tb_do.setChecked(mode== DO_MODE_ON);            	
            n_ll_do_all_mode.setVisibility(LinearLayout.GONE);
            break;

        case DO_MODE_ON:
        	v_tb_do.setVisibility(ToggleButton.VISIBLE);
        	v_tb_do.setChecked( mode == DO_MODE_ON);        	
            n_ll_do_all_mode.setVisibility(LinearLayout.GONE);
            break;

        case DO_MODE_PULSE:
        case DO_MODE_PULSE_CONTINUE:
        case DO_MODE_PULSE_PAUSE:
        	v_tb_do.setVisibility(ToggleButton.GONE);
            n_ll_do_all_mode.setVisibility(LinearLayout.VISIBLE);                     
            n_ll_do_pulse.setVisibility(LinearLayout.VISIBLE);
            n_ll_do_frequency.setVisibility(LinearLayout.GONE);
            n_ll_do_pwm.setVisibility(LinearLayout.GONE);
            n_ll_do_action.setVisibility(LinearLayout.VISIBLE);
			bt_do_set.setVisibility(Button.VISIBLE);

			// INVISIBLE rather than GONE keeps the button space, so the other buttons don't move
			// when continue and stop swap.
			if( mode == DO_MODE_PULSE_PAUSE )
			{
            	bt_do_continue.setVisibility(Button.VISIBLE);
            	bt_do_stop.setVisibility(Button.INVISIBLE);
			}
			else if( mode == DO_MODE_PULSE || mode == DO_MODE_PULSE_CONTINUE )  //for pulse
			{
            	bt_do_stop.setVisibility(Button.VISIBLE);            	
            	bt_do_continue.setVisibility(Button.INVISIBLE);
			}
            break;

        case DO_MODE_FREQ:
        case DO_MODE_FREQ_PAUSE:
        case DO_MODE_FREQ_CONTINUE:
            v_tb_do.setVisibility(ToggleButton.GONE);
            n_ll_do_all_mode.setVisibility(LinearLayout.VISIBLE);                     
            n_ll_do_pulse.setVisibility(LinearLayout.GONE);
            n_ll_do_frequency.setVisibility(LinearLayout.VISIBLE);
            n_ll_do_pwm.setVisibility(LinearLayout.GONE);
            n_ll_do_action.setVisibility(LinearLayout.VISIBLE);
			bt_do_set.setVisibility(Button.VISIBLE);

			if( mode == DO_MODE_FREQ_PAUSE )
			{
            	bt_do_continue.setVisibility(Button.VISIBLE);
            	bt_do_stop.setVisibility(Button.INVISIBLE);
			}
			else if( mode == DO_MODE_FREQ || mode == DO_MODE_FREQ_CONTINUE )  //for frequency
			{            	
				bt_do_stop.setVisibility(Button.VISIBLE);
            	bt_do_continue.setVisibility(Button.INVISIBLE);
			}
            break;

        case DO_MODE_PWM:
        case DO_MODE_PWM_PAUSE:              	
        case DO_MODE_PWM_CONTINUE:
            v_tb_do.setVisibility(ToggleButton.GONE);
            n_ll_do_all_mode.setVisibility(LinearLayout.VISIBLE);                     
            n_ll_do_pulse.setVisibility(LinearLayout.GONE);
            n_ll_do_frequency.setVisibility(LinearLayout.GONE);
            n_ll_do_pwm.setVisibility(LinearLayout.VISIBLE);
            n_ll_do_action.setVisibility(LinearLayout.VISIBLE);
			bt_do_set.setVisibility(Button.VISIBLE);

			if( mode == DO_MODE_PWM_PAUSE )
			{
				bt_do_continue.setVisibility(Button.VISIBLE);
				bt_do_stop.setVisibility(Button.INVISIBLE);
			}
			else if( mode == DO_MODE_PWM || mode == DO_MODE_PWM_CONTINUE ) //for pwm
			{
				bt_do_stop.setVisibility(Button.VISIBLE);
				bt_do_continue.setVisibility(Button.INVISIBLE);
			}	
			break;
		// An unknown mode code leaves the row as it was.
		default:
            break;
    }
}

public void updateDo(Do data)
{
	// A null state is ignored and leaves the rows unchanged.
	if( data == null )
	 {
		 return;
	 }

	 // Bounded by both the received count and the four rows, so a larger doNum cannot index past
	 // m_do_view.
	 for( int i=0; i<data.doNum && i<m_do_view.length; i++)
	 {
		 View v = m_do_view[i];			    			
		 SetModeView( i, data.doMode[i]);			
		 TextView textDO = (TextView)v.findViewById(R.id.text_do);          
		 textDO.setText(data.doName[i]);

		 Spinner mode_sp = (Spinner)m_do_view[i].findViewById(R.id.sp_do_mode);
		 // Maps each group of mode codes to its spinner position. The spinner's listener flag is
		 // false here, so these selections send nothing.
		 if (data.doMode[i] == DO_MODE_OFF || data.doMode[i] == DO_MODE_ON) 
		 {
			 mode_sp.setSelection(0);
		 }
		 else if (data.doMode[i] == DO_MODE_PULSE 
				 || data.doMode[i] == DO_MODE_PULSE_PAUSE
				 || data.doMode[i] == DO_MODE_PULSE_CONTINUE) 
		 {
			 mode_sp.setSelection(1);
		 }
		 else if (data.doMode[i] == DO_MODE_FREQ
				 || data.doMode[i] == DO_MODE_FREQ_PAUSE
				 || data.doMode[i] == DO_MODE_FREQ_CONTINUE)
		 {
			 mode_sp.setSelection(2);
		 }
		 else if (data.doMode[i] == DO_MODE_PWM 
				 || data.doMode[i] == DO_MODE_PWM_PAUSE
				 || data.doMode[i] == DO_MODE_PWM_CONTINUE)
		 {
			 mode_sp.setSelection(3);
		 }

		 Spinner time_sp = (Spinner)m_do_view[i].findViewById(R.id.sp_do_pw);
		 // pulse_width is used directly as a position in the nine-item list 0..8.
		 time_sp.setSelection(data.pulse_width[i]);
		 	 
		 EditText et_pulse_counter = (EditText)v.findViewById(R.id.et_do_pulse_counter);
		 et_pulse_counter.setText(Integer.toString(data.pulse_target_count[i]));
		 
		 TextView text_do_pulse_left = (TextView)v.findViewById(R.id.text_do_pulse_left);          
		 int pulse_left =data.pulse_cur_count[i];
		 // Shows the remaining count after the localized label, e.g. label then ":7" for 7 pulses
		 // left.
		 text_do_pulse_left.setText(getString(R.string.left)+":"+Integer.toString(pulse_left));
 		 
		 EditText et_do_freq = (EditText)v.findViewById(R.id.et_do_freq);
		 et_do_freq.setText(Integer.toString(data.freq[i]));
 		 	 
		 //PWM view
		 if( i==0 )
		 {
			 // Only row 0 offers PWM, so only its PWM spinners are set. pwm_freq 3 selects
			 // position 2, and pwm_width 50 selects 50/10-1 = 4.
			 Spinner freqTypeSp = (Spinner)m_do_view[i].findViewById(R.id.sp_do_pwm_freq);
			 freqTypeSp.setSelection(data.pwm_freq-1);
			 	 
			 Spinner widthTypeSp = (Spinner)m_do_view[i].findViewById(R.id.sp_do_pwm_width);
			 widthTypeSp.setSelection((data.pwm_width/10)-1);
		 } 
	 }
}


}
