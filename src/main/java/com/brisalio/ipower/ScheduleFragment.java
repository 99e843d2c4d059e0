/*
 * Shows a device's schedule list and a ticking device clock. Creating the view asks the device for
 * its schedules over HTTP or MQTT, depending on ctrlType. Results come back through
 * updateSchedule, which turns each Schedule into a map of display strings for SchListAdapter and
 * refreshes the list. A long-press menu refreshes the list, deletes the pressed row or opens the
 * edit dialog for it. The clock shows local time minus a stored offset; updateTime resets that
 * offset from the device time string, and a handler redraws the clock once a second while the
 * fragment is resumed.
 */
package com.brisalio.ipower;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleFragment extends Fragment
{
    ListView m_schListView;
    View m_rootView;
    SchListAdapter m_adapter;
    DeviceCtrlActivity m_activity;
    /**
     * Backing rows for the adapter. The adapter holds this same list object, so it is cleared and
     * refilled in place rather than replaced.
     */
    private List<Map<String, Object>> m_list;
    /**
     * Schedules as last received; null until setScheduleList or updateSchedule stores a list.
     */
    private List<Schedule> m_schList;

    private TextView timeTextView;
    private SimpleDateFormat m_dateFormat;
    private Handler m_handler;
    private Runnable m_updateTimeRunnable;
    private long m_timeDifferenceMillis;  // Store the time difference between device and local
    /**
     * Last parsed device time. It starts as local now, so the offset is near zero until updateTime
     * runs.
     */
    private Date m_remoteTime;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_activity = (DeviceCtrlActivity) getActivity();
        m_schList = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_rootView = inflater.inflate(R.layout.schedule, container, false);
        m_schListView = (ListView) m_rootView.findViewById(R.id.listView);
        ImageButton refreshBtn = (ImageButton) m_rootView.findViewById(R.id.imageButton);
        TextView actNote = (TextView)m_rootView.findViewById(R.id.act_note);

        //NTP Handling
        timeTextView = (TextView) m_rootView.findViewById(R.id.dev_time);
        timeTextView.setTextColor(Color.RED);

        if(m_activity.m_devExt.osType.equals("OPENWRT"))
            actNote.setVisibility(View.GONE);
        // With ctrlType 1 the clock stays visible only on OPENWRT devices whose firmware version
        // is greater than the activity's target version; other ctrlType values keep it visible.
        if(1==m_activity.m_devExt.ctrlType){
            String fwVersion = m_activity.m_devExt.version;
            if(!m_activity.m_devExt.osType.equals("OPENWRT")){
                timeTextView.setVisibility(View.GONE);
            }else if(!MyUtility.isVersionGreaterThan(fwVersion, m_activity.m_openwrt_targetVersion)){
                timeTextView.setVisibility(View.GONE);
            }
        }

        m_handler = new Handler();
        // The runnable reposts itself after each run, so one post starts a once-per-second chain
        // that only removeCallbacks ends.
        m_updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                updateCurrentTime();
                // Schedule the next update after 1 second
                m_handler.postDelayed(this, 1000);
            }
        };
        // The same pattern parses the device time in updateTime, so device time strings are
        // expected in the "yyyy-MM-dd HH:mm:ss" form.
        m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        m_remoteTime = new Date();
        // Calculate the time difference between the device and local time
        m_timeDifferenceMillis = System.currentTimeMillis() - m_remoteTime.getTime();

        m_list = new ArrayList<Map<String, Object>>();//元件存放數據

        // Keys match the view ids below by position; for example, "week" goes to textView23, which
        // SchListAdapter hides for non-weekly rows. Port keys beyond the device's port count are
        // never put into the maps.
        String[] title =
                {
                        "num", "duration", "act_time", "date", "week", "radio_port1", "radio_port2",
                        "radio_port3", "radio_port4", "radio_port5", "radio_port6", "radio_port7", "radio_port8"//predefine ports 8
                };

        m_adapter = new SchListAdapter(m_activity, m_list, R.layout.schedule_item,
                title,
                new int[]{R.id.textView21, R.id.textView25, R.id.textView24, R.id.textView22, (R.id.textView23), (R.id.radioButton),
                        (R.id.radioButton3), (R.id.radioButton4), (R.id.radioButton5), (R.id.radioButton6),
                        (R.id.radioButton7), (R.id.radioButton8), (R.id.radioButton9),});

        m_schListView.setAdapter(m_adapter);
        m_schListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menu.setHeaderTitle(R.string.schedule_setting);
                // Item ids 0, 1 and 2 are the cases handled in onContextItemSelected.
                menu.add(0, 0, 0, getString(R.string.lan_refresh));
                menu.add(0, 1, 0, getString(R.string.delete));
                menu.add(0, 2, 0, getString(R.string.edit));
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getSchedule(m_activity.m_devExt);
            }
        });

        // No data is returned here; the list stays empty until updateSchedule is called with the
        // device's reply.
        getSchedule(m_activity.m_devExt);

        return m_rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start the periodic update
        m_handler.postDelayed(m_updateTimeRunnable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove the periodic update callback
        m_handler.removeCallbacks(m_updateTimeRunnable);
    }

    private void updateCurrentTime() {
        // Update the TextView with the current device time
        Date currentTime = new Date(System.currentTimeMillis() - m_timeDifferenceMillis);
        String timeString = m_dateFormat.format(currentTime);
        timeTextView.setText(timeString);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Holds the list position of the pressed row; delete and edit pass it on as the schedule
        // index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int itemId = item.getItemId();

        switch (itemId)
        {
            case 0: //refresh
                getSchedule(m_activity.m_devExt);
                break;
            case 1: //del
                delSchedule(m_activity.m_devExt, info.position);
                break;
            case 2: //edit
                SchEditDialogFragment fragment = SchEditDialogFragment.newInstance(info.position);
                fragment.show(getFragmentManager(), "Edit Schedule");
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * With ctrlType 0 an HTTP command is sent with the index as its argument. With ctrlType 1 an
     * MQTT message is published only when the device supports MQTT and the client is connected;
     * otherwise nothing is sent. Any other ctrlType does nothing.
     */
    public void delSchedule(IPDeviceExt dev, int index){
        if( dev.ctrlType == 0){
            m_activity.doCommPower(dev, IPDevice.HTTP_CMD_DEL_SCHEDULE, Integer.toString(index));
        }else if(dev.ctrlType == 1){
            if(dev.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected()){
                // For example, index 3 publishes "cmd=del_schedule&schedule=3" with QoS 2.
                String command = String.format("cmd=del_schedule&schedule=%d", index);
                m_activity.publishMessage(CNT.QOS2, command);
            }
        }
    }

    /**
     * params is a ready query string, sent as-is over HTTP or appended after "cmd=setschedule&"
     * for MQTT.
     */
    public void setSchedule(IPDeviceExt dev, int index, String params){
        if( dev.ctrlType == 0){
            m_activity.doCommPower(dev, IPDevice.HTTP_CMD_SET_SCHEDULE, params);
        }else if(dev.ctrlType == 1){
            if(dev.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected()){
                String command = "cmd=setschedule&" + params;
                m_activity.publishMessage(CNT.QOS2, command);
            }
        }
    }

    public void getSchedule(IPDeviceExt dev){
        if( dev.ctrlType == 0){
            // Two requests: HTTP_CMD_GET_SCHEDULE for the schedule list and HTTP_CMD_GET_TIME for NTP information.
            m_activity.doCommPower(dev, IPDevice.HTTP_CMD_GET_SCHEDULE, null);
            // get ntp information
            m_activity.doCommPower(dev, IPDevice.HTTP_CMD_GET_TIME, null);
        }else if(dev.ctrlType == 1){
            if(dev.bSupportMqtt() && m_activity.m_mqttAndroidClient.isConnected()){
                String command = "cmd=getschedule";
                // Reads use QoS 1, while set and delete use QoS 2.
                m_activity.publishMessage(CNT.QOS1, command);
            }
        }
        // The progress dialog is shown whether or not a request was sent.
        m_activity.showProgressDlg();
    }
    public void setScheduleList( List<Schedule> schList){
        m_schList = schList;
    }
    public List<Schedule> getScheduleList(){
        return m_schList;
    }

    /**
     * A null string leaves the current offset unchanged.
     */
    public void updateTime(String devTime){
        if( null == devTime) return;
        try {
            // Expects the "yyyy-MM-dd HH:mm:ss" form; if parsing fails, the earlier m_remoteTime
            // is used for the offset below.
            m_remoteTime = m_dateFormat.parse(devTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calculate the time difference between the device and local time
        m_timeDifferenceMillis = System.currentTimeMillis() - m_remoteTime.getTime();
    }
    /**
     * Rebuilds every row from schList: the interval label, action time, date range, weekday names
     * and one text per port. It then notifies the adapter, which also gets schList so that getView
     * reads the same Schedule objects for its radio buttons.
     */
    public void updateSchedule(List<Schedule> schList){
        Map<String, Object> item;
        int len = schList.size();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // This is the same port count SchListAdapter uses, so the port texts and radio buttons
        // cover the same ports.
        int ports = m_activity.m_devExt.getDevicePortNum()+m_activity.m_devExt.getDoNum();

        m_schList = schList;
        m_adapter.setSchList(schList);

        if( null != m_list ){
            m_list.clear();
        }
        for (int i = 0; i < len; i++)
        {
            item = new HashMap<String, Object>();//將雜湊表取出放入對應內容
            // Numbering is 1-based, so the first schedule shows "No.1".
            item.put("num", "No." + (i + 1));
            String strInfo = "";
            // nInterval 0 means once, 1 means daily and any other value means weekly.
            if( schList.get(i).nInterval==0 ){
                strInfo +="   "+getString(R.string.only_once)+"   ";
            }else if( 1 == schList.get(i).nInterval ){
                strInfo +="   "+getString(R.string.daily)+"   ";
            }else{
                strInfo +="   "+getString(R.string.weekly)+"   ";
            }
            item.put("duration", strInfo);
            // A single formatter is switched between the time and date patterns for each row.
            sdf.applyPattern("HH:mm:ss");
            strInfo = sdf.format( schList.get(i).actTime);
            item.put("act_time", strInfo);
            sdf.applyPattern("yyyy-MM-dd");
            // One-time schedules show only the start date; repeating ones show "from start to
            // end".
            if( schList.get(i).nInterval==0 ){
                strInfo = sdf.format( schList.get(i).startDate );
            } else {
                strInfo = getString(R.string.from)+" "+sdf.format( schList.get(i).startDate )+" ";
                strInfo += getString(R.string.to)+" "+sdf.format( schList.get(i).endDate );
            }
            item.put("date",strInfo);
            // When nDay is not 0, this also refreshes the schedule's weekDays flags.
            strInfo = schList.get(i).getDayStr();
            item.put("week",strInfo);

            for (int k = 0; k< ports; k++)
            {
                String text;

                // Action codes not matched below fall through to the reboot label.
                if( schList.get(i).ports_act[k] == IPDevice.RELAY_ON ){
                    text = getString(R.string.relay_on);
                }else if( schList.get(i).ports_act[k] == IPDevice.RELAY_OFF){
                    text = getString(R.string.relay_off);
                }else if( schList.get(i).ports_act[k] == IPDevice.RELAY_CYCLE){
                    text = getString(R.string.relay_cycle);
                }else if( schList.get(i).ports_act[k] == IPDevice.WAKE_ON_LAN){
                    text = getString(R.string.wake_on_lan);
                }else if( schList.get(i).ports_act[k] == IPDevice.SHUTDOWN_ON_LAN){
                    text = getString(R.string.shutdown_on_lan);
                }else if( schList.get(i).ports_act[k] == IPDevice.DO_ON){
                    text = getString(R.string.do_on);
                }else if( schList.get(i).ports_act[k] == IPDevice.DO_OFF){
                    text = getString(R.string.do_off);
                }else{
                    text = getString(R.string.menu_reboot);
                }
                // Adds the port number as a prefix; for example, k 0 with RELAY_ON gives "1"
                // followed by the relay_on text.
                text = (k + 1) + text;
                // Only ports 0 to 7 have keys, so a port at index 8 or higher gets no text.
                switch(k)
                {
                    case 0:
                        item.put("radio_port1", text);
                        break;
                    case 1:
                        item.put("radio_port2", text);
                        break;
                    case 2:
                        item.put("radio_port3", text);
                        break;
                    case 3:
                        item.put("radio_port4", text);
                        break;
                    case 4:
                        item.put("radio_port5", text);
                        break;
                    case 5:
                        item.put("radio_port6", text);
                        break;
                    case 6:
                        item.put("radio_port7", text);
                        break;
                    case 7:
                        item.put("radio_port8", text);
                        break;
                }
            }
            m_list.add(item);
        }

        // Redraws the list from the refilled m_list.
        m_adapter.notifyDataSetChanged();
    }
}
