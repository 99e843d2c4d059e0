/*
 * Finds power devices on the local network and lists them grouped by device type, then lets the
 * user open, save, reconfigure, reset or reboot one. onCreate takes a Wi-Fi multicast lock, builds
 * the main-thread Handler `bridge` and starts two UDP receive threads; refresh clears the list,
 * broadcasts search queries from a background thread and starts or refreshes three DNS-SD
 * browsers. Replies from the receive threads and from msgBonjourCallback are posted to `bridge`,
 * parsed into IPDevice objects by handleRecvData, addInfo or checkInfo, and merged into the shared
 * `group`/`child` lists by addToList. Edits, resets and reboots go out as comma-separated commands
 * carrying an XOR-encoded password through UpdateThread, and the device's answer returns through
 * the same receive path to checkInfo.
 */
package com.brisalio.ipower;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements BonjourInfoCallBack so the three FindBonjourTool instances created in onCreateView
 * can hand their resolved services to msgBonjourCallback.
 */
public class LanSectionFragment extends Fragment implements BonjourInfoCallBack {
	private static final String TAG = "";

	public String message = "";

	/**
	 * Context-menu item ids; onCreateContextMenu adds them and onContextItemSelected switches on
	 * them.
	 */
	private static final int ID_MENU_CHILD_ACCESS = 0;
	private static final int ID_MENU_CHILD_EDIT = 1;
	private static final int ID_MENU_CHILD_ADD = 2;
	private static final int ID_MENU_CHILD_RESET_DEFAULT = 3;
    private static final int ID_MENU_CHILD_REBOOT = 4;
	
	/**
	 * Every item this fragment adds to a context menu carries this group id, so
	 * onContextItemSelected can pass items from other menus on to the superclass.
	 */
	private static final int LAN_FRAGMENT_GROUP_ID = 0;

	/**
	 * Text queries and commands are broadcast to SEARCH_PORT and their replies are read on
	 * RESPONCE_PORT, while the binary query goes out and is answered on the same port 4000.
	 */
	private static final int SEARCH_PORT = 10000;
	private static final int RESPONCE_PORT = 9999;
	private static final int SEARCH_PORT_TIFA = 4000;
	private static final int RESPONCE_PORT_TIFA = 4000;
    /**
     * SEARCH_PORT_IPV6 is the destination port of sendSearchIPV6's multicast query.
     */
    private static final int SEARCH_PORT_IPV6 = 11000;
    private static final int PORT_IPV6 = 11001;
	private static final String IPV6_BROADCAST_ADDR="";
    
    
    /**
     * Created in onCreate on the main thread; the receive threads and msgBonjourCallback post
     * parsed data here, so every list update runs on the UI thread.
     */
    private static Handler bridge;
	/**
	 * Bound to RESPONCE_PORT and RESPONCE_PORT_TIFA respectively; onDestroy closes their sockets
	 * to end them.
	 */
	public RecvThread recvThread;
	public RecvThread recvTifaThread;
	
	/**
	 * Holds only the most recently started search thread; each refresh replaces it.
	 */
	public Thread sendThread;
	/**
	 * Acquired in onCreate and released in onDestroy; because it is not reference-counted, a
	 * single release undoes any number of acquires.
	 */
	private static WifiManager.MulticastLock lock;
	
	MainActivity activity;
	
	ExpandableListView expandList;
	/**
	 * Parallel lists shared with the adapter: group.get(i) is a device type name and child.get(i)
	 * holds the devices of that type, so both must be changed together at the same index.
	 */
	List<String> group;
	List<List<IPDevice>> child;
	DeviceListAdapter adapter;
	/**
	 * One browser each for the plain, IPv6 and Wi-Fi service types; all report to
	 * msgBonjourCallback.
	 */
	FindBonjourTool findBonjourTool_v4;
    FindBonjourTool findBonjourTool_v6;
    FindBonjourTool findBonjourTool_wifi;
    
	/**
	 * Values of Message.what on `bridge`: TIFA carries a byte[] binary reply, IMAGIA a text reply
	 * String, BONJOUR a ready IPDevice.
	 */
	private static final int TIFA_MSG = 1;
	private static final int IMAGIA_MSG = 2;
    private static final int BONJOUR_MSG = 3;
	
	/**
	 * CAMFLAGLEN is the length of the prefix that tags a received datagram; NAMELEN is the length
	 * of the name field read from offset 32 of a binary reply.
	 */
	private static final int RECORDLEN = 19;
	private static final int NAMELEN = 18;
	private static final int IPFLAGLEN = 6;
	private static final int CAMFLAGLEN = 5;
	
	
	/**
	 * XOR key Encrypt uses when its type argument is 0; byte i of the password is combined with
	 * entry i % 8.
	 */
	private char[] g_szSeed_old = { 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88 };
	
