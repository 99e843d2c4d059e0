/*
 * Shows the user's saved power devices as an expandable list, with one group row per device group
 * and one child row per device, and lets the user act on them through click and long-press menus.
 * Group rows come from a cursor of all data; each group's children come from a query by that
 * group's name. Menu actions open dialogs whose listener classes write changes back through
 * m_myDevData and then call m_adapter.notifyDataSetChanged(), which re-queries the data. Updating
 * a device's WAN address runs WanUpdateThread off the UI thread. That thread asks each configured
 * IP server in turn and posts every reply or error to the static m_bridge handler, which parses it
 * on the UI thread.
 */
package com.brisalio.ipower;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDeviceFragment  extends Fragment {
	
	private static final String TAG = "MyDevice";
    
	/**
	 * Every context menu item is added under this group id. onContextItemSelected ignores items
	 * with any other group id, so items from other fragments' menus are not handled here.
	 */
	private static final int MY_DEV_FRAGMENT_GROUP_ID = 2;
	
	/**
	 * Item ids for a group row's menu. They overlap the child ids below, so onContextItemSelected
	 * first checks the packed position type to tell them apart.
	 */
	private static final int ID_MENU_GROUP_RENAME = 0;
	private static final int ID_MENU_GROUP_DEL    = 1;
	
	/**
	 * Item ids for a device row's menu. ID_MENU_CHILD_CONTROL is only added when the device can
	 * have its power controlled.
	 */
	private static final int ID_MENU_CHILD_UPDATE_WANIP = 0;
	private static final int ID_MENU_CHILD_ACCESS       = 1;
	private static final int ID_MENU_CHILD_DEL          = 2;
	private static final int ID_MENU_CHILD_RENAME_GROUP = 3;
	private static final int ID_MENU_CHILD_EDIT         = 4;
	private static final int ID_MENU_CHILD_CONTROL		= 5;
	private static final int ID_MENU_CHILD_SHOW_INFO 	= 6;

	/**
	 * Values of Message.what that WanUpdateThread sends to m_bridge: one for a server reply, one
	 * for a connection or I/O error.
	 */
	private static final int IPSERVER_MSG       = 1;
	private static final int IPSERVER_ERR_MSG   = 2;
	/**
	 * Minimum number of '|'-separated fields that updateInfo needs in one device record; it reads
	 * indexes 0 through 9.
	 */
	private static final int IPSERVICE_ITEM_NUM = 10;
	
    /**
     * Device store taken from the host activity in onCreate. Every list query, lookup, edit,
     * rename and delete in this fragment goes through it.
     */
    MyDevData m_myDevData;
    /**
     * Group cursor currently shown by the adapter; setupList and notifyDataSetChanged replace it.
     */
    Cursor m_cursor = null;
    MyExpandableListAdapter m_adapter;
    ExpandableListView m_expandList;
    MainActivity m_activity;
    /**
     * Created on the first WAN update and then reused. updateWanInfo shows it, and the handler
     * dismisses it on every message.
     */
    ProgressDialog m_progressDlg = null;
    /**
     * Running total of devices reported by the IP servers during one WAN update. It is reset in
     * updateWanInfo and added to in handleRecvData.
     */
    int m_devFound = 0;
    /**
     * Static, so the worker thread can post to it. It is reassigned each time onCreate runs.
     */
    private static Handler m_bridge;
    Thread m_updateThread;
    View m_rootView;
    
    /** Called when the fragment is first created. */
   @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The host must be a MainActivity, because its ipower object supplies the device store and
    	// the IP server list.
    	m_activity = (MainActivity) getActivity();
    	m_myDevData = m_activity.ipower.getMyDev();
    	
		// Created in onCreate on the UI thread, so the Handler binds to the main looper and
		// handleMessage runs there even though WanUpdateThread sends the messages.
		m_bridge = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any message, reply or error, ends the spinner that updateWanInfo started.
				m_progressDlg.dismiss();
				Bundle b = msg.getData();
				String server_name = b.getString("server_name");
				String result = "";
				switch (msg.what) {
				// A reply string is handed to handleRecvData together with the name of the server
				// that sent it. handleRecvData uses that name to decide whether this was the last
				// server.
				case IPSERVER_MSG:
					result = String.valueOf(msg.obj);
					handleRecvData(server_name, result);
					break;
				// An error from one server produces an alert that names that server. The worker
				// thread then moves on to the next server.
				case IPSERVER_ERR_MSG:
					result = String.valueOf(msg.obj);
					new AlertDialog.Builder(m_activity).setTitle(getString(R.string.search_info)+" : IPSERVER "+server_name)
							.setMessage(result+" *Pleae try again*")
							.setPositiveButton("OK", null).setIcon(R.drawable.info)
							.show();
					break;
				}
			}
		};
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
    	m_rootView = inflater.inflate(R.layout.mydev_fragment, container, false);
    	
    	// Setup expand list and menu
    	m_expandList = (ExpandableListView) m_rootView.findViewById(R.id.expandableListView1);
        // Registers the fragment itself, so long-presses on group or device rows reach
        // onCreateContextMenu below.
        m_expandList.setOnCreateContextMenuListener(this);
        m_expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false leaves the list's default expand and collapse behaviour in
				// place.
				return false;
			}
        	
        });
        m_expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The hidden dev_id view carries the row's "_id" column (see CHILD_FROM). It is
				// the key for every device lookup in this fragment.
				String p_id = ((TextView) v.findViewById(R.id.dev_id)).getText().toString();
				IPDeviceExt myDev = m_myDevData.getDataById(p_id);
				
				// A device whose power can be controlled opens DeviceCtrlActivity with its id; any
				// other device just shows the info dialog.
				if (myDev.canBeControlPower()) {
					Intent intent = new Intent(m_activity, DeviceCtrlActivity.class);
					intent.putExtra("DevID", p_id);
					startActivity(intent);
				} else {
					showDeviceInfo(p_id);
				}
				
				return false;
			}
        });
        
        return m_rootView;
    }
    
    /**
     * Builds one multi-line text from the stored device fields, one labelled line each, and shows
     * it in an alert. Blank lines separate the Ethernet block, the Wi-Fi block and the WAN block.
     */
    public void showDeviceInfo(String dev_id) {
    	IPDeviceExt info = m_myDevData.getDataById(dev_id);
    	Time t = new Time();
    	String update_at = "";
    	
    	// A zero update time leaves the "updated at" line blank. Otherwise Time.set treats the
    	// value as milliseconds since the epoch and formats it, for example as 2000-01-31
    	// 08:05:09.
    	if (info.update_wan_ip_time == 0) {
    		update_at = "";
    	} else {
        	t.set(info.update_wan_ip_time);
    		update_at = t.format("%Y-%m-%d %H:%M:%S");
    	}
    	String msg = getString(R.string.name) + info.devName + "\n" +
    				 getString(R.string.type) + info.devType + "\n" + 
    				 getString(R.string.version) + info.version + "\n" + 
       				 getString(R.string.mac) + info.devMac + "\n" + 
       				 getString(R.string.eth_ip) + info.eth_ip + "\n" + 
       				 getString(R.string.eth_gateway) + info.eth_gateway + "\n" + 
       				 getString(R.string.eth_netmask) + info.eth_netmask + "\n" + 
       			     getString(R.string.eth_dhcp) + info.eth_dhcp +  "\n\n" + 
       				 getString(R.string.wifi_ip) + info.wifi_ip + "\n" + 
       				 getString(R.string.wifi_gateway) + info.wifi_gateway + "\n" + 
       				 getString(R.string.wifi_netmask) + info.wifi_netmask + "\n" + 
       			     getString(R.string.wifi_dhcp) + info.wifi_dhcp + "\n\n" +
       				 getString(R.string.wan_ip) + info.wan_ip + "\n" + 
       				 getString(R.string.update_at) + update_at + "\n" +
       				 getString(R.string.country) + info.remark1 + "\n" +
       				 getString(R.string.city) + info.remark2 + "\n";
    	
    	if (info.remark4 != null && !info.remark4.equalsIgnoreCase("remark4") && !info.remark4.equalsIgnoreCase("0.0.0.0:0") && !info.remark4.equalsIgnoreCase("0") && !info.remark4.equalsIgnoreCase("")) {
    		msg += getString(R.string.upnp_or_local) + info.remark4 + "\n";
    	}
		
		new AlertDialog.Builder(m_activity).setTitle(getString(R.string.device_info))
			.setMessage(msg)
			.setPositiveButton(R.string.close, null).setIcon(R.drawable.info)
			.show();	
    	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    
    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, with a fresh cursor and adapter, so changes made in
        // other screens show up when the user returns.
        setupList();
    }
    
    // Converter for cursor
    static final String[] GROUP_FROM = { "group_name" };
    /**
     * Puts the cursor's "group_name" column into the group row's dev_group text view.
     */
    static final int[] GROUP_TO = { R.id.dev_group };
    
    /**
     * Column order matches CHILD_TO position by position: name to dev_name, mac to dev_mac, _id to
     * dev_id.
     */
    static final String[] CHILD_FROM = {
        "name", "mac", "_id"
    };
    static final int[] CHILD_TO = { R.id.dev_name, R.id.dev_mac, R.id.dev_id };
    
    /**
     * Custom binding for device rows. Only the MAC column gets special treatment; every other
     * column falls back to the adapter's default text binding by returning false.
     */
    static final SimpleCursorTreeAdapter.ViewBinder VIEW_BINDER = new SimpleCursorTreeAdapter.ViewBinder() {
    	@Override
    	public boolean setViewValue(View v, Cursor c, int i) {
    		int id = v.getId();
    		switch (id) {
    		// Wraps the MAC in parentheses, so "AA" is shown as "(AA)". onContextItemSelected
    		// strips these back off before passing the MAC on.
    		case R.id.dev_mac:
    			String mac = c.getString(i);
    			((TextView) v).setText("(" + mac + ")");
    			return true;
    		default:
    		}
			return false;
    	}
    };
    
    /**
     * Tree adapter whose group cursor comes from getAllDatas and whose child cursors are fetched
     * per group on demand.
     */
    public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
        public MyExpandableListAdapter(Context context, Cursor cursor, int groupLayout, int childLayout,
        		 String[] groupFrom, int[] groupTo, String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        /**
         * The adapter calls this with the group cursor positioned on a group row. That row's
         * "group_name" column selects the devices for that group.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            String name = groupCursor.getString(groupCursor.getColumnIndex("group_name"));

            return m_myDevData.queryByGroup(name);
        }
        
        /**
         * Re-queries all groups and swaps in the new cursor, so deletes and renames made through
         * m_myDevData appear without recreating the adapter.
         */
        @Override
		public void notifyDataSetChanged() {
        	super.notifyDataSetChanged();
        	
        	m_cursor = m_myDevData.getAllDatas();
        	changeCursor(m_cursor);
        }
    }
    
    /**
     * Loads all groups, binds them through a new adapter with VIEW_BINDER, and then expands every
     * group so devices are visible right away.
     */
    private void setupList() {
    	m_cursor = m_myDevData.getAllDatas();
        // The activity manages the cursor, so it is deactivated and requeried along with the
        // activity's lifecycle.
        m_activity.startManagingCursor(m_cursor);

		m_adapter = new MyExpandableListAdapter(m_activity, m_cursor,
				R.layout.mydev_tree_group, R.layout.mydev_tree_child,
				GROUP_FROM, GROUP_TO, CHILD_FROM, CHILD_TO);
	
		m_adapter.setViewBinder(VIEW_BINDER);
			
        m_expandList.setAdapter(m_adapter);
        
        // Right after setAdapter every group is collapsed, so getCount equals the number of
        // groups; expandGroup then uses each group position from 0 up to that count.
        int count = m_expandList.getCount();
        for (int position = 0; position < count; position++)
        	m_expandList.expandGroup(position);
    }


	/**
	 * Uses reflection to call setOptionalIconsVisible on the internal MenuBuilder class, so icons
	 * can show in an overflow-style menu. Any failure, such as the class or method not being
	 * found, is only printed and the menu stays unchanged.
	 */
	private void setIconEnable(Menu menu, boolean enable)
	   {
	       try
	       {
	           Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
	           Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
	           m.setAccessible(true);
	           //MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
	           m.invoke(menu, enable);
	       }
	       catch (Exception e)
	       {
	           e.printStackTrace();
	       }
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast assumes the menu comes from the ExpandableListView registered in onCreateView.
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
        
        // The packed position says whether a group row or a device row was long-pressed. The group
        // index is read in both cases.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
       
        int g_pos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        	// The group index in the view is mapped back to a group name by m_myDevData.
        	menu.setHeaderTitle(m_myDevData.getGroupNameByGroupViewId(g_pos));
        	menu.setHeaderIcon(R.drawable.edit);
        	menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_GROUP_RENAME, 0, getString(R.string.menu_rename));
        	menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_GROUP_DEL, 0, getString(R.string.menu_del_group));
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // The device id is read from the row's hidden dev_id view. It is needed before the
            // menu is built so that the control item can be added only for controllable devices.
            String p_id = ((TextView) info.targetView.findViewById(R.id.dev_id)).getText().toString();
        	// The header is the device name followed by the bracketed MAC, as shown in the row.
        	menu.setHeaderTitle(((TextView) info.targetView.findViewById(R.id.dev_name)).getText().toString()
    				+ ((TextView) info.targetView.findViewById(R.id.dev_mac)).getText().toString());
        	menu.setHeaderIcon(R.drawable.edit);
        	menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_UPDATE_WANIP, 0, getString(R.string.update_wan_ip));
            menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_ACCESS, 0, getString(R.string.menu_access));
            menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_DEL, 0, getString(R.string.menu_del_from_group));
            menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_RENAME_GROUP, 0, getString(R.string.menu_change_group));
            menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_EDIT, 0, getString(R.string.menu_edit_device));
            if (m_myDevData.getDataById(p_id).canBeControlPower()) {
            	menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_CONTROL, 0, getString(R.string.menu_ctrl_device));
            }
            menu.add(MY_DEV_FRAGMENT_GROUP_ID, ID_MENU_CHILD_SHOW_INFO, 0, getString(R.string.device_info));
        }
        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Only items added by this fragment are handled. Every item still falls through to
    	// super.onContextItemSelected at the end.
    	if(item.getGroupId() == MY_DEV_FRAGMENT_GROUP_ID) {
	        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
	                .getMenuInfo();
	     
	        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	        String groupName;
	        int g_pos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        
	        // The group name is looked up for both row types, but only the group-row branch uses
	        // it.
	        groupName = m_myDevData.getGroupNameByGroupViewId(g_pos);
	       
	        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
	            
	            switch(item.getItemId()) {
	                case ID_MENU_GROUP_RENAME:
	                	// An empty device id and mode 0 make the rename dialog rename the group
	                	// itself.
	                	showRenameGroupDlg(groupName, "", 0);
	                    break;
	                case ID_MENU_GROUP_DEL:
	                	// Type 0 tells DeleteItemClickListener that the name is a group. The
	                	// delete runs only when the user confirms.
	                	DeleteItemClickListener listener = new DeleteItemClickListener(groupName, 0);
	   			 		AlertDialog myDialog = new AlertDialog.Builder(m_activity)
			 		.setTitle(getString(R.string.delete_group)).setIcon(android.R.drawable.ic_delete)
			 		.setMessage(getString(R.string.delete_group) + " " + groupName + "?")
			 		.setPositiveButton(R.string.ok, listener)
			 		.setNegativeButton(R.string.cancel, null)
			 		.show();
	                	break;
	            }
	        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	            
	        	// Every device action takes its input from the long-pressed row's own views, not
	        	// from the cursor.
	        	String p_id = ((TextView) info.targetView.findViewById(R.id.dev_id)).getText().toString();
                String name = ((TextView) info.targetView.findViewById(R.id.dev_name)).getText().toString();  
                // Removes the parentheses that VIEW_BINDER added, so the IP servers receive the
                // bare MAC.
                String mac = ((TextView) info.targetView.findViewById(R.id.dev_mac)).getText().toString().replaceAll("[()]", ""); 
	            switch(item.getItemId()) {
	            case ID_MENU_CHILD_UPDATE_WANIP:
	            	updateWanInfo(mac);
	            	break;
	            case ID_MENU_CHILD_ACCESS:
	            	showAccessDlg(p_id);
	                break;
	            case ID_MENU_CHILD_DEL:
	            	// Type 1 tells DeleteItemClickListener that the value is a device id.
	            	DeleteItemClickListener listener = new DeleteItemClickListener(p_id, 1);
	            	AlertDialog myDialog = new AlertDialog.Builder(m_activity)
	           		 .setTitle(getString(R.string.delete_device)).setIcon(android.R.drawable.ic_delete)
	           		 .setMessage(getString(R.string.delete_device) + ":" + name + "?")
	           		 .setPositiveButton(R.string.ok, listener)
	           		 .setNegativeButton(R.string.cancel, null)
	           		 .show();
	                break;
	            case ID_MENU_CHILD_RENAME_GROUP:
	            	// Mode 1: the dialog title shows the device name, and the entered text becomes
	            	// the device's new group name.
	            	showRenameGroupDlg(name, p_id, 1);
	            	break;
	            case ID_MENU_CHILD_EDIT:
	            	showEditDeviceDlg(p_id);
	            	break;
	            case ID_MENU_CHILD_CONTROL:
	            	Intent intent = new Intent(m_activity, DeviceCtrlActivity.class);
	            	intent.putExtra("DevID", p_id);
	            	startActivity(intent);
	            	break;
	            case ID_MENU_CHILD_SHOW_INFO:
	            	showDeviceInfo(p_id);
	            	break;
	            default:
	                break;
	            }
	        }
    	}
        // The return value of the superclass is passed on even when an item was handled above.
        return super.onContextItemSelected(item);
    }
    
    /**
     * Shows a "no IP" error. The literal "ask" (ignoring case) suppresses the id prefix. The
     * method always returns null.
     */
    public String showNoIpAlertDlg(String p_id) {
    	String msg;
    	if (p_id.equalsIgnoreCase("ask")) {
    		msg = getString(R.string.no_ip); 
    	} else {
    		msg = p_id + " " + getString(R.string.no_ip);
    	}
		new AlertDialog.Builder(m_activity).setTitle(getString(R.string.get_device_info))
		.setMessage(msg)
		.setPositiveButton(R.string.close, null).setIcon(R.drawable.error)
		.show();
		
    	return null;
    }
    
    /**
     * Fills the edit_device layout from the stored device and shows it in a dialog.
     * EditDevClickListener reads the same views back when the dialog is confirmed.
     */
    public void showEditDeviceDlg(String p_id) {
    	View view = m_activity.getLayoutInflater().inflate(R.layout.edit_device, null);
    	final EditText etUser = (EditText) view.findViewById(R.id.editText1);
    	final EditText etPass = (EditText) view.findViewById(R.id.editText2);
    	final LinearLayout powerNameLayout = (LinearLayout) view.findViewById(R.id.power_name);
    	final EditText etName1 = (EditText) view.findViewById(R.id.editText3);
    	final EditText etName2 = (EditText) view.findViewById(R.id.editText4);
    	final EditText etName3 = (EditText) view.findViewById(R.id.editText5);
    	final EditText etName4 = (EditText) view.findViewById(R.id.editText6);
    	final EditText etName5 = (EditText) view.findViewById(R.id.editText7);
    	final EditText etName6 = (EditText) view.findViewById(R.id.editText8);
    	final EditText etName7 = (EditText) view.findViewById(R.id.editText9);
    	final EditText etName8 = (EditText) view.findViewById(R.id.editText10);
    	
    	final TextView tvName1 = (TextView) view.findViewById(R.id.textView3);
    	final TextView tvName2 = (TextView) view.findViewById(R.id.textView5);
    	final TextView tvName3 = (TextView) view.findViewById(R.id.textView6);
    	final TextView tvName4 = (TextView) view.findViewById(R.id.textView7);
    	final TextView tvName5 = (TextView) view.findViewById(R.id.textView8);
    	final TextView tvName6 = (TextView) view.findViewById(R.id.textView9);
    	final TextView tvName7 = (TextView) view.findViewById(R.id.textView10);
    	final TextView tvName8 = (TextView) view.findViewById(R.id.textView11);
    	
    	final RadioGroup rgAccess = (RadioGroup) view.findViewById(R.id.radioGroup1);
    	final RadioButton rb1 = (RadioButton) view.findViewById(R.id.radio0);
    	final RadioButton rb2 = (RadioButton) view.findViewById(R.id.radio1);
    	final RadioButton rb3 = (RadioButton) view.findViewById(R.id.radio2);
    	final RadioButton rb4 = (RadioButton) view.findViewById(R.id.radio3);
    	final RadioGroup rgPwrCtrl = (RadioGroup) view.findViewById(R.id.radioGroup2);
    	final RadioButton rbByOnOff = (RadioButton) view.findViewById(R.id.radio4);
    	final RadioButton rbByCnt = (RadioButton) view.findViewById(R.id.radio5);
    	
    	// netAccessType 0–3 selects radio0–radio3 (auto, eth, wifi, wan). Any other value falls
    	// back to auto, just as an unchecked group is read back as 0 on save.
    	IPDeviceExt info = m_myDevData.getDataById(p_id);
    	etUser.setText(info.username);
    	etPass.setText(info.password);
    	
    	// 0 - auto, 1 - eth, 2 - wifi, 3 - wan
    	switch (info.netAccessType) {
    		case 0:
    			rb1.setChecked(true);
    			break;
    		case 1:
    			rb2.setChecked(true);
    			break;
    		case 2:
    			rb3.setChecked(true);
    			break;	
    		case 3:
    			rb4.setChecked(true);
    			break;	
    		default:
    			rb1.setChecked(true);
    			break;	
    	}
    	
    	// 0 - control by on/off, 1 - control by count
    	switch (info.ctrlType) {
			case 0:
				rbByOnOff.setChecked(true);
				break;
			case 1:
				rbByCnt.setChecked(true);
				break;
			default:
				rbByOnOff.setChecked(true);
				break;
    	}
    	
    	// When the device cannot use count control, both control-mode buttons are disabled, so the
    	// stored mode is shown but cannot be changed.
    	if (!info.canUseCnt()) {
    		rbByOnOff.setEnabled(false);
    		rbByCnt.setEnabled(false);
    	}
    	
    	etName1.setText(info.port_alias[0]);
    	etName2.setText(info.port_alias[1]);
    	etName3.setText(info.port_alias[2]);
    	etName4.setText(info.port_alias[3]);
    	etName5.setText(info.port_alias[4]);
    	etName6.setText(info.port_alias[5]);
    	etName7.setText(info.port_alias[6]);
    	etName8.setText(info.port_alias[7]);
    	
    	// All eight alias fields are always filled. A 4-port device hides fields 5–8 and a 1-port
    	// device hides fields 2–8; any other port count shows all eight. INVISIBLE keeps their
    	// space in the layout.
    	if (4 == info.getDevicePortNum()) {
    		tvName5.setVisibility(View.INVISIBLE);
    		tvName6.setVisibility(View.INVISIBLE);
    		tvName7.setVisibility(View.INVISIBLE);
    		tvName8.setVisibility(View.INVISIBLE);
    		etName5.setVisibility(View.INVISIBLE);
    		etName6.setVisibility(View.INVISIBLE);
    		etName7.setVisibility(View.INVISIBLE);
    		etName8.setVisibility(View.INVISIBLE);
    	} else if (1 == info.getDevicePortNum()) {
    		tvName2.setVisibility(View.INVISIBLE);
    		tvName3.setVisibility(View.INVISIBLE);
    		tvName4.setVisibility(View.INVISIBLE);
    		tvName5.setVisibility(View.INVISIBLE);
    		tvName6.setVisibility(View.INVISIBLE);
    		tvName7.setVisibility(View.INVISIBLE);
    		tvName8.setVisibility(View.INVISIBLE);
    		
    		etName2.setVisibility(View.INVISIBLE);
    		etName3.setVisibility(View.INVISIBLE);
    		etName4.setVisibility(View.INVISIBLE);
    		etName5.setVisibility(View.INVISIBLE);
    		etName6.setVisibility(View.INVISIBLE);
    		etName7.setVisibility(View.INVISIBLE);
    		etName8.setVisibility(View.INVISIBLE);
    	}
    	
    	// For devices with these CPU or chip type strings, the whole port-name section is removed
    	// from the layout. The comparison ignores case.
    	if (info.cpuType.equalsIgnoreCase("MT7688") || info.chipType.equalsIgnoreCase("ESP")) {
    		powerNameLayout.setVisibility(View.GONE);
    	}
    	
    	// The same listener handles OK and Cancel, so its dialog-state handling also runs on
    	// Cancel.
    	EditDevClickListener listener = new EditDevClickListener(view, p_id);
    	AlertDialog alertDialog = new AlertDialog.Builder(m_activity)
    	.setTitle(getString(R.string.menu_edit_device) + ":" + info.devName)
    	.setIcon(R.drawable.edit).setView(view)
    	.setPositiveButton(R.string.ok, listener)
    	.setNegativeButton(R.string.cancel, listener)
    	.show();
    }
    
    /**
     * msg is the dialog title. In mode 0 it is also the group being renamed; in mode 1 the device
     * id p_id is the item to change. The text field suggests existing group names as the user
     * types.
     */
    public void showRenameGroupDlg(String msg, String p_id, int menuType) {

    	List<String> goupList = m_myDevData.getGroupList();
        // Create EditText
    	AutoCompleteTextView editText = new AutoCompleteTextView(m_activity);
    	ArrayAdapter adapter = new ArrayAdapter<String>(m_activity, 
    		android.R.layout.simple_dropdown_item_1line, 
    		goupList.toArray(new String[goupList.size()]));
    	
    	editText.setAdapter(adapter);
    	
    	RenameClickListener renameDlgListener;
    	// The listener keeps the group name for mode 0 and the device id for mode 1.
    	// RenameClickListener uses the mode to pick renameGroup or renameDevGroup.
    	if(menuType == 0) {
    		renameDlgListener = new RenameClickListener(editText, msg, menuType);
    	} else {
    		renameDlgListener = new RenameClickListener(editText, p_id, menuType);
    	}
        
        AlertDialog renameDlg = new AlertDialog.Builder(m_activity)
     		 .setTitle(msg).setIcon(R.drawable.edit)
     		 .setMessage(R.string.input_new_name)
     		 .setView(editText)
     		 .setPositiveButton(R.string.ok, renameDlgListener)
     		 .setNegativeButton(R.string.cancel, null)
     		 .show();
    }
    
    /**
     * Checks that a network is available, shows the spinner, and starts a worker thread that asks
     * the IP servers about this MAC. Results come back through m_bridge.
     */
    public void updateWanInfo(String mac) {
        
    	if (!isOnline()){
			new AlertDialog.Builder(m_activity).setTitle(getString(R.string.warning)).setMessage(getString(R.string.no_network)).setPositiveButton("OK", null).setIcon(R.drawable.error).show();
    		return;
    	}
    	
    	// The count is reset before each search, so the "not found" check in handleRecvData only
    	// counts this search.
    	m_devFound = 0;
		if (m_progressDlg == null) {
		    m_progressDlg = new ProgressDialog(m_activity);
			m_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDlg.setTitle(getString(R.string.searching));
			m_progressDlg.setMessage(getString(R.string.waiting));
			m_progressDlg.setIcon(R.drawable.ipower);
			m_progressDlg.setIndeterminate(false);
		}
		m_progressDlg.show();
		// A new thread is started on every call. The earlier thread object is just replaced in
		// m_updateThread.
		m_updateThread = new WanUpdateThread(mac);
		m_updateThread.start();
    }
    
    /**
     * True only when there is an active network and it reports being connected.
     */
    public boolean isOnline(){
	    ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) { 
			return true;
		} else{
			return false;
		}
	}
    
    /**
     * Opens the device's web page in whatever app handles an http VIEW intent.
     */
    public void accessHomePage(String ip, String user, String pass) {
    	Intent accessIntent = new Intent();
    	accessIntent.setAction("android.intent.action.VIEW");
    	
    	Uri accessUrl = null;
    	if (user != null && (!user.isEmpty()) && pass != null) {
    		accessUrl = Uri.parse("http://" + user + ":" + pass + "@" + ip);
    	} else
    		accessUrl = Uri.parse("http://" + ip);
    	
    	accessIntent.setData(accessUrl);
    	startActivity(accessIntent);
    }
    
    /**
     * Lists the candidate addresses with the first one preselected. The same listener records the
     * chosen row and opens it when OK is pressed.
     */
    public void showSelectUrlDlg(HashMap<String, String> mapIp, String user, String pass) {
    	AccessClickListener listener = new AccessClickListener(mapIp, user, pass);
    	
    	// mapIp.values() is turned into an array here and again in AccessClickListener. The map is
    	// not changed in between, so both arrays list the addresses in the same order.
    	AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
    								   .setTitle(getString(R.string.access_url))
    								   .setIcon(R.drawable.ipower)
    								   .setSingleChoiceItems(
    										   mapIp.values().toArray(new CharSequence[mapIp.size()]), 
    										   0, listener)
    								   .setPositiveButton("OK", listener)
    								   .setNegativeButton("Cancel", listener);
    	builder.show();
    }
    
    /**
     * Gathers the device's non-null eth, wifi and wan addresses under those keys, then either
     * opens one address directly or lets the user choose.
     */
    public void showAccessDlg(String p_id) {
    	HashMap<String, String> mapIp = new HashMap<String, String>();
    	IPDeviceExt info = m_myDevData.getDataById(p_id);
    	
    	if (info.eth_ip != null) {
    		mapIp.put("eth", info.eth_ip);
    	}
    	if (info.wifi_ip != null) {
    		mapIp.put("wifi", info.wifi_ip);
    	}
    	if (info.wan_ip != null) {
    		mapIp.put("wan", info.wan_ip);
    	}
    	
    	// With exactly one known address there is nothing to choose, so it is opened directly
    	// whatever the access setting is.
    	if (mapIp.size() == 1) {
    		String host = null;
        	for(Map.Entry<String, String> entry : mapIp.entrySet()) {
        		host = entry.getValue();
        	}
        	accessHomePage(host, info.username, info.password);
        	
    	} else {
    	
	    	// 0 - auto, 1 - eth, 2 - wifi, 3 - wan
	    	if (info.netAccessType == 0) {
	    		// Auto mode always asks the user. Modes 1–3 open their preferred address if it is
	    		// known and otherwise ask. Any other mode value opens nothing.
	    		showSelectUrlDlg(mapIp, info.username, info.password);  		
	    	} else if (info.netAccessType == 1) {    		
	    		String host = mapIp.get("eth");
	    		if(host != null)
	    			accessHomePage(host, info.username, info.password);
	    		else
	    			showSelectUrlDlg(mapIp, info.username, info.password);
	    	} else if (info.netAccessType == 2) { 
	    		String host = mapIp.get("wifi");
	    		if(host != null)
	    			accessHomePage(host, info.username, info.password);
	    		else
	    			showSelectUrlDlg(mapIp, info.username, info.password);
	    	} else if (info.netAccessType == 3) {  
	    		String host = mapIp.get("wan");
	    		if(host != null)
	    			accessHomePage(host, info.username, info.password);
	    		else
	    			showSelectUrlDlg(mapIp, info.username, info.password);
	    	}
    	}
    }
    
    /**
     * Parses one server reply of the form "count#record#record...". It updates each record through
     * updateInfo, adds the count to m_devFound and decides which alert, if any, to show.
     */
    public void handleRecvData(String server_name, String rsp) {
    	Log.d(TAG, "Receive:" + rsp);
    	
		// For example, "2#r1#r2" gives ["2", "r1", "r2"]: the count 2, then two records at indexes
		// 1 and 2.
		String[] rspArray = rsp.split("#");
		int search_cnt = 0;
		
		// A count that cannot be parsed is treated as 0 devices.
		if (rspArray.length != 0) {
			rspArray[0] = rspArray[0].trim();
			try {
				search_cnt = Integer.valueOf(rspArray[0]);
			} catch (NumberFormatException e) {
				search_cnt = 0;
			}
		}

		// The running total across servers is what decides later whether to show "can not find
		// device".
		m_devFound += search_cnt;

		int need_alert = 0;
		// The loop stops at whichever is smaller, the stated count or the number of records
		// present. With "3#r1" only r1 is processed.
		for (int i = 0; i < search_cnt && i + 1 < rspArray.length; i++) {
			// The limit -1 keeps trailing empty fields, so a record ending in "|" still has its
			// full field count for the length check in updateInfo.
			String[] info = rspArray[i+1].split("\\|", -1);
			if (updateInfo(info) == -1)
				need_alert = -1;
		}
		
		// need alert
		if (search_cnt != 0) {
			// The success alert appears only if every record updated without returning -1.
			// Otherwise no alert is shown for this reply.
			if (need_alert != -1) {
				new AlertDialog.Builder(m_activity).setTitle(getString(R.string.search_info)).setMessage(getString(R.string.update_dev_info_success))
   		 			.setPositiveButton(R.string.ok, null).setIcon(R.drawable.info)
   		 			.show();
			}
		} else {
			// A zero count means this server found nothing. "Not found" is reported only when that
			// server is the last in the list and no earlier server reported any devices.
			int server_cnt = m_activity.ipower.m_ipserverList.size();
			String last_server = m_activity.ipower.m_ipserverList.get(server_cnt-1).getName();
			if (server_name.equals(last_server)) {
				if (m_devFound == 0){
					new AlertDialog.Builder(m_activity).setTitle(getString(R.string.search_info)).setMessage(getString(R.string.can_not_find_dev))
					.setPositiveButton(R.string.ok, null).setIcon(R.drawable.info)
					.show();
				}
				
			}
		}

    }
    
    /**
     * Builds an IPDevice from one record's fields, in order: version, name, MAC, HTTP port, IP,
     * then five remarks. It returns the result of m_myDevData.updateData, or -1 when the record
     * has fewer than IPSERVICE_ITEM_NUM fields.
     */
    public int updateInfo(String[] devArray) {
    	
    	if(devArray.length < IPSERVICE_ITEM_NUM) {
    		return -1;
    	}
    	
    	IPDevice newDev =  new IPDevice();
    	
    	// netType 1 marks the device as learned through the IP server search.
    	newDev.netType = 1;
    	newDev.version = devArray[0];
		newDev.devName = devArray[1];
		newDev.devMac = devArray[2];
		
		// The trim changes the array element itself, so the devIp below also uses the trimmed port
		// text.
		devArray[3] = devArray[3].trim();    				
    	try {
    		newDev.httpPort = Integer.valueOf(devArray[3]);
    	} catch (NumberFormatException e) {
    		// A port that cannot be parsed falls back to 80 for httpPort.
    		newDev.httpPort = 80;
    	}
		newDev.devIp = devArray[4] + ":" + devArray[3];
		newDev.remark1 = devArray[5];
		newDev.remark2 = devArray[6];
		newDev.remark3 = devArray[7];
		newDev.remark4 = devArray[8];
		newDev.remark5 = devArray[9];

		return m_myDevData.updateData(newDev);
	}

    /**
     * Worker that queries the IP servers for one MAC. It never touches views directly and reports
     * everything through m_bridge.
     */
    private class WanUpdateThread extends Thread {

		/**
		 * Upper limit for one reply. A longer declared length is treated as an error.
		 */
		private static final int RECV_BUF = 1024;
		String dev_mac;
		
		public WanUpdateThread(String mac){
			super();
			this.dev_mac = mac;
		}
		
		/**
		 * Any IOException that escapes the per-server handling is only logged, so no alert is
		 * shown for it.
		 */
		public void run() {
			try {
				sendSearchRequest(dev_mac);
			} catch (IOException e) {
				Log.e("MyDevice", "wan send search request failed");
			}
		}

		/**
		 * For each server in list order: connect, send the request, read one reply and post it.
		 * The loop stops at the first server whose reply count is non-zero; errors are posted and
		 * the next server is tried.
		 */
		private void sendSearchRequest(String msg) throws IOException {
			
			Socket fd = null;
			String server_ip = null;
			int server_port;
			String rsp;
			byte[] recvBuf = new byte[RECV_BUF];
			String[] rspArray;
			int search_cnt;
			// The request is a fixed prefix, a '|' and the MAC.
			String request = "AVMSG_M" + "|" + msg;
			
			// Ask each IP server in turn until one reports found devices
			for (int i = 0; i < m_activity.ipower.m_ipserverList.size(); i++) {
				try {
					// A new socket for each server, so a failed connection does not affect the
					// next attempt.
					fd = new Socket();
					server_ip = m_activity.ipower.m_ipserverList.get(i).getIP();
					server_port = m_activity.ipower.m_ipserverList.get(i).getPort();
					// Both the connect and each read wait at most 5000 ms. A timeout arrives as
					// SocketTimeoutException and is reported as an error for this server.
					fd.connect(new InetSocketAddress(server_ip, server_port), 5000);
					fd.setSoTimeout(5000);

					// The request is encoded in the GBK charset, and the reply below is decoded
					// the same way.
					byte[] sendBytes = request.getBytes("GBK");
					int sendBytes_len = sendBytes.length;
					int read_len = 0;
					DataOutputStream out = new DataOutputStream(
							fd.getOutputStream());
					// Framing: writeInt sends a 4-byte big-endian length, followed by exactly that
					// many bytes. The reply is read with the same framing.
					out.writeInt(sendBytes_len);
					out.write(sendBytes);
					out.flush();

					DataInputStream in = new DataInputStream(
							fd.getInputStream());
					// The declared length is checked before reading, so a negative or oversized
					// value cannot index past recvBuf.
					read_len = in.readInt();
					if (read_len < 0 || read_len > recvBuf.length) {
						throw new IOException("Invalid response length: " + read_len);
					}

					// readFully blocks until the whole reply has arrived, or fails with
					// EOFException if the server closes early.
					in.readFully(recvBuf, 0, read_len);
					rsp = new String(recvBuf, 0, read_len, "GBK");
					
					// The reply is posted before the streams are closed, so the UI handles it even
					// if closing then throws.
					Bundle bundle = new Bundle();
					bundle.putString("server_name", m_activity.ipower.m_ipserverList.get(i).getName());
					Message msgRsp = new Message();
					msgRsp.what = IPSERVER_MSG;
					msgRsp.obj = rsp;
					msgRsp.setData(bundle);
					m_bridge.sendMessage(msgRsp);
					out.close();
					in.close();
					fd.close();
					
					// The count is parsed the same way handleRecvData does it, only to decide
					// whether to stop. A count of 0 or one that cannot be parsed moves on to the
					// next server.
					rspArray = rsp.split("#");
					if (rspArray.length != 0) {
						rspArray[0] = rspArray[0].trim();
						search_cnt = 0;
						try {
							search_cnt = Integer.valueOf(rspArray[0]);
						} catch (NumberFormatException e) {
							search_cnt = 0;
						}

						if (search_cnt != 0) {
							return;
						}
					}

				} catch (IOException e) {
					// The socket is closed here too, because a failure can happen after the
					// connection was opened.
					fd.close();
					Log.e(TAG, e.toString());
					String err_msg = null;
					// Timeouts and refused connections get localized messages. Any other I/O error
					// shows its own toString text.
					String exception_class = e.getClass().getName();
					
					if (exception_class.equalsIgnoreCase("java.net.SocketTimeoutException")) {
						err_msg = getString(R.string.err_msg_timeout);
					} else if (exception_class.equalsIgnoreCase("java.net.ConnectException")) {
						err_msg = getString(R.string.err_msg_connect);
					} else {
						err_msg = e.toString();
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("server_name", m_activity.ipower.m_ipserverList.get(i).getName());
					Message msgRsp = new Message();
					msgRsp.what = IPSERVER_ERR_MSG;
					msgRsp.obj = err_msg;
					msgRsp.setData(bundle);
					m_bridge.sendMessage(msgRsp);
					// After an error the search continues with the next server instead of ending.
					continue;
				}
			}
		}
	}
    
    /**
     * Serves both the single-choice list and the dialog buttons of showSelectUrlDlg.
     */
    private class AccessClickListener implements DialogInterface.OnClickListener {
    	HashMap<String, String> mapIp;
    	String username;
    	String password;
    	/**
    	 * Index of the selected address. It starts at 0, matching the row that showSelectUrlDlg
    	 * preselects.
    	 */
    	private int index;
    	
    	public AccessClickListener(HashMap<String, String> mapIp, String username, String password) {
    		this.mapIp = mapIp;
    		this.username = username;
    		this.password = password;
    		
    	}
    	
		@Override
		public void onClick(DialogInterface dialog, int which) {
	    	// Values of 0 or more are list row taps and only record the choice. Button constants
	    	// are negative, so OK is detected separately and Cancel does nothing.
	    	if (which >= 0) {
				index = which;
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
	        	// The array is rebuilt from the unchanged map, so index points at the same entry
	        	// the user tapped.
	        	CharSequence[] ips = mapIp.values().toArray(new CharSequence[mapIp.size()]);
	    		String url = (String) ips[index];
	    		
	    		accessHomePage(url, username, password);

			}
		}

    }
    
    /**
     * Handles OK and Cancel of the edit-device dialog. On OK it copies the edited views into the
     * stored device and saves it.
     */
    private class EditDevClickListener implements DialogInterface.OnClickListener {
    	View layout;
    	String p_id;
    	
    	public EditDevClickListener(View view, String id) {
    		this.layout = view;
    		this.p_id = id;
    	}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Sets the dialog's private mShowing flag to false through reflection before handling
			// the button. If the lookup fails, only the stack trace is printed.
			try {
	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	            field.setAccessible(true);
	            // 将mShowing变量设为false，表示对话框已关闭
	            field.set(dialog, false);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

			// Only OK saves. Cancel skips straight to restoring mShowing below.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				final EditText etUser = (EditText) layout.findViewById(R.id.editText1);
		    	final EditText etPass = (EditText) layout.findViewById(R.id.editText2);
		    	final EditText etName1 = (EditText) layout.findViewById(R.id.editText3);
		    	final EditText etName2 = (EditText) layout.findViewById(R.id.editText4);
		    	final EditText etName3 = (EditText) layout.findViewById(R.id.editText5);
		    	final EditText etName4 = (EditText) layout.findViewById(R.id.editText6);
		    	final EditText etName5 = (EditText) layout.findViewById(R.id.editText7);
		    	final EditText etName6 = (EditText) layout.findViewById(R.id.editText8);
		    	final EditText etName7 = (EditText) layout.findViewById(R.id.editText9);
		    	final EditText etName8 = (EditText) layout.findViewById(R.id.editText10);

		    	
		    	final RadioGroup rgAccess = (RadioGroup) layout.findViewById(R.id.radioGroup1);
		    	final RadioGroup rgPwrCtrl = (RadioGroup) layout.findViewById(R.id.radioGroup2);
		    	int accessType = 0;
		    	int ctrlType = 0;
		    	
		    	// Checked buttons map back to the numbers showEditDeviceDlg reads: radio0–radio3
		    	// give access type 0–3, and radio4/radio5 give control type 0/1. If no button is
		    	// checked, 0 is used.
		    	int accessId = rgAccess.getCheckedRadioButtonId();
		    	int controlId = rgPwrCtrl.getCheckedRadioButtonId();
		    	switch (accessId) {
		    		case R.id.radio0:
		    			accessType = 0;
		    			break;
		    		case R.id.radio1:
		    			accessType = 1;
		    			break;
		    		case R.id.radio2:
		    			accessType = 2;
		    			break;
		    		case R.id.radio3:
		    			accessType = 3;
		    			break;
		    		default:
		    			accessType = 0;
		    			break;
		    	}
		    	
		    	switch (controlId) { 
					case R.id.radio4:
						ctrlType = 0;
						break;
					case R.id.radio5:
						ctrlType = 1;
						break;
					default:
						ctrlType = 0;
						break;
		    	}
		    	
		    	
		    	String user = etUser.getText().toString();
		    	String password = etPass.getText().toString();
				String portAlias1 = etName1.getText().toString();
				String portAlias2 = etName2.getText().toString();
				String portAlias3 = etName3.getText().toString();
				String portAlias4 = etName4.getText().toString();
				String portAlias5 = etName5.getText().toString();
				String portAlias6 = etName6.getText().toString();
				String portAlias7 = etName7.getText().toString();
				String portAlias8 = etName8.getText().toString();
		    	
		    	// An empty user name blocks the save.
		    	if(user.isEmpty()) {
		    		new AlertDialog.Builder(m_activity).setTitle(getString(R.string.warning)).setMessage(getString(R.string.user_name) + ":" + getString(R.string.can_not_be_empty)).
		    		setPositiveButton(getString(R.string.ok), null).setIcon(R.drawable.error).show();
		                      
		    		// Returning here skips the code that sets mShowing back to true, so the flag
		    		// stays false while the warning is shown.
		    		return;
		    	}
		    	
		    	
		    	IPDeviceExt info = m_myDevData.getDataById(p_id);
		    	// User name and password are passed through MyUtility.encryptIt before they are
		    	// stored.
		    	info.username = MyUtility.encryptIt(user);
		    	info.password = MyUtility.encryptIt(password);    	
		    	info.netAccessType = accessType;
		    	info.ctrlType = ctrlType;
		    	
		    	info.port_alias[0] = portAlias1;
		    	info.port_alias[1] = portAlias2;
		    	info.port_alias[2] = portAlias3;
		    	info.port_alias[3] = portAlias4;
		    	info.port_alias[4] = portAlias5;
		    	info.port_alias[5] = portAlias6;
		    	info.port_alias[6] = portAlias7;
		    	info.port_alias[7] = portAlias8;
		    	
		    	// The whole edited device, including all eight aliases, is written back in one
		    	// call. Hidden alias fields are saved with whatever text they hold.
		    	m_myDevData.updatePowerData(info);		    	
			}
			
			// Sets mShowing back to true on every path except the empty-user return above.
			try {
	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	            field.setAccessible(true);
	            // 将mShowing变量设为true，使对话框可以关闭
	            field.set(dialog, true);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
    }
    
    /**
     * Confirms a delete: type 0 treats itemName as a group name, type 1 as a device id. Either way
     * the list is refreshed afterwards.
     */
    private class DeleteItemClickListener implements DialogInterface.OnClickListener {
    	private String itemName;
    	private int itemType; 
    	
    	public DeleteItemClickListener(String name, int type) {
    		itemName = name;
    		itemType = type;
    	}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Any type other than 0 or 1 deletes nothing.
				if (itemType == 0) {
					m_myDevData.deleteGroup(itemName);
					m_adapter.notifyDataSetChanged();
				} else if (itemType == 1) {
					m_myDevData.deleteDevById(itemName);
					m_adapter.notifyDataSetChanged();
				}
			}
		}
    }
    
    /**
     * Applies the text from the rename dialog to either a group (type 0, itemName is the group
     * name) or a device's group (type 1, itemName is the device id).
     */
    private class RenameClickListener implements DialogInterface.OnClickListener {
    	private AutoCompleteTextView editText;
    	private String itemName;
    	private int itemType; // 0 - rename group, 1 - rename dev group
    	
    	public RenameClickListener(AutoCompleteTextView editText, String name, int type) {
    		this.editText = editText;
    		this.itemName = name;
    		this.itemType = type;
    		
    	}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
	 		    // Spaces at both ends are trimmed. Input that is empty or only spaces shows a
	 		    // warning and changes nothing.
	 		    String rename = editText.getText().toString().trim();
           		if("".equals(rename)) {
           			new AlertDialog.Builder(m_activity).setTitle(getString(R.string.warning)).setIcon(R.drawable.error).setMessage(R.string.alert_text_empty)
           			.setPositiveButton(R.string.ok, null).show();
           			return;
           		}
           		
           		// After a rename or a group move, the list is re-queried through the adapter.
           		if (itemType == 0) {
           			m_myDevData.renameGroup(itemName, rename);
           			m_adapter.notifyDataSetChanged();
           		} else if (itemType == 1) {
           			m_myDevData.renameDevGroup(itemName, rename);
           			m_adapter.notifyDataSetChanged();
           		}

			}		
		}
    	
    }
    
}
