/*
 * Holds one power device's settings and addresses on top of IPDevice, with eight outlet aliases
 * and cycle times of 3 set on construction. Equality and hash depend only on devMac, so two
 * records for the same MAC match in collections. getAccessDeviceIP picks which stored address to
 * connect to from netAccessType.
 */
package com.brisalio.ipower;

import java.util.HashMap;
import java.util.Objects;

public class IPDeviceExt extends IPDevice {
	String username;
	String password;
	String wan_ip;
	String eth_ip;
	String wifi_ip;
	String dev_alias = "IP_Power";
	int[] power_cycle_time;
	long update_wan_ip_time;
	int ctrlType;

	String[] port_alias = new String[8];
	String wifi_gateway, wifi_netmask, eth_gateway, eth_netmask;
	String wifi_dhcp, eth_dhcp;
	int netAccessType;	//0,1:eth 2:wifi 3:wan
	public IPDeviceExt() {
		port_alias[0]="power1";
		port_alias[1]="power2";
		port_alias[2]="power3";
		port_alias[3]="power4";
		port_alias[4]="power5";
		port_alias[5]="power6";
		port_alias[6]="power7";
		port_alias[7]="power8";
		power_cycle_time = new int[8];
		for(int i=0 ; i<8 ; i++){
			power_cycle_time[i]=3;
		}
		netAccessType = 0;
		ctrlType = 0;
	}
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof IPDeviceExt) {
			IPDeviceExt ipDev_obj = (IPDeviceExt) obj;
			return Objects.equals(ipDev_obj.devMac, this.devMac);
		}
		return false;
	}
	@Override
	public int hashCode() {
		// A null MAC hashes as 1, giving 31, which keeps it consistent with equals treating two
		// null MACs as equal.
		int mac_hash = (devMac != null) ? devMac.hashCode() : 1;

		return  mac_hash * 31;
	}

	public String[] getAccessDeviceIP() {
		String[] rtnStr = new String[2];
		rtnStr[0] = null;
		rtnStr[1] = "";

		HashMap<String, String> ipTable = new HashMap<String, String>();
		if(this.eth_ip != null) {
			ipTable.put("eth", this.eth_ip);
		}
		if(this.wifi_ip != null) {
			ipTable.put("wifi", this.wifi_ip);
		}
		if(this.wan_ip != null) {
			ipTable.put("wan", this.wan_ip);
		}

		// With exactly one address known, it is returned whatever netAccessType says; with only
		// wan_ip set and netAccessType 2, the result is still wan_ip.
		if(ipTable.size() == 1) {
			for (HashMap.Entry<String, String> entry : ipTable.entrySet()) {
				rtnStr[0] = entry.getValue();
				return rtnStr;
			}
			return rtnStr;
		}

		// When the chosen interface has no address, rtnStr[0] stays null and rtnStr[1] names it,
		// such as "wifi"; for a netAccessType outside 0 to 3 the result stays null and "".
		if(netAccessType==0||netAccessType==1) {
			String findip = ipTable.get("eth");
			if(findip != null) {
				rtnStr[0] = findip;
				return rtnStr;
			} else {
				rtnStr[1] = "eth";
			}
		}

		if(netAccessType==2) {
			String findip = ipTable.get("wifi");
			if(findip != null) {
				rtnStr[0] = findip;
				return rtnStr;
			} else {
				rtnStr[1] = "wifi";
			}
		}

		if(netAccessType==3) {
			String findip = ipTable.get("wan");
			if(findip != null) {
				rtnStr[0] = findip;
				return rtnStr;
			} else {
				rtnStr[1] = "wan";
			}
		}
		return rtnStr;
	}

}
