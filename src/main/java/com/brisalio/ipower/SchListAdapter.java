/*
 * Fills the rows of the schedule list. The SimpleAdapter superclass binds each row's text fields
 * from its map. getView then reads the matching Schedule from a list set separately through
 * setSchList and adjusts the row. It toggles the weekday text, and for each relay and
 * digital-output port it shows a read-only radio button when that port takes part in the schedule,
 * checked unless the port's action turns it off.
 */
package com.brisalio.ipower;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SchListAdapter extends SimpleAdapter
{
	private List<? extends Map<String, ?>> m_list;
	private int m_resource;

	private List<Schedule> m_schList;

	public SchListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		// The context must be a DeviceCtrlActivity, because getView reads the device's port counts
		// from it.
		m_activity = (DeviceCtrlActivity)context;
		m_list = data;
		m_resource = resource;
	}

	DeviceCtrlActivity m_activity;
	public void setSchList( List<Schedule> _list ){
		m_schList = _list;
	}
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// With an empty schedule list the row keeps only the text bound by the superclass.
		if( m_schList.size() <= 0 ) return v;

		// Relay ports plus digital outputs: for example, 4 relays and 2 outputs give 6, so only
		// radioButton through radioButton7 are touched.
		int ports = m_activity.m_devExt.getDevicePortNum()+m_activity.m_devExt.getDoNum();

		TextView intvalListIt = (TextView) v.findViewById(R.id.textView23);

		// The weekday list is only shown for weekly schedules
		if( m_schList.get(position).nInterval!=2 ){
			intvalListIt.setVisibility(View.GONE);
		}else{
			intvalListIt.setVisibility(View.VISIBLE);
		}

		RadioButton rb;
		for( int i=0 ; i < ports; i++ ){
			boolean bPort = m_schList.get(position).ports[i];
			switch(i)
			{
				case 0:
					rb = (RadioButton) v.findViewById(R.id.radioButton);
					break;
				case 1:
					rb = (RadioButton) v.findViewById(R.id.radioButton3);
					break;
				case 2:
					rb = (RadioButton) v.findViewById(R.id.radioButton4);
					break;
				case 3:
					rb = (RadioButton) v.findViewById(R.id.radioButton5);
					break;
				case 4:
					rb = (RadioButton) v.findViewById(R.id.radioButton6);
					break;
				case 5:
					rb = (RadioButton) v.findViewById(R.id.radioButton7);
					break;
				case 6:
					rb = (RadioButton) v.findViewById(R.id.radioButton8);
					break;
				default:
					rb = (RadioButton) v.findViewById(R.id.radioButton9);
			}
			// Rows are recycled, so a button hidden for an earlier row is made visible again
			// before this row decides.
			rb.setVisibility(View.VISIBLE);

			rb.setClickable(false);
			if (!bPort){
				rb.setVisibility(View.GONE);
			}

			if( m_schList.get(position).ports_act[i]==IPDevice.RELAY_OFF || m_schList.get(position).ports_act[i]==IPDevice.DO_OFF ){
				rb.setChecked(false);
			}else{
				rb.setChecked(true);
			}
		}

		return v;
	}

}