    /**
     * XOR key Encrypt uses for any other type value.
     */
    private char[] g_szSeed_new = { 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6, 0x97, 0x88 };

    
	/**
	 * Builds the list view, wires the refresh button and click handlers, and creates the browsers
	 * before the first refresh, because refresh calls is_start on all three and would fail if they
	 * were still null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lan_fragment, container, false);
		
		ImageButton refreshButton = (ImageButton) view.findViewById(R.id.imageButton1);
		expandList = (ExpandableListView) view.findViewById(R.id.expandableListView1);
		
		// Registering the fragment here routes long presses on list rows to onCreateContextMenu.
		expandList.setOnCreateContextMenuListener(this);
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		
		group = new ArrayList<String>();
		child = new ArrayList<List<IPDevice>>();
		// The adapter keeps these same list objects; refresh clears them in place rather than
		// replacing them so the adapter keeps seeing the live data.
		adapter = new DeviceListAdapter(activity, group, child);
		expandList.setAdapter(adapter);
		
		// Returning false lets the list perform its default expand and collapse.
		expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView elv, View v, int groupPosition, long id) {
					return false;
				}
		});
		
		expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView elv, View view,
					int groupPosition, int childPosition, long id) {
			
			
				String info;
				   String info1,info2,info3;
				String info4,info6;
				
				// For IPv6 entries the value held in devNetMask is shown under a DNS label instead
				// of the netmask label.
				if(child.get(groupPosition).get(childPosition).bIPV6)
				    info4="DNS:"+child.get(groupPosition).get(childPosition).devNetMask+"\n";
				else
				    info4=getString(R.string.netmask)+child.get(groupPosition).get(childPosition).devNetMask+"\n";
				
				// Devices reported by a DNS-SD browser get an extra first line naming that source.
				if(child.get(groupPosition).get(childPosition).bBonjourFound)
				   info =  "Source:Bonjour\n";
				else
				    info="";
				info1 = info+   
                        getString(R.string.name)+child.get(groupPosition).get(childPosition).devName+"\n"+
                        getString(R.string.type)+child.get(groupPosition).get(childPosition).devType+"\n"+
                        getString(R.string.mac)+child.get(groupPosition).get(childPosition).devMac+"\n\n"; 
				
				info2 = getString(R.string.ip_address)+child.get(groupPosition).get(childPosition).devIp+"\n"+
				        info4+
				        getString(R.string.gateway)+child.get(groupPosition).get(childPosition).devGateWay+"\n";
				
				info3 =getString(R.string.dhcp)+child.get(groupPosition).get(childPosition).dhcpState+"\n"+
				                        getString(R.string.version)+child.get(groupPosition).get(childPosition).version+"\n";
				
				// Dialog text is identity (name, type, MAC), a blank line, addressing (IP, mask or
				// DNS, gateway), then DHCP state and version.
				info6 = info1+info2+info3;
				
				new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.device_info))//设置标题
				.setMessage(info6)
				.setPositiveButton(getString(R.string.ok), null)//设置按钮
				.setIcon(R.drawable.info)//设置图标
				.show();
				
				// Returning false reports the click as not consumed.
				return false;
			}
		});
	
		
            // Each browser watches one service type and calls back into this fragment.
            findBonjourTool_v4 = new FindBonjourTool(getActivity(), "_ippower._tcp", this);
            findBonjourTool_v6 = new FindBonjourTool(getActivity(), "_ippower6._tcp", this);  
            findBonjourTool_wifi = new FindBonjourTool(getActivity(), "_ippowerw._tcp", this);  

		// The first scan starts as soon as the view exists; a recreated view starts a new scan
		// with emptied lists.
		refresh();
		
		
		return view;
	}

	
	/**
	 * Order matters: the multicast lock is taken before the receive threads start so broadcast and
	 * multicast packets reach the app, and `bridge` exists before the threads can post to it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        activity = (MainActivity)getActivity();//获取Activity的引用

        
        // Also read by refresh to check that Wi-Fi is enabled before scanning.
        manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	lock = manager.createMulticastLock("iPowerWifi");
    	
    	lock.setReferenceCounted(false);
    	lock.acquire();
    	
    	// A Handler built without a Looper binds to the thread calling onCreate, the main thread,
    	// so handleMessage may touch the adapter and show dialogs.
    	bridge = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BONJOUR_MSG:
				    IPDevice IPDev;
				    IPDev = (IPDevice)msg.obj;
                    addToList(IPDev);
					
					break;
				
				case TIFA_MSG:
					byte[] bdata = (byte[]) msg.obj;
					handleRecvData(bdata);
					break;
				case IMAGIA_MSG:
					String sdata = String.valueOf(msg.obj);
					handleRecvData(sdata);
					break;
				}
			}
		};
		
    	// Each thread blocks in receive on its own port until onDestroy closes the socket.
    	recvThread = new RecvThread(RESPONCE_PORT);
		recvThread.start();
		
		recvTifaThread = new RecvThread(RESPONCE_PORT_TIFA);
		recvTifaThread.start();
		
    }
	
    /**
     * Turns each resolved DNS-SD service into an IPDevice from its name, type, host, port and TXT
     * attributes, and posts it through `bridge` so addToList runs on the main thread.
     */
    @Override  
    public void msgBonjourCallback(List<NsdServiceInfo> nsdList)  
    {  
        Log.d("Bonjour--------callback", String.valueOf(nsdList.size()));
        
        for(int i=0;i<nsdList.size();i++){
            IPDevice iPDev = new IPDevice();
            iPDev.bBonjourFound = true;
            NsdServiceInfo resolvedItem=nsdList.get(i);
            iPDev.devName = resolvedItem.getServiceName(); 
            iPDev.netType = 0;
            String sType=resolvedItem.getServiceType();
            // The service type decides the flags: the IPv6 type sets bIPV6 and the Wi-Fi type sets
            // bWifi; any other type leaves both false.
            if(sType.equalsIgnoreCase("._ippower6._tcp"))
                iPDev.bIPV6 = true;
            else
                iPDev.bIPV6 = false;
            if(sType.equalsIgnoreCase("._ippowerw._tcp"))
                iPDev.bWifi = true;
            else
                iPDev.bWifi = false;
            iPDev.devIp = resolvedItem.getHost().toString().substring(1);
            iPDev.httpPort = resolvedItem.getPort();
            String sData;
            // TXT attribute values arrive as byte arrays, so each one is turned into a String
            // before use.
            Map maps = resolvedItem.getAttributes();
            // The MAC loses ':' and '-' separators and spaces become '0', e.g. "00:1A:2B:3C:4D:5E"
            // becomes "001A2B3C4D5E", the same form the broadcast parsers produce so addToList can
            // match entries.
            if(maps.containsKey("mac")==true)
            {
                if(maps.get("mac")!=null)
                {
                    iPDev.devMac = new String((byte[])maps.get("mac")).replace(":","");
                    iPDev.devMac=iPDev.devMac.replace("-","");
                    iPDev.devMac=iPDev.devMac.replace(" ","0");   
                    
                    // The device type, chip and CPU are derived from the MAC by
                    // IPDevice.getDeviceType and copied over.
                    IPDevice IPDev = IPDevice.getDeviceType(iPDev.devMac);
                    iPDev.devType = IPDev.devType;
                    iPDev.chipType = IPDev.chipType;
                    iPDev.cpuType = IPDev.cpuType;
                }
            }


            if(maps.containsKey("")==true)
            {
                if(maps.get("")!=null)
                {
                    sData = new String((byte[])maps.get(""));
                    if(sData.equalsIgnoreCase(""))
                        iPDev.dhcpState = "";
                    else if(sData.equalsIgnoreCase("static"))
                        iPDev.dhcpState = "OFF";
                }
            }
            // LAN mask and gateway are read first; if the Wi-Fi keys below are also present they
            // overwrite these two fields.
            if(maps.containsKey("lanmask")==true)
            {
                if(maps.get("lanmask")!=null)
                {
                    sData = new String((byte[])maps.get("lanmask"));
                    iPDev.devNetMask = sData;
                }
            }
            if(maps.containsKey("langw")==true)
            {
                if(maps.get("langw")!=null)
                {
                    sData = new String((byte[])maps.get("langw"));
                    iPDev.devGateWay = sData;
                }
            }
            if(maps.containsKey("")==true)
            {
                if(maps.get("")!=null)
                {
                    sData = new String((byte[])maps.get(""));
                    if(sData.equalsIgnoreCase(""))
                        iPDev.dhcpState = "";
                    else if(sData.equalsIgnoreCase("static"))
                        iPDev.dhcpState = "OFF";
                }
            }
            if(maps.containsKey("wifimask")==true)
            {
                if(maps.get("wifimask")!=null)
                {
                    sData = new String((byte[])maps.get("wifimask"));
                    iPDev.devNetMask = sData;
                }
            }
            if(maps.containsKey("wifigw")==true)
            {
                if(maps.get("wifigw")!=null)
                {
                    sData = new String((byte[])maps.get("wifigw"));
                    iPDev.devGateWay = sData;
                }
            }
            // The version text is stored as received.
            if(maps.containsKey("version")==true)
            {
                if(maps.get("version")!=null)
                {
                    sData = new String((byte[])maps.get("version"));
                    iPDev.version= sData;
                }
            }
            
            
            // Services with the IPv6 type are parsed but not posted, so they never reach the list.
            if(iPDev.bIPV6==false)
            {
                Message msg = new Message();
                msg.what = BONJOUR_MSG;
                msg.obj = iPDev;
                bridge.sendMessage(msg);
            }
            
            
        }
    } 

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Releases the lock, then closes both receive sockets, which makes their blocked receive throw
     * so each thread logs and ends, and finally stops any browser that is running.
     */
    @Override
    public void onDestroy() {
        lock.release();
        // A thread that has not bound its port yet, or failed to, holds no socket.
        if(recvThread.socket != null)
            recvThread.socket.close();
        if(recvTifaThread.socket != null)
            recvTifaThread.socket.close();
        if(findBonjourTool_v4!=null && findBonjourTool_v4.is_start())
            findBonjourTool_v4.stop();
        if(findBonjourTool_v6!=null && findBonjourTool_v6.is_start())
            findBonjourTool_v6.stop();
        if(findBonjourTool_wifi!=null && findBonjourTool_wifi.is_start())
            findBonjourTool_wifi.stop();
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
    public void onResume() {
        super.onResume();
    }        
	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Walks every network interface and returns the first one owning an IPv6 address that passes
     * the prefix checks and is longer than six characters; returns null when none qualifies or
     * enumeration throws.
     */
    public static NetworkInterface getIpv6NetworkInterface()
    {
		try 
		{
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements())
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enAddress = intf.getInetAddresses(); enAddress.hasMoreElements();)
				{
					InetAddress inetAddress = enAddress.nextElement();
					String ipv6Address = inetAddress.getHostAddress();
					if (inetAddress instanceof Inet6Address
						&& !ipv6Address.startsWith("")
						&& !ipv6Address.startsWith("") && ipv6Address.length()>6)
					{
						{// 是ipv6地址
							Log.d("", "ipv6:" + ipv6Address);
							return intf;
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("IP Address", e.toString());
		}
		return null;
	}
	/**
	 * Binds a UDP socket to one port, copies each datagram and posts it to `bridge`, tagged as
	 * binary or text by its first five bytes.
	 */
	private class RecvThread extends Thread {
		private final int responcePort;
		/**
		 * Volatile because run assigns it on this thread while onDestroy reads it on the main
		 * thread; it stays null until binding succeeds.
		 */
		public volatile DatagramSocket socket;

		public RecvThread(int responcePort) {
			this.responcePort = responcePort;
		}

		@Override
		public void run() {
			try {
				// If the port cannot be bound the thread ends here and socket stays null, which
				// onDestroy checks.
				socket = new DatagramSocket(responcePort);
				socket.setBroadcast(true);
			} catch (IOException e) {
				Log.d(TAG, "Failed to create udp socket");
				return;
			}
			try {
				recvData(socket);
			} catch (IOException e) {
				Log.d(TAG, "Failed to receive data ");
			}
		}

		/**
		 * No timeout is set on the socket in this class, so the loop ends when receive throws
		 * another IOException, such as after onDestroy closes the socket.
		 */
		private void recvData(DatagramSocket socket) throws IOException {
			final int MAXLEN = 1024;
			// The receive buffer is reused for every datagram, so each payload is copied into a
			// fresh array before posting; otherwise the next receive would overwrite bytes the
			// main thread is still reading.
			byte[] recvBuf = new byte[MAXLEN];
			byte[] data;

			while (true) {
				try {
					// A new packet each pass restores the full 1024-byte length; longer datagrams
					// are cut at 1024 bytes.
					DatagramPacket packet = new DatagramPacket(recvBuf, MAXLEN);
					socket.receive(packet);
					// Anything shorter than the five-byte tag cannot be classified and is dropped.
					if (packet.getLength() < CAMFLAGLEN)
						continue;

					data = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
					
					String ipFlag = new String(data, 0, CAMFLAGLEN);

					// "IPEdi" marks a binary device reply; "PCEdi" matches the "PCEdit" queries
					// this app broadcasts to port 4000, which the receiver on that same port also
					// picks up, so they are skipped.
					if (ipFlag.equals("IPEdi")) {

						Message msg = new Message();
						msg.what = TIFA_MSG;
						msg.obj = data;
						bridge.sendMessage(msg);
					} else if (ipFlag.equals("PCEdi")) {
		                
							continue;
					} else {
						// ISO-8859-1 maps each byte to exactly one char, so the text reply keeps
						// its bytes unchanged.
						String recvData = new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
						
						Message msg = new Message();
						msg.what = IMAGIA_MSG;
						msg.obj = recvData;
						bridge.sendMessage(msg);
					}
				} catch (SocketTimeoutException e) {
					Log.d(TAG, "Receive timed out");
					break;
				}
			}
		}
	}
	/*
	 * Handle Receive data
	 */
	public void handleRecvData(byte[] data) {
		// A record holds at least the name and the HTTP port (bytes 32 to 53).
		if(data.length < 54)
			return;
		// Binary reply layout read below: bytes 10–13 IP, 14–19 MAC, 20–23 netmask, 27–30 gateway,
		// 32–49 name, 50–53 port as text, 55–59 version, 61–63 DHCP.
		IPDevice iPDev;
		iPDev = new IPDevice();
		
		// Masking with 0xff turns a signed byte into 0–255, so a byte of -64 prints as 192.
		iPDev.devIp = String.format(Locale.US,"%d.%d.%d.%d", data[10] & 0xff, data[11] & 0xff, 
				data[12] & 0xff, data[13] & 0xff);
		
		// %X prints a negative Byte as its unsigned value and %2X pads single digits with a space;
		// removing dashes and turning spaces into zeros gives e.g. 0x0A,0x1B,... -> " A-1B-..." ->
		// "0A1B...".
		iPDev.devMac = String.format(Locale.US,"%2X-%2X-%2X-%2X-%2X-%2X", data[14],data[15],data[16],data[17],data[18],data[19]);
		iPDev.devMac=iPDev.devMac.replace("-","");
		iPDev.devMac=iPDev.devMac.replace(" ","0");
		
		IPDevice IPDev = IPDevice.getDeviceType(iPDev.devMac);
		iPDev.devType = IPDev.devType;
		
		iPDev.chipType = IPDev.chipType;
		iPDev.cpuType = IPDev.cpuType;
		
		iPDev.devNetMask = String.format(Locale.US,"%d.%d.%d.%d", data[20] & 0xff, data[21] & 0xff, 
				data[22] & 0xff, data[23] & 0xff);
		
		iPDev.devGateWay = String.format(Locale.US,"%d.%d.%d.%d", data[27] & 0xff, data[28] & 0xff, 
				data[29] & 0xff, data[30] & 0xff);
		
		// The 18-byte name is trimmed, which drops NULs at both ends, and then cut at any
		// remaining NUL, so "Lamp\0xyz" becomes "Lamp".
		iPDev.devName = new String(data, 32, NAMELEN);
		iPDev.devName = iPDev.devName.trim();
		
		int zero = iPDev.devName.indexOf(0);
		if (zero != -1) {
			iPDev.devName = iPDev.devName.substring(0, zero);
		}

		// The port is four ASCII characters; if they do not parse the port defaults to 80.
		String sPort = new String(data, 50, 4);
		sPort = sPort.trim();
		try {
		    iPDev.httpPort = Integer.parseInt(sPort);
		}
		catch(NumberFormatException e) {
		    iPDev.httpPort = 80;
		}
		iPDev.devIp += ":" + String.valueOf(iPDev.httpPort);
		
		// A version is read only when the reply reaches at least 60 bytes, enough to hold bytes
		// 55–59.
		if(data.length>=60)
		{
		    String version = new String(data, 55, 5);
		
		    if(version.startsWith("")||version.startsWith(""))
		        iPDev.version = version;
		    else
		        iPDev.version = "";
		    
		}
		else
		    iPDev.version = "";
		// The DHCP field needs at least 64 bytes to cover bytes 61–63 and is kept as the raw three
		// characters.
		if(data.length>=64)
        {
            String dhcpString = new String(data, 61, 3);
            iPDev.dhcpState=dhcpString;
            
        }
        else
            iPDev.dhcpState="";
		
		
		
		addToList(iPDev);
	}

	/**
	 * Splitting with limit -1 keeps trailing empty fields, so field counts stay fixed even when
	 * the last values are blank.
	 */
	public void handleRecvData(String message) {
		String[] info;
		Log.d(TAG, "Receive:" + message);
        info = message.split(",", -1);
        // IPv6 replies are only added when their status field is "0"; addInfo then still requires
        // 7 or 9 fields.
        if(info[0].equals("IPREPLY_IPV6")||info[0].equals("IPREPLYW_IPV6"))
        {
            if(info.length > 1 && info[1].equals("0"))
                addInfo(info);  
        }    
	    else
	    {
            if(info.length == 9 || info.length == 7) 
            {
                if(info[0].equals("IPREPLY") || info[0].equals("IPREPLYW")||info[0].equals("IMAGIAREPLY")) {
                    if(info[1].equals("0"))
                        addInfo(info);
                }
            }
            else if(info.length != 10&&info.length != 8) {
                Log.e(TAG, "Error reply message!");
            } else {
                if((info[0].equals("IPREPLY") || info[0].equals("IPREPLYW")||info[0].equals("IMAGIAREPLY")) 
                        && !info[1].equals("0"))
                {
                    checkInfo(info);
                }
            }
	    }
	}
	
	/**
	 * Builds a device from a command answer (1 operation code, 2 MAC, 3 IP with port, 4 mask, 5
	 * gateway, 6 name, 7 result text, 8 DHCP when there are 10 fields) and shows a dialog
	 * describing the outcome.
	 */
	void checkInfo(String [] info) {
		if(info.length != 8 && info.length != 10)
			return;
		
		int operation;
		IPDevice iPDev;
		String operationString;
		
		iPDev = new IPDevice();
		
		iPDev.netType = 0;
		
		try {
			operationString = info[1];
			operationString = operationString.trim();
			// A non-numeric operation code becomes 0 and falls to the generic network-settings
			// wording.
			operation = Integer.parseInt(operationString);
		} catch (NumberFormatException e) {
			operation = 0;
		}
		
		iPDev.devMac = info[2].replace("-","");
		iPDev.devMac=iPDev.devMac.replace(" ","0");
		IPDevice IPDev = IPDevice.getDeviceType(iPDev.devMac);
		iPDev.devType = IPDev.devType;
		iPDev.chipType = IPDev.chipType;
		iPDev.cpuType = IPDev.cpuType;
		iPDev.devIp = info[3];
		iPDev.devNetMask = info[4];
		iPDev.devGateWay = info[5];
		iPDev.devName = info[6];
		iPDev.devReply = info[7];
		if(info.length==10)
		    iPDev.dhcpState = info[8];
		else
		    iPDev.dhcpState = "";
		
		// An "IMAGIAREPLY" answer leaves bWifi at its default.
		if(info[0].equals("IPREPLY")) 
		    iPDev.bWifi = false;
	    else if(info[0].equals("IPREPLYW")) 
	        iPDev.bWifi = true;

		int colon = info[3].indexOf(':');
	    
        String sPort = info[3].substring(colon+1, info[3].length());
        try {
            iPDev.httpPort = Integer.parseInt(sPort.trim());
        }
        catch(NumberFormatException e) {
            iPDev.httpPort = 80;
        }
		
		String operationMsg = iPDev.devName;
		// Codes match those the edit dialog sends: 1 addressing, 3 name, 4 HTTP port; 2 (DHCP), 6
		// (all fields) and unknown codes use the generic wording.
		switch (operation) {
		case 1:
			operationMsg = operationMsg + " IP/Netmask/Gateway ";
			break;
		case 3:
			operationMsg = operationMsg + " " + getString(R.string.dev_name) + " ";
			break;
		case 4:
            operationMsg = operationMsg + " " + getString(R.string.port) + " ";
            break;
		case 5:
            operationMsg = operationMsg + "";
            break;
		default:
			operationMsg = operationMsg + " " + getString(R.string.network_settings) + " ";
			break;
		}
		// Only a case-insensitive "success" counts; a successful change triggers a rescan so the
		// list shows the new settings.
		if (iPDev.devReply.equalsIgnoreCase("success")) 
		{
			operationMsg += getString(R.string.updated_successfully);
			
			
			new AlertDialog.Builder(activity)
			.setTitle(getString(R.string.menu_edit))//设置标题
			.setIcon(R.drawable.info)//设置图标
			.setMessage(operationMsg)
			.setPositiveButton(getString(R.string.ok), null)//设置按钮
			.show();
			
			refresh();
		}
        else 
        {
            operationMsg += " Failed";
            
            new AlertDialog.Builder(activity)
            .setTitle(getString(R.string.menu_edit))//设置标题
            .setIcon(R.drawable.error)//设置图标
            .setMessage(operationMsg)
            .setPositiveButton(getString(R.string.ok), null)//设置按钮
            .show();
            
        }
	}
	
	/**
	 * Sends one command string off the main thread, since Android forbids network access on the UI
	 * thread; a failure is reported through showToast, which hops to the UI thread.
	 */
	private class UpdateThread extends Thread {
		String updateCmd;
		public UpdateThread(String sUpdateCmd) {
			updateCmd = sUpdateCmd;
		}

		@Override
		public void run() {
			try {
				sendUpdateRequest(updateCmd);
			} catch (IOException e) {
				Log.d(TAG, "send update request failed");
				showToast("Send update request failed.Please check whether your wifi has been opened");
			}
		}
	}
	
	/**
	 * Sends one "IPQUERY,0" datagram to IPV6_BROADCAST_ADDR on SEARCH_PORT_IPV6, through the
	 * interface chosen by getIpv6NetworkInterface; errors inside are printed rather than thrown.
	 */
	private void sendSearchIPV6() throws IOException 
    {
		MulticastSocket ms=null;
		try {
			String datastrIPQUERY="IPQUERY,0";
			byte[] IPQUERY = datastrIPQUERY.getBytes();
			ms = new MulticastSocket();
			InetSocketAddress multicastAddr = new InetSocketAddress(InetAddress.getByName(""), SEARCH_PORT_IPV6);
			ms.setNetworkInterface(getIpv6NetworkInterface());
			DatagramPacket dp = new DatagramPacket(IPQUERY, IPQUERY.length, InetAddress.getByName(IPV6_BROADCAST_ADDR), SEARCH_PORT_IPV6);
			ms.send(dp);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			ms.close();
		}
	
	}
	
	/**
	 * Sends four queries from one socket: two text queries to SEARCH_PORT, then two binary
	 * "PCEdit" frames to port 4000; answers arrive on the receive threads, not on this socket.
	 */
	private void sendSearchRequest() throws IOException {
		// Zero-filled 128-byte frame shared by both binary queries; the second reuses it, so bytes
		// 25 and 32 set for the first are still 2 and fall inside its 63 bytes.
		byte[] szIPQUERYSend = new byte[128];
		
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			String datastrIPQUERY;
			byte[] IPQUERY;
			DatagramPacket packet;
			for(int i=0;i<4;i++)
			{
				switch(i)
				{
				case 0:
					datastrIPQUERY="IPQUERY,0";
					IPQUERY = datastrIPQUERY.getBytes();
					packet = new DatagramPacket(IPQUERY, IPQUERY.length, getBroadcastAddress(), SEARCH_PORT);
					break;
				case 1:
					datastrIPQUERY="IMAGIAQUERY,0";
					IPQUERY = datastrIPQUERY.getBytes();
					packet = new DatagramPacket(IPQUERY, IPQUERY.length, getBroadcastAddress(), SEARCH_PORT);
					break;
				case 2:
					datastrIPQUERY="PCEdit";
					IPQUERY = datastrIPQUERY.getBytes();

					// The six ASCII bytes of "PCEdit" fill bytes 0–5, leaving byte 6 as the first
					// field after the tag.
					System.arraycopy(IPQUERY, 0, szIPQUERYSend, 0, IPQUERY.length);
					szIPQUERYSend[6] =2;
					szIPQUERYSend[25] = 2;
					szIPQUERYSend[32] = 2;
				
					// Only the first 124 of the 128 bytes are sent.
					packet = new DatagramPacket(szIPQUERYSend, 124, getBroadcastAddress(), SEARCH_PORT_TIFA);
					break;
				case 3:
					datastrIPQUERY="PCEdit";
					IPQUERY = datastrIPQUERY.getBytes();

					System.arraycopy(IPQUERY, 0, szIPQUERYSend, 0, IPQUERY.length);
					szIPQUERYSend[6] =2;
					packet = new DatagramPacket(szIPQUERYSend, 63, getBroadcastAddress(), SEARCH_PORT_TIFA);
					break;
					// Never reached, since i runs only from 0 to 3.
					default:packet=null;break;
				}
				socket.send(packet);
			}
		} finally {
			socket.close();
		}
	}


	InetAddress getBroadcastAddress() throws IOException {
		return InetAddress.getByName(activity.getSharedPreferences("my_setting", Context.MODE_PRIVATE).getString("lan_broadcast", "255.255.255.255"));
	}

	private WifiManager manager;

	/**
	 * Does nothing but warn when Wi-Fi is not enabled, leaving the list as it was; otherwise
	 * empties the list first so replies to the new queries land in a clean list.
	 */
	public void refresh() {
		
		if (manager.getWifiState() != WifiManager.WIFI_STATE_ENABLED ) 
		{	
			
			new AlertDialog.Builder(activity)
			.setTitle(getString(R.string.warning))//设置标题
			.setIcon(R.drawable.info)//设置图标
			.setMessage(getString(R.string.wifi_not_enable))
			.setPositiveButton(getString(R.string.ok), null)//设置按钮
			.show();
			return;
		}
		child.clear();
		group.clear();
		adapter.notifyDataSetChanged();
		
		// Sending runs on its own thread because network access is not allowed on the main thread.
		sendThread = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				try {
					sendSearchRequest();
					
				} catch (IOException e) {
					Log.d(TAG, "send search request failed");
					showToast("Please check whether your wifi has been opened");
				}
			}
		});
		sendThread.start();
	    // A browser that is already running is refreshed rather than started again.
	    if(findBonjourTool_v4.is_start())
	       findBonjourTool_v4.refresh();
	    else
           findBonjourTool_v4.start();
        if(findBonjourTool_v6.is_start())
           findBonjourTool_v6.refresh();
        else
           findBonjourTool_v6.start();
        if(findBonjourTool_wifi.is_start())
            findBonjourTool_wifi.refresh();
        else
            findBonjourTool_wifi.start();
	}
	
	/**
	 * Posts the toast to the UI thread, so the send and update threads can call this directly.
	 */
	public void showToast(final String toast)
	{
	    activity.runOnUiThread(new Runnable() 
	    {
	        public void run() 
	        {
	        	Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
	        }
	    });
	}
	
	/**
	 * Builds a device from a search reply of 7 or 9 fields (2 MAC, 3 IP, 4 mask, 5 gateway, 6
	 * name, then DHCP and version when there are 9) and merges it into the list.
	 */
	public void addInfo(String[] info){
		if(info.length != 7 && info.length != 9)
			return;
		IPDevice iPDev = new IPDevice();
		iPDev.netType = 0;
		iPDev.devMac = info[2].replace("-","");
		iPDev.devMac=iPDev.devMac.replace(" ","0");
		
		IPDevice tmp = IPDevice.getDeviceType(iPDev.devMac);
		
		iPDev.devType = tmp.devType;
		iPDev.chipType = tmp.chipType;
		iPDev.cpuType = tmp.cpuType;
		iPDev.devIp = info[3];
		iPDev.devNetMask = info[4];
		iPDev.devGateWay = info[5];
		
		iPDev.devName = info[6];				
		if(info.length==9)
		{
		    iPDev.dhcpState = info[7];
		    // A DHCP code of "0" is stored as "OFF", the same value the edit dialog compares
		    // against for a static address.
		    if(iPDev.dhcpState.equalsIgnoreCase("1"))
		        iPDev.dhcpState = "";
		    else if(iPDev.dhcpState.equalsIgnoreCase("0"))
		        iPDev.dhcpState = "OFF";
            iPDev.version=info[8];
		}
		else
		{
		    iPDev.dhcpState = "";
		    iPDev.version="";
		}
	        
		
        // The _IPV6 variants set bIPV6; the "W" variants set bWifi; "IMAGIAREPLY" leaves both
        // flags at their defaults.
        if(info[0].equals("IPREPLY")||info[0].equals("IPREPLY_IPV6")) {
            iPDev.bWifi = false;
            if(info[0].equals("IPREPLY_IPV6")) 
                iPDev.bIPV6 = true;
            else
                iPDev.bIPV6 = false;
        }
        else if(info[0].equals("IPREPLYW")||info[0].equals("IPREPLYW_IPV6")) {
            iPDev.bWifi = true;
            if(info[0].equals("IPREPLYW_IPV6")) 
                iPDev.bIPV6 = true;
            else
                iPDev.bIPV6 = false;
        }
        int colon = info[3].lastIndexOf(':');
        
        String sPort = info[3].substring(colon+1, info[3].length());
        try {
            iPDev.httpPort = Integer.parseInt(sPort.trim());
        }
        catch(NumberFormatException e) {
            iPDev.httpPort = 80;
        }
        
		addToList(iPDev);
	}
	
	/**
	 * Finds the group for the device's type, creating a new group at the end if needed, and either
	 * appends the device or updates an existing entry found through IPDevice.equals.
	 */
	public void addToList(IPDevice iPDev){
		int ipIndex;
		ipIndex = group.indexOf(iPDev.devType);
		if (ipIndex != -1) 
		{
		   int nDevIndex = child.get(ipIndex).indexOf(iPDev);
		   if(nDevIndex != -1)
		   {
		       // A duplicate from a broadcast reply replaces the stored entry, while a duplicate
		       // found by DNS-SD leaves it, so broadcast data wins over DNS-SD data.
		       if(!iPDev.bBonjourFound)
		           child.get(ipIndex).set(nDevIndex, iPDev);
		   }
		   else
		    child.get(ipIndex).add(iPDev);
		} 
		else 
		{
			group.add(iPDev.devType);
			List<IPDevice> iPDevList = new ArrayList<IPDevice>();
			iPDevList.add(iPDev);
			child.add(iPDevList);
		}

		adapter.notifyDataSetChanged();
		// Non-IPv6 devices are also passed to the saved-device store so its entries pick up the
		// new details.
		if(!iPDev.bIPV6)
		    activity.ipower.getMyDev().updateData(iPDev);
		

	}

	/**
	 * Only child rows get a menu: a title with the device name, Access, Edit (enabled by chip type
	 * and only for non-IPv6 entries), Add, and Reset/Reboot for some chips.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int packedPositionType = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		switch (packedPositionType) {
		case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
			break;
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			if(child.get(groupPos).get(childPos).bWifi)
			{
			    if(child.get(groupPos).get(childPos).bIPV6)
			        menu.setHeaderTitle(""+child.get(groupPos).get(childPos).devName);
			    else
			        menu.setHeaderTitle(""+child.get(groupPos).get(childPos).devName);
			}
			else
			{
                if(child.get(groupPos).get(childPos).bIPV6)
                    menu.setHeaderTitle(""+child.get(groupPos).get(childPos).devName);
                else
                    menu.setHeaderTitle(child.get(groupPos).get(childPos).devName);
			}
				
			menu.setHeaderIcon(R.drawable.edit);
			menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_ACCESS, 0, getString(R.string.menu_access));
			
			if(child.get(groupPos).get(childPos).chipType.equals("IMAGIA") ||
					child.get(groupPos).get(childPos).chipType.equals("IMAGIA_VIDEO") ||
					child.get(groupPos).get(childPos).chipType.equals("RALINK") ||
					child.get(groupPos).get(childPos).chipType.equals("") ||
					child.get(groupPos).get(childPos).chipType.equals("MICO"))
			{
			    if(child.get(groupPos).get(childPos).bIPV6)
			        menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_EDIT, 0, getString(R.string.menu_edit)).setEnabled(false);
			    else
			        menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_EDIT, 0, getString(R.string.menu_edit));
			}
			else
			{
				menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_EDIT, 0, getString(R.string.menu_edit)).setEnabled(false);
			}
			
			menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_ADD, 0, getString(R.string.menu_add_my_dev));
			
			// Reset and reboot are offered only for these three chip types; MICO gets Edit but not
			// these.
			if(child.get(groupPos).get(childPos).chipType.equals("RALINK") || 
					child.get(groupPos).get(childPos).chipType.equals("IMAGIA") ||
					child.get(groupPos).get(childPos).chipType.equals("IMAGIA_VIDEO"))
			{
			    menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_RESET_DEFAULT, 0, getString(R.string.menu_reset_default));
			    menu.add(LAN_FRAGMENT_GROUP_ID , ID_MENU_CHILD_REBOOT, 0, getString(R.string.menu_reboot));
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from other groups are not this fragment's and go straight to the superclass.
		if(LAN_FRAGMENT_GROUP_ID != item.getGroupId())
			return super.onContextItemSelected(item);
		
		ExpandableListView.ExpandableListContextMenuInfo info;
		info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		int itemId = item.getItemId();
		switch (itemId) {
		case ID_MENU_CHILD_ACCESS:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// devIp may already carry ":port", so the URL reaches the device's HTTP port directly.
			intent.setData(Uri.parse("http://" + child.get(groupPos).get(childPos).devIp));
			startActivity(intent);
			break;
		case ID_MENU_CHILD_ADD:
			// Saves the device under its group name and, if the saved-devices fragment exists,
			// refreshes its list.
			activity.ipower.getMyDev().addData(group.get(groupPos), child.get(groupPos).get(childPos));
			if(activity.mSectionsPagerAdapter.myDevFragment!=null)
			    activity.mSectionsPagerAdapter.myDevFragment.m_adapter.notifyDataSetChanged();
			break;
		case ID_MENU_CHILD_EDIT:
			showUpdateNetworkDlg(groupPos, childPos);
			break;
		case ID_MENU_CHILD_RESET_DEFAULT:
			showAuthDlg(groupPos, childPos,0);
			break;
		case ID_MENU_CHILD_REBOOT:
            showAuthDlg(groupPos, childPos,1);
            break;
			
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Shows a username/password dialog for the device at the given position; tp 0 means reset to
	 * defaults and 1 means reboot, and AuthClickListener builds and sends the command.
	 */
	void showAuthDlg(final int groupPos, final int childPos,int tp) {
		LayoutInflater factory = activity.getLayoutInflater();
		final View authLayout = factory.inflate( R.layout.auth, null );
		EditText editText = (EditText)authLayout.findViewById(R.id.editText1);
		editText.setText("admin");
		
		IPDevice iPDev = child.get(groupPos).get(childPos);
		
		AuthClickListener clickListener = new AuthClickListener(authLayout, iPDev, tp);
		String infoString=iPDev.devName;
		if(tp==0)
		{
		    infoString = iPDev.devName+":"+getString(R.string.menu_reset_default);
		}
		else if(1==tp)
		{
		    infoString = iPDev.devName+":"+getString(R.string.menu_reboot);
		}
		new AlertDialog.Builder(activity)
		.setTitle(infoString)
		.setIcon(R.drawable.edit)
		.setView(authLayout)
		.setPositiveButton(getString(R.string.ok), clickListener)
		.setNegativeButton(getString(R.string.cancel), clickListener)
		.show();
	}
	
	/**
	 * Shows the edit dialog prefilled from the device; the IP field gets devIp without its port,
	 * and UpdateNetworkClickListener compares the edited values against the same IPDevice to
	 * decide which commands to send.
	 */
	void showUpdateNetworkDlg(final int groupPos, final int childPos) {
		LayoutInflater factory = activity.getLayoutInflater();
		final View settingLayout = factory.inflate( R.layout.update_network, null );
		final EditText devNameEditText = (EditText)settingLayout.findViewById(R.id.editText1);
		final EditText ipEditText = (EditText)settingLayout.findViewById(R.id.editText2);
		final EditText netmaskEditText = (EditText)settingLayout.findViewById(R.id.editText3);
		final EditText gatewayEditText = (EditText)settingLayout.findViewById(R.id.editText4);
		final EditText httpPortEditText = (EditText)settingLayout.findViewById(R.id.editText5);
		final ToggleButton toggleButton = (ToggleButton)settingLayout.findViewById(R.id.toggleButton1);
		final EditText userNameEditText = (EditText)settingLayout.findViewById(R.id.editText6);
		
		
		
		
		IPDevice iPDev = child.get(groupPos).get(childPos);
		
		devNameEditText.setText(iPDev.devName);
		ipEditText.setText(iPDev.devIp.split(":",-1)[0]);
		netmaskEditText.setText(iPDev.devNetMask);
		gatewayEditText.setText(iPDev.devGateWay);
		httpPortEditText.setText(String.valueOf(iPDev.httpPort));
		userNameEditText.setText("admin");
		
        // The DHCP switch is locked for IMAGIA_VIDEO, whose DHCP command the listener never sends.
        if(iPDev.chipType.equals("IMAGIA_VIDEO"))
        {
            toggleButton.setEnabled(false);
        }
		// When the stored DHCP state matches the value a checked toggle produces, the toggle
		// starts on and the address fields are locked, since DHCP supplies them.
		if(iPDev.dhcpState.equalsIgnoreCase(""))
		{
		    toggleButton.setChecked(true);
		    ipEditText.setEnabled(false);
		    netmaskEditText.setEnabled(false);
		    gatewayEditText.setEnabled(false);
		}
		else
		{
		    toggleButton.setChecked(false);
            ipEditText.setEnabled(true);
            netmaskEditText.setEnabled(true);
            gatewayEditText.setEnabled(true);
		}
		// Rejects edits that leave a non-address text or an octet above 255
		InputFilter[] filters = new InputFilter[]{
	                new InputFilter() {
	                    @Override
	                    public CharSequence filter(CharSequence source, int start,
	                                               int end, Spanned spanned, int dStart, int dEnd) {
	                        if (end > start) {
	                            String destTxt = spanned.toString();
	                            String resultingTxt = destTxt.substring(0, dStart)
	                                    + source.subSequence(start, end)
	                                    + destTxt.substring(dEnd);
	                            if (!resultingTxt
	                                    .matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
	                                return ""; 
	                            } else {
	                                // split drops trailing empty strings, so a partial address
	                                // like "192.168." yields only "192" and "168" to check.
	                                String[] splits = resultingTxt.split("\\.");
	                                for (int i=0; i<splits.length; i++) {
	                                    splits[i]=splits[i].trim();
	                                    int intV;
	                                    try {
	                                    	
	                                        intV = Integer.valueOf(splits[i]);
	                                    } catch (NumberFormatException e) {
	                                        return "";
	                                    }
	                                    if (intV>255) {
	                                        return "";
	                                    }
	                                }
	                            }
	                        }
	                        return null;
	                    }
	                }
			};
	
        // One stateless filter instance is shared by all three address fields.
        ipEditText.setFilters(filters);
        netmaskEditText.setFilters(filters);
        gatewayEditText.setFilters(filters);
		
        // Keeps the address fields locked whenever DHCP is switched on.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                	
                	ipEditText.setEnabled(false);
                	netmaskEditText.setEnabled(false);
                	gatewayEditText.setEnabled(false);       
                    
                } else {
                	
                	ipEditText.setEnabled(true);
                	netmaskEditText.setEnabled(true);
                	gatewayEditText.setEnabled(true);
                }
            }
        });    
		
		
		DialogInterface.OnClickListener clickListener = new UpdateNetworkClickListener(settingLayout, iPDev);
		new AlertDialog.Builder(activity)
		.setTitle(getString(R.string.menu_edit))
		.setIcon(R.drawable.edit)
		.setView(settingLayout)
		.setPositiveButton(getString(R.string.ok), clickListener)
		.setNegativeButton(getString(R.string.cancel), clickListener)
		.show();

	}

	/**
	 * Validates the edit dialog and sends one or more update commands with the encoded password;
	 * the dialog stays open after a validation message so the user can correct the input.
	 */
	private class UpdateNetworkClickListener implements DialogInterface.OnClickListener {
		View layout;
		IPDevice iPDev;
		public UpdateNetworkClickListener(View settingLayout, IPDevice iPDev) {
			layout = settingLayout;
			this.iPDev = iPDev;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			  
			  try {
					 // Marking the dialog as not showing makes the automatic dismiss after this
					 // handler a no-op; each early return below leaves it so and keeps the dialog
					 // open.
					 Field field = dialog.getClass().getSuperclass()
									   .getDeclaredField("mShowing");
							  //设置mShowing值，欺骗android系统
								  field.setAccessible(true);
								  field.set(dialog, false); // true表示可以关闭对话框
							  
							} catch (Exception e) {
								e.printStackTrace();
							}
							 
			if (which == DialogInterface.BUTTON_POSITIVE) 
			{
				EditText devNameEditText = (EditText)layout.findViewById(R.id.editText1);
				EditText ipEditText = (EditText)layout.findViewById(R.id.editText2);
				EditText netmaskEditText = (EditText)layout.findViewById(R.id.editText3);
				EditText gatewayEditText = (EditText)layout.findViewById(R.id.editText4);
				
				EditText httpPortEditText = (EditText)layout.findViewById(R.id.editText5);
				ToggleButton dhcpToggleButton = (ToggleButton)layout.findViewById(R.id.toggleButton1);
				EditText userNameEditText = (EditText)layout.findViewById(R.id.editText6);
				EditText pwdEditText = (EditText)layout.findViewById(R.id.editText7);
				
				
				String devName = devNameEditText.getText().toString();
				String ip = ipEditText.getText().toString();
				String netmask = netmaskEditText.getText().toString();
				String gateway = gatewayEditText.getText().toString();
				String httpPortText = httpPortEditText.getText().toString();
				String userName = userNameEditText.getText().toString();
				String pwd = pwdEditText.getText().toString();
				
				String dhcpUpateString;
				if(dhcpToggleButton.isChecked()==true)
				    dhcpUpateString = "";
				else
				    dhcpUpateString = "OFF";
				
				// Every field except the password must be filled.
				if(devName.isEmpty() || ip.isEmpty() || netmask.isEmpty() || gateway.isEmpty() ||
						httpPortText.isEmpty() || userName.isEmpty() )
				{
					new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.warning))//设置标题
					.setMessage(getString(R.string.can_not_be_empty))
					.setPositiveButton(getString(R.string.ok), null)//设置按钮
					.setIcon(R.drawable.error)//设置图标
					.show();
					return;
				}
                String httpPortString = httpPortText;
                httpPortString=httpPortString.trim();
                // The HTTP port must be within 80 to 65535; text that is not a number becomes 0
                // and is rejected like 79.
                int nhttpPort=0;
                try{
                    nhttpPort = Integer.valueOf(httpPortString);
                } catch(NumberFormatException e) {
                    nhttpPort = 0;
                }
                if(nhttpPort<80||nhttpPort>65535)
                {
                    new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.warning))//设置标题
                    .setMessage("http port:"+getString(R.string.input_error))
                    .setPositiveButton(getString(R.string.ok), null)//设置按钮
                    .setIcon(R.drawable.error)//设置图标
                    .show();
                    return;
                }
				
				
				// info[0] is the current IP without its port, compared against the edited IP.
				String[] info = iPDev.devIp.split(":",-1);
				
				// If nothing differs from the stored device, only a notice is shown and no command
				// is sent.
				if(devName.equals(iPDev.devName) && ip.equals(info[0]) && 
						netmask.equals(iPDev.devNetMask) && gateway.equals(iPDev.devGateWay)&&
						httpPortString.equals(String.valueOf(iPDev.httpPort))&&
						
						dhcpUpateString.equalsIgnoreCase(iPDev.dhcpState))
				{
					
					new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.menu_edit))//设置标题
					.setMessage(getString(R.string.item_no_change))
					.setPositiveButton(getString(R.string.ok), null)//设置按钮
					.setIcon(R.drawable.info)//设置图标
					.show();
					return;	
				}
				
				// Inserting a dash at offsets 2, 5, 8, 11 and 14 turns "001A2B3C4D5E" into
				// "00-1A-2B-3C-4D-5E", the MAC form used in commands.
				StringBuilder sb = new StringBuilder(iPDev.devMac);
				
				for(int i=0;i<5;i++)
					sb.insert(2 + i * 3,"-");

				String macUpdateString = sb.toString();
				
				String updateCmd,encryptedPwd;
				// The password encoding variant is chosen from the device's reported version.
				if(iPDev.version.equals(""))
		           encryptedPwd = Encrypt(pwd, 0);
                else
                   encryptedPwd = Encrypt(pwd, 1);
				
				
				{
					String datastrIPQUERY ;
					// RALINK and MICO receive exactly one command: when only one item changed its
					// own code is used (3 name, 4 port, 2 DHCP, 1 addressing), otherwise code 6
					// carries every field.
					if(iPDev.chipType.equals("RALINK")||iPDev.chipType.equals("MICO"))
					{
					    if(iPDev.bWifi)
						   datastrIPQUERY = "IPQUERYW";
					    else
					       datastrIPQUERY = "IPQUERY";
					    
					    if(!devName.equals(iPDev.devName) && ip.equals(info[0]) &&
					            netmask.equals(iPDev.devNetMask) && gateway.equals(iPDev.devGateWay) &&
					            httpPortString.equals(String.valueOf(iPDev.httpPort)) &&
					            dhcpUpateString.equalsIgnoreCase(iPDev.dhcpState))
					        updateCmd = String.format("%s,3,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,devName,userName,encryptedPwd);
					    else if(devName.equals(iPDev.devName) && ip.equals(info[0]) &&
					            netmask.equals(iPDev.devNetMask) && gateway.equals(iPDev.devGateWay) &&
					            !httpPortString.equals(String.valueOf(iPDev.httpPort)) &&
					            dhcpUpateString.equalsIgnoreCase(iPDev.dhcpState))
					        updateCmd = String.format("%s,4,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,httpPortString,userName,encryptedPwd);
					    else if(devName.equals(iPDev.devName) && ip.equals(info[0]) &&
					            netmask.equals(iPDev.devNetMask) && gateway.equals(iPDev.devGateWay) &&
					            httpPortString.equals(String.valueOf(iPDev.httpPort)) &&
					            !dhcpUpateString.equalsIgnoreCase(iPDev.dhcpState))
					        updateCmd = String.format("%s,2,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,dhcpUpateString,userName,encryptedPwd);
					    else if(devName.equals(iPDev.devName) &&
					            (!ip.equals(info[0]) || !netmask.equals(iPDev.devNetMask) || !gateway.equals(iPDev.devGateWay)) &&
					            httpPortString.equals(String.valueOf(iPDev.httpPort)) &&
					            dhcpUpateString.equalsIgnoreCase(iPDev.dhcpState))
					        updateCmd = String.format("%s,1,%s,%s,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,ip,netmask,gateway,userName,encryptedPwd);
					    else
					        updateCmd = String.format("%s,6,%s,%s,%s,%s,%s,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,devName,ip,netmask,gateway,
					                httpPortString,dhcpUpateString,userName,encryptedPwd);
					    new UpdateThread(updateCmd).start();
					}
					else if(iPDev.chipType.equals("IMAGIA")||iPDev.chipType.equals("IMAGIA_VIDEO")||iPDev.chipType.equals(""))
					{
					    
						// The other chips get a separate command for each changed item, each sent
						// on its own thread, so their order on the network is not fixed.
						if(iPDev.chipType.equals(""))
						{
						    if(iPDev.bWifi)
						        datastrIPQUERY = "IPQUERYW";
			                else
			                    datastrIPQUERY = "IPQUERY";
						}
						else
						    datastrIPQUERY = "IMAGIAQUERY";
						if(!devName.equals(iPDev.devName))  //device name changed
						{	
							
							updateCmd = String.format("%s,3,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,devName,userName,encryptedPwd);
							new UpdateThread(updateCmd).start();
						}
						if(!httpPortString.equals(String.valueOf(iPDev.httpPort)))
						{	
							
							updateCmd = String.format("%s,4,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,httpPortString,userName,encryptedPwd);
							new UpdateThread(updateCmd).start();
						}
						if(!iPDev.chipType.equals("IMAGIA_VIDEO"))
						{
    						if(!dhcpUpateString.equalsIgnoreCase(iPDev.dhcpState))
    						{
    						    // For IMAGIA the DHCP value is sent as a digit instead, 0 when the
    						    // toggle is off, matching the digits addInfo reads back.
    						    if(iPDev.chipType.equals("IMAGIA"))
    						        if(dhcpUpateString.equalsIgnoreCase(""))
    						            dhcpUpateString="1";
    						        else
    						            dhcpUpateString="0";
    							updateCmd = String.format("%s,2,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,dhcpUpateString,userName,encryptedPwd);
    							new UpdateThread(updateCmd).start();
    						}
						}
						if(!ip.equals(info[0]) || !netmask.equals(iPDev.devNetMask) || !gateway.equals(iPDev.devGateWay))
						{
							
							updateCmd = String.format("%s,1,%s,%s,%s,%s,%s,%s", datastrIPQUERY,macUpdateString,ip,netmask,gateway,userName,encryptedPwd);
							new UpdateThread(updateCmd).start();
						}				
							
					}
					
				} 
			}
			// Setting the flag back lets the automatic dismiss close the dialog after a successful
			// send or a Cancel.
			try {
				 Field field = dialog.getClass().getSuperclass()
								   .getDeclaredField("mShowing");
						  //设置mShowing值，欺骗android系统
							  field.setAccessible(true);
							  field.set(dialog, true); // true表示可以关闭对话框
						  
						} catch (Exception e) {
							e.printStackTrace();
						}
		}
	}
	
	/**
	 * Builds a reset (code 7) or reboot (code 8) command for the device from the entered username
	 * and encoded password; a Cancel press sends nothing.
	 */
	private class AuthClickListener implements DialogInterface.OnClickListener {
		View layout;
		int type;
		IPDevice iPDev;
		public AuthClickListener(View authLayout, IPDevice iPDev, int type) {
			layout = authLayout;
			this.type = type;
			this.iPDev = iPDev;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				EditText editText1 = (EditText)layout.findViewById(R.id.editText1);
				EditText editText2 = (EditText)layout.findViewById(R.id.editText2);

				String userName = editText1.getText().toString();
				String password = editText2.getText().toString();
				
				
				StringBuilder sb = new StringBuilder(iPDev.devMac);
				for(int i=0;i<5;i++)
					sb.insert(2 + i * 3,"-");

				String macUpdateString = sb.toString();
				String encryptedPwd,updateCmd,datastrIPQUERY;
				updateCmd = "";
		           
				if(iPDev.version.equals(""))
				    encryptedPwd = Encrypt(password, 0);
				else
				    encryptedPwd = Encrypt(password, 1);
				
				    // RALINK and MICO use the IPQUERY or IPQUERYW prefix depending on bWifi; every
				    // other chip uses IMAGIAQUERY.
				    if(iPDev.chipType.equals("RALINK")||iPDev.chipType.equals("MICO"))
		            {
		               if(iPDev.bWifi)
		                  datastrIPQUERY = "IPQUERYW";
		               else
		                  datastrIPQUERY = "IPQUERY";
		            }
				    else
				        datastrIPQUERY = "IMAGIAQUERY";
					if(type == 0)//Reset default
					{
						updateCmd = String.format("%s,7,%s,%s,%s", datastrIPQUERY,macUpdateString,userName,encryptedPwd);
					}
					else if(1==type)
					{
                        updateCmd = String.format("%s,8,%s,%s,%s", datastrIPQUERY,macUpdateString,userName,encryptedPwd);
					}			                  
					new UpdateThread(updateCmd).start();
			}
	          
		}
	}
	/**
	 * Broadcasts one command to SEARCH_PORT; the device's answer comes back on the receive thread
	 * and reaches checkInfo.
	 */
	private void sendUpdateRequest(String updateCmdString) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
		
			// ISO-8859-1 turns each char back into one byte, so the XOR-encoded password built by
			// Encrypt arrives byte for byte.
			byte[] update = updateCmdString.getBytes("ISO-8859-1");
		
			DatagramPacket packet = new DatagramPacket(update, update.length, getBroadcastAddress(), SEARCH_PORT);
			socket.send(packet);
		} finally {
			socket.close();
		}
	}

    /**
     * Joins an IPv6 multicast group on the chosen interfaces and then reads datagrams like
     * RecvThread, additionally showing each text reply as a toast.
     */
    private class Ipv6RecvThread extends Thread {
        private final int responcePort;
        public MulticastSocket socket;

        public Ipv6RecvThread(int responcePort) {
            this.responcePort = responcePort;
        }

        @Override
        public void run() {
            try {
                socket = new MulticastSocket(responcePort);
                InetSocketAddress multicastAddr;

    
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				// The break leaves only the address loop, so the socket joins the group once per
				// interface that has a qualifying address.
				while (en.hasMoreElements())
				{
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enAddress =intf.getInetAddresses(); enAddress.hasMoreElements();)
					{
						InetAddress inetAddress = enAddress.nextElement();
						String ipv6Address = inetAddress.getHostAddress();
						
						if (inetAddress instanceof Inet6Address
								&& !ipv6Address.startsWith("")
								&& !ipv6Address.startsWith("") && ipv6Address.length()>6)
						{
							{// 是ipv6地址
								Log.d("", "ipv6:" + ipv6Address);
								
								multicastAddr = new InetSocketAddress(InetAddress.getByName(""), responcePort);
				                socket.joinGroup(multicastAddr, intf);
				                break;
								
							}
						}
					}
				}
				
				recvData(socket);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void recvData(MulticastSocket socket) throws IOException {
            final int MAXLEN = 1024;
            byte[] recvBuf = new byte[MAXLEN];
            byte[] data;

            try{
            DatagramPacket packet = new DatagramPacket(recvBuf, MAXLEN);
            while (true) {
                
                socket.receive(packet);
                if (packet.getLength() < CAMFLAGLEN)
                    continue;

                data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
                
                String ipFlag = new String(data, 0, CAMFLAGLEN);

                if (ipFlag.equals("")) {

                    Message msg = new Message();
                    msg.what = TIFA_MSG;
                    msg.obj = data;
                    bridge.sendMessage(msg);
                } else if (ipFlag.equals("")) {
                    
                        continue;
                } else {
                    String recvData = new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
                    Message msg = new Message();
                    msg.what = IMAGIA_MSG;
                    msg.obj = recvData;
                    bridge.sendMessage(msg);
                    showToast(recvData);
                }
            }
            }catch (SocketTimeoutException e) {
                Log.d(TAG, "Receive timed out");
                
            }
        }
    }

    // XORs each byte of the password with an 8-byte seed
    private String Encrypt(String sPassw, int type) {
        char cCrypt;
        int nLen,i;
        String strOut1=null;
        // One copy is read and the other overwritten, so reading never sees an already encoded
        // byte.
        byte[] sPass0=sPassw.getBytes();
        byte[] sPass1=sPassw.getBytes();
        nLen = sPassw.length();
        // Type 0 selects the first seed table and any other value the second; with a 10-character
        // password, character 9 uses seed entry 1.
        if (type == 0) 
             {
                 for (i = 0; i < nLen; i++)
                 {
                     cCrypt = (char)sPass1[i];
                     sPass0[i] = (byte)( cCrypt ^ g_szSeed_old[i % 8]);

                 }
            }
        else
        {
            for (i = 0; i < nLen; i++)
            {
                cCrypt = (char)sPass1[i];
                sPass0[i] = (byte)(cCrypt ^ g_szSeed_new[i % 8]);
            }
           }
        try {
            // ISO-8859-1 keeps each XOR result as a single char, which sendUpdateRequest encodes
            // back to the same bytes.
            strOut1 = new String(sPass0,"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
           
            e.printStackTrace();
        }
        
        return strOut1;

    }
}
