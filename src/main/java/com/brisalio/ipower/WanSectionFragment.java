/*
 * Searches remote servers for devices by name or MAC and shows the results grouped by device type
 * in an expandable list. Submitting a query clears the list, shows a spinner and starts a
 * WanSearchThread. That thread contacts each server in m_activity.ipower.m_ipserverList in turn
 * over TCP and posts a reply or an error for each one to the m_bridge handler built in onCreate.
 * The handler dismisses the spinner and either shows an error dialog or passes the reply to
 * handleRecvData, which splits it into device records for addInfo and addToList. m_group and
 * m_child are parallel lists shared with the adapter, and a long press on a device offers to open
 * it in a browser or add it to the user's own devices.
 */
package com.brisalio.ipower;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WanSectionFragment extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "WanDev";
    /**
     * Minimum number of '|' separated fields a device record must have, since addInfo reads fields
     * 0 to 9.
     */
    private static final int IPSERVICE_ITEM_NUM = 10;
    /**
     * Menu group id that onContextItemSelected checks, so it only acts on the items this fragment
     * added.
     */
    private static final int WAN_FRAGMENT_GROUP_ID = 1;
    private static final int ID_MENU_CHILD_ACCESS = 0;
    private static final int ID_MENU_CHILD_CONTROL = 1;
    private static final int ID_MENU_CHILD_ADD = 2;
    /**
     * Largest reply body accepted, in bytes; a larger announced length is rejected before anything
     * is read.
     */
    private static final int RECV_BUF = 4108;
    /**
     * Handler message codes: IPSERVER_MSG carries a reply string and IPSERVER_ERR_MSG an error
     * text, and both carry the server name under "server_name".
     */
    private static final int IPSERVER_MSG = 1;
    private static final int IPSERVER_ERR_MSG = 2;

    SearchView m_searchView;
    RadioGroup m_RadioSearchType;
    RadioButton m_RadioName;
    RadioButton m_RadioMac;
    ProgressDialog m_progressDlg = null;

    MainActivity m_activity;

    /**
     * Running total of the device counts servers reported during the current search; reset on each
     * submit and read by handleRecvData to decide whether to report an empty result.
     */
    int m_devFound = 0;
    /**
     * Set by the radio group listener and read by the search thread when it picks the request
     * prefix.
     */
    int m_searchType = 0;		//0:NAME;1:MAC

    ExpandableListView m_expandList;
    DeviceListAdapter m_adapter;

    /**
     * Group titles, which are device types, kept index-aligned with m_child: m_child.get(i) holds
     * the devices of m_group.get(i), so change both together and then call notifyDataSetChanged.
     */
    List<String> m_group;
    List<List<IPDevice>> m_child;

    /**
     * Created in onCreate on the main thread; the search thread posts here so that dialogs and
     * list updates run on the main thread.
     */
    private static Handler m_bridge;

	static final String ipserverURL = "http://www.vendor.example/ServerList/ServerList.xml";

    /**
     * Runs one search in the background with the query string fixed at construction.
     */
    private class WanSearchThread extends Thread {
        String queryMsg;
        public WanSearchThread(String query) {
            queryMsg = query;
        }

        @Override
        public void run() {
            try {
                sendSearchRequest(queryMsg);
            } catch (IOException e) {
                Log.e(TAG, "wan send search request failed");
            }
        }

        /**
         * Tries the servers in list order, one connection each, and posts a message carrying the
         * server's name to m_bridge for each reply or caught failure.
         */
        private void sendSearchRequest(String query) throws IOException {

            String sSendStr;
            byte[] sendData;
            byte[] recvData = new byte[RECV_BUF];
            Socket mySocket = null;
            // The same 5 second limit applies to connecting and to each blocking read.
            int timeout = 5000;
            // Example: searching for "lamp" by name sends "AVMSG_Q|lamp", and by MAC sends
            // "AVMSG_M|lamp".
            if(m_searchType == 0){
                sSendStr = "AVMSG_Q|" + query;
            }
            else{
                sSendStr = "AVMSG_M|" + query;
            }

            for(int index = 0; index < m_activity.ipower.m_ipserverList.size(); index++)
            {
                try
                {
                    // A fresh socket per server; an IOException from one server is caught below,
                    // so the loop goes on to the next.
                    mySocket = new Socket();
                    String serverIP = m_activity.ipower.m_ipserverList.get(index).getIP();
                    int serverPort = m_activity.ipower.m_ipserverList.get(index).getPort();
                    mySocket.connect(new InetSocketAddress(serverIP, serverPort), timeout);
                    mySocket.setSoTimeout(timeout);

                    // The request is encoded as GBK and the reply is decoded as GBK below.
                    sendData = sSendStr.getBytes("GBK");


                    OutputStream out = mySocket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    // Framing is a 4-byte big-endian length from writeInt followed by the bytes,
                    // so "AVMSG_Q|lamp" goes out as 00 00 00 0C and then 12 bytes.
                    dos.writeInt(sendData.length);
                    dos.write(sendData);
                    dos.flush();

                    InputStream in = mySocket.getInputStream();
                    DataInputStream dis = new DataInputStream(in);
                    // The reply uses the same framing: a 4-byte length from readInt, then the
                    // body.
                    int iRecvLen = dis.readInt();
                    // Keeps the body within recvData; a length of 0 yields an empty string.
                    if (iRecvLen < 0 || iRecvLen > recvData.length) {
                        throw new IOException("invalid response length: " + iRecvLen);
                    }
                    // One read may return fewer bytes than asked for; the loop below then adds
                    // each count to offset and asks for the rest. Example: iRecvLen 100 and a
                    // first read of 60 give offset 60 and a second request of 40 bytes at position
                    // 60.
                    int num = dis.read(recvData, 0, iRecvLen);
                    if (num != iRecvLen) {
                        // keep reading until the announced length has arrived
                        int offset = 0;
                        while (num > 0) {
                            offset += num;
                            num = dis.read(recvData, offset, iRecvLen - offset);
                        }
                    }
                    // Decodes only the announced length, not the whole 4108-byte buffer.
                    String ParseString = new String(recvData, 0, iRecvLen, "GBK");
                    // handle receive data
                    Bundle bundle = new Bundle();
                    bundle.putString("server_name",
                            m_activity.ipower.m_ipserverList.get(index).getName());
                    // The server name travels in the bundle so that the handler knows which server
                    // answered.
                    Message msg = new Message();
                    msg.what = IPSERVER_MSG;
                    msg.obj = ParseString;
                    msg.setData(bundle);
                    m_bridge.sendMessage(msg);

                    dos.close();
                    dis.close();
                    mySocket.close();
                }
                catch (IOException e)
                {
                    mySocket.close();
                    Log.e(TAG, e.toString());
                    // Matches the exception class by name to turn timeouts and refused connections
                    // into localized texts; any other IOException is shown by its toString.
                    String eClass = e.getClass().getName();
                    String err_msg = e.toString();
                    if(eClass.equalsIgnoreCase("java.net.SocketTimeoutException")) {
                        err_msg = getString(R.string.err_msg_timeout);
                    }
                    else if(eClass.equalsIgnoreCase("java.net.ConnectException")) {
                        err_msg = getString(R.string.err_msg_connect);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("server_name",
                            m_activity.ipower.m_ipserverList.get(index).getName());
                    Message msg = new Message();
                    msg.what = IPSERVER_ERR_MSG;
                    msg.obj = err_msg;
                    msg.setData(bundle);

                    // Errors go to a dialog and never reach handleRecvData, so they do not add to
                    // m_devFound.
                    m_bridge.sendMessage(msg);
                }
            }
        }
    }

	public Thread m_searchThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_activity = (MainActivity) getActivity();
        // Created in onCreate, which runs on the main thread, so the handler is bound to the main
        // looper.
        m_bridge = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Dismissed on the first message from any server, so later servers may still be
            	// answering after the spinner is gone.
            	if (m_progressDlg != null)
            		m_progressDlg.dismiss();

                Bundle b = msg.getData();
                String serverName = b.getString("server_name");
            	switch (msg.what) {
				case IPSERVER_MSG:
					handleRecvData(serverName, String.valueOf(msg.obj));
					break;
				case IPSERVER_ERR_MSG:
					String message = String.valueOf(msg.obj) + " *Pleae try again*";
						new  AlertDialog.Builder(m_activity)
						.setTitle(getString(R.string.search_info) + " : IPSERVER "+ serverName)
						.setMessage(message)
						.setPositiveButton("OK", null)
						.setIcon(R.drawable.info)
						.show();
					break;
				}
            }
        };

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates the layout, wires the search box and the name/MAC radio buttons, and binds the
		// shared group and child lists to the adapter.
		View rootView = inflater.inflate(R.layout.wan_fragment, container, false);
		m_searchView = (SearchView) rootView.findViewById(R.id.searchView1);
		m_RadioSearchType = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        m_RadioName = (RadioButton) rootView.findViewById(R.id.radio4);
        m_RadioMac = (RadioButton) rootView.findViewById(R.id.radioButton2);


		m_searchView.setOnQueryTextListener(this);

		m_searchView.setSubmitButtonEnabled(true);
		m_searchView.setQueryHint("name or mac");

        // Name search is the default, and the listener keeps m_searchType in step with the checked
        // button.
        m_RadioName.setChecked(true);
        m_RadioSearchType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radio4)
                    m_searchType = 0;
                else if(checkedId == R.id.radioButton2)
                    m_searchType = 1;
            }
        });
        m_expandList = (ExpandableListView) rootView.findViewById(R.id.expandableListView2);
        // Registers this fragment so that a long press on a row calls onCreateContextMenu below.
        m_expandList.setOnCreateContextMenuListener(this);
        m_group = new ArrayList<String>();
        m_child = new ArrayList<List<IPDevice>>();
        m_adapter = new DeviceListAdapter(m_activity, m_group, m_child);
        m_expandList.setAdapter(m_adapter);
        m_expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // Returning false leaves the default expand and collapse behaviour in place.
                return false;
            }
        });

        m_expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                String message = "";
                String tmp;

                // Builds the detail text from the device's fields; remark1 and remark2 are
                // labelled as country and city.
                message += getString(R.string.name) + m_child.get(groupPosition).get(childPosition).devName + "\n" +
                        getString(R.string.type) + m_child.get(groupPosition).get(childPosition).devType + "\n" +
                        getString(R.string.version) + m_child.get(groupPosition).get(childPosition).version + "\n" +
                        getString(R.string.mac) + m_child.get(groupPosition).get(childPosition).devMac + "\n\n" +
                        getString(R.string.ip_address) + m_child.get(groupPosition).get(childPosition).devIp + "\n" +
                        getString(R.string.country) + m_child.get(groupPosition).get(childPosition).remark1 + "\n" +
                        getString(R.string.city) + m_child.get(groupPosition).get(childPosition).remark2 + "\n";

                tmp = m_child.get(groupPosition).get(childPosition).remark4;
                if(tmp != null && !tmp.equalsIgnoreCase("remark4") && !tmp.equalsIgnoreCase("0.0.0.0:0") && !tmp.equalsIgnoreCase("0") && !tmp.equalsIgnoreCase(""))
                    message += getString(R.string.upnp_or_local) + tmp + "\n";

                new AlertDialog.Builder(m_activity)
                        .setTitle(getString(R.string.device_info))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setIcon(R.drawable.info)
                        .show();
                return false;
            }
        });


        return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Without an active network, or with fewer than 3 characters, nothing is searched;
        // returning false lets SearchView run its default action.
        if (!isOnline()) {
            new AlertDialog.Builder(m_activity)
            .setTitle(getString(R.string.warning))
            .setMessage(getString(R.string.no_network))
            .setPositiveButton("OK", null)
            .setIcon(R.drawable.error)
            .show();
            return false;
        }
        if(query.length() < 3) {
            new AlertDialog.Builder(m_activity)
            .setTitle("Warning")
            .setMessage(getString(R.string.input_more_char))
            .setPositiveButton("OK", null)
            .setIcon(R.drawable.error)
            .show();
            return false;
        }

        // Both lists are cleared together to keep them aligned, and the counter is reset so the
        // empty-result check counts only this search.
        m_child.clear();
        m_group.clear();
        m_adapter.notifyDataSetChanged();
        m_devFound = 0;
        // The dialog is built on the first search and reused afterwards.
        if (m_progressDlg == null) {
            m_progressDlg = new ProgressDialog(m_activity);
            // 設定進度條的形式為圓形轉動的進度條
            m_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 設定ProgressDialog 標題
            m_progressDlg.setTitle(getString(R.string.searching));
            // 設定ProgressDialog 提示訊息
            m_progressDlg.setMessage(getString(R.string.waiting));
            // 設定ProgressDialog 的進度條是否不明確
            m_progressDlg.setIndeterminate(false);
            m_progressDlg.setIcon(R.drawable.ipower);
        }
        // 顯示ProgressDialog
        m_progressDlg.show();
        m_searchThread = new WanSearchThread(query);
        m_searchThread.start();
        return true;
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Only device (child) rows get menu items; a group row leaves the menu empty.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        switch (type) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                break;
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                String title = m_child.get(group).get(child).devName;

                // A "(w)" prefix marks devices whose bWifi flag is set.
                if(m_child.get(group).get(child).bWifi)
                    title = "(w)" + title;
                menu.setHeaderTitle(title);
                menu.setHeaderIcon(R.drawable.edit);
                menu.add(WAN_FRAGMENT_GROUP_ID, ID_MENU_CHILD_ACCESS, 0, getString(R.string.menu_access));
                menu.add(WAN_FRAGMENT_GROUP_ID, ID_MENU_CHILD_ADD, 0, getString(R.string.menu_add_my_dev));
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other menu groups are ignored here and passed to the superclass.
        if (item.getGroupId() == WAN_FRAGMENT_GROUP_ID) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            switch (item.getItemId()) {
                case ID_MENU_CHILD_ACCESS:
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://" + m_child.get(group).get(child).devIp));
                    startActivity(i);
                    break;
                case ID_MENU_CHILD_CONTROL:
                    break;
                case ID_MENU_CHILD_ADD:
                    // Stores the device under its group's type name, then refreshes the my-devices
                    // list if that fragment exists.
                    m_activity.ipower.getMyDev().addData(m_group.get(group), m_child.get(group).get(child));
                    if (m_activity.mSectionsPagerAdapter.myDevFragment != null)
                        m_activity.mSectionsPagerAdapter.myDevFragment.m_adapter.notifyDataSetChanged();
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) m_activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when there is an active network and it reports being connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Parses one server reply of the form "count#record#record..." and updates the list and the
     * found counter.
     */
    public void handleRecvData(String serverName, String data) {
        Log.d(TAG, "Receive:" + data);
        // Example: "2#recA#recB" splits into ["2", "recA", "recB"], giving devNum 2, and the loop
        // then handles indices 1 and 2; a count that is not a number is taken as 0.
        String[] devInfo = data.split("#");

        if (devInfo.length != 0) {
            devInfo[0] = devInfo[0].trim();
            int devNum = 0;
            try {
                devNum = Integer.valueOf(devInfo[0]);
            } catch (NumberFormatException e) {
            }
            m_devFound += devNum;

            int i = 0;
            // Stops at whichever is smaller, the announced count or the records actually present,
            // so a count that is too large never reads past the array.
            while (i < devNum && i + 1 < devInfo.length) {
                i++;
                // The limit of -1 keeps trailing empty fields, so "a|b||" still counts as four
                // fields.
                String[] attr = devInfo[i].split("\\|", -1);
                addInfo(attr);
            }

            // After any devices are added, every group is expanded and the empty-result check is
            // skipped.
            if (devNum != 0) {
                int groupNum = m_adapter.getGroupCount();
                for (i = 0; i < groupNum; i++) {
                    m_expandList.expandGroup(i);
                }
                return;
            }
        }

        // nothing found: report it once the last server has answered
	    int idx = m_activity.ipower.m_ipserverList.size() - 1;
	    // The dialog appears only on the reply of the last listed server, matched by name, and
	    // only if no reply so far reported devices; for servers A and B, with A reporting 3,
	    // m_devFound is 3 and nothing is shown.
	    if(serverName.equals(m_activity.ipower.m_ipserverList.get(idx).getName())) {
	    	if (m_devFound == 0) {
                new AlertDialog.Builder(m_activity)
                        .setTitle(getString(R.string.search_info))
                        .setMessage(getString(R.string.search_find_nothing))
                        .setPositiveButton("OK", null)
                        .setIcon(R.drawable.info)
                        .show();
            }
	    }

    }

    /**
     * Builds an IPDevice from one record whose fields are version, name, MAC, HTTP port, IP and
     * remark1 to remark5; records with fewer than 10 fields are dropped silently.
     */
    public void addInfo(String[] attr) {

        if (attr.length < IPSERVICE_ITEM_NUM)
            return;

        IPDevice dev = new IPDevice();

        dev.netType = 1;
        dev.version = attr[0];
        dev.devName = attr[1];
        dev.devMac = attr[2];
        // Type, chip and CPU are looked up from the MAC by IPDevice.getDeviceType rather than read
        // from the record.
        IPDevice typeInfo = IPDevice.getDeviceType(dev.devMac);
        dev.devType = typeInfo.devType;
        dev.chipType = typeInfo.chipType;
        dev.cpuType = typeInfo.cpuType;
        // Example: a port field " 8080 " is trimmed to 8080; text that is not a number falls back
        // to 80, yet devIp still gets the trimmed text.
        attr[3] = attr[3].trim();
        try {
            dev.httpPort = Integer.valueOf(attr[3]);
        } catch (NumberFormatException e) {
            dev.httpPort = 80;
        }
        dev.devIp = attr[4] + ":" + attr[3];
        dev.remark1 = attr[5];
        dev.remark2 = attr[6];
        dev.remark3 = attr[7];
        dev.remark4 = attr[8];
        dev.remark5 = attr[9];

        addToList(dev);

    }

    /**
     * Groups devices by devType: a device equal to one already in its group (by IPDevice.equals)
     * replaces it, otherwise it is appended, and a new type adds a group title and its list at the
     * same index.
     */
    public void addToList(IPDevice dev) {
        int idx = m_group.indexOf(dev.devType);
        if (idx != -1) {
        	int index = m_child.get(idx).indexOf(dev);
        	if(index != -1) {
        		m_child.get(idx).set(index, dev);
        	}
        	else {
	            m_child.get(idx).add(dev);
        	}
        }
        else {
            m_group.add(dev.devType);

            List<IPDevice> device_list = new ArrayList<IPDevice>();
            device_list.add(dev);
            m_child.add(device_list);
        }

        // Notifies the adapter after every insert, so the list updates as records arrive.
        m_adapter.notifyDataSetChanged();

    }
}
