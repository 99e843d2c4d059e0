/*
 * Process-wide state: on creation it builds the device data object and a one-entry server list
 * whose host comes from the "ip_server" preference, falling back to a fixed host, on port 7878.
 * getMyDev hands that object out, and onTerminate closes it.
 */
package com.brisalio.ipower;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class IPowerApplication extends Application 
{
	List<IPServer> m_ipserverList;
	private static final String IPSERVER_NAME2 = "Server2";
	private static final int IPSERVER_PORT = 7878;
	private static final String IPSERVER2 = "ipserver.example";
	private MyDevData myDev;
	public void onCreate()
	{
		super.onCreate();
		myDev = new MyDevData(this);
		m_ipserverList = new ArrayList<IPServer>();
		String serverIP = getSharedPreferences("my_setting", MODE_PRIVATE).getString("ip_server",IPSERVER2);
		IPServer ipserver2 = new IPServer(IPSERVER_NAME2, serverIP, IPSERVER_PORT);
		m_ipserverList.add(ipserver2);
		
	}
	
	public void onTerminate()
	{
		super.onTerminate();
		myDev.close();
	}
	public MyDevData getMyDev(){
		return myDev;
	}
}
