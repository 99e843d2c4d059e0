/*
 * Describes one networked power or I/O device and turns its identity into device-specific
 * behaviour. getDeviceType maps a MAC prefix to the devType, chipType, cpuType and osType strings.
 * The capability methods and the port, DI and DO counts test those strings. getHttpCmdString
 * builds request URLs per chip family, and the check and cnt methods parse device replies into
 * port arrays, names, readings, Schedule lists and Di, Do or SPDi objects. The status parsers
 * rewrite firstPort, which getCtrlString and getGroupCtrlString then read. A status reply should
 * therefore be parsed before control strings are built for a device.
 */
package com.brisalio.ipower;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPDevice {

	/**
	 * Command selectors for getHttpCmdString, compared with ==, so each value must stay distinct.
	 * Each chip family handles only a subset of them, and any selector its branch does not handle
	 * leaves the returned URL null, so callers must check for null before sending a request.
	 */
	final static int HTTP_CMD_GET_POWER		= 0;
	final static int HTTP_CMD_SET_POWER		= 1;
	final static int HTTP_CMD_GET_POWER_NAME= 2;
	final static int HTTP_CMD_GET_TEMPRETURE= 3;
	final static int HTTP_CMD_GET_CURRENT	= 4;
	final static int HTTP_CMD_SET_POWER_CYCLE = 5; 
	final static int HTTP_CMD_SET_ALL_POWER	= 6;
	final static int HTTP_CMD_GET_SCHEDULE	= 7;
	final static int HTTP_CMD_DEL_SCHEDULE	= 8;
	final static int HTTP_CMD_SET_SCHEDULE1	= 9;	//scheduleconfig1?
	final static int HTTP_CMD_SET_SCHEDULE2	= 10;	//scheduleconfig2?
	final static int HTTP_CMD_SET_SCHEDULE3	= 11;	//scheduleconfig3?
	final static int HTTP_CMD_SET_SCHEDULE	= 12; 	//setschedule?
	final static int HTTP_CMD_GET_DI		= 13;		//getdi
	final static int HTTP_CMD_GET_SPDI		= 14;
	final static int HTTP_CMD_GET_DO		= 15;
	final static int HTTP_CMD_SET_DI_ACT1	= 16;	//sdiaction1?
	final static int HTTP_CMD_SET_DI_ACT2	= 17;	//sdiaction2?
	final static int HTTP_CMD_SET_DI_ACT3	= 18;	//sdiaction3?
	final static int HTTP_CMD_SET_DI_ACT4	= 19;	//sdiaction4?
	final static int HTTP_CMD_SET_DI_REPEAT	= 20;	//setrepeat?
	final static int HTTP_CMD_SET_DI_MODE	= 21;	//setdimode?
	final static int HTTP_CMD_SET_DI_FILTER	= 22;	//setfilter?
	final static int HTTP_CMD_SET_DI_COUNT	= 23;	//setdicount?
	final static int HTTP_CMD_SET_DI_METER1	= 24;	//setdimeter1?
	final static int HTTP_CMD_SET_DI_METER2	= 25;	//setdimeter2?
	final static int HTTP_CMD_SET_DO_PULSE_WIDTH = 26;	//setperiod?
	final static int HTTP_CMD_SET_DO 		= 27;	//setdo
	final static int HTTP_CMD_SET_SPDI		= 28;	//setdi
	final static int HTTP_CMD_GET_TIME		= 29;	//gettime
	final static int HTTP_CMD_GET_POWER_USB	= 30;	//getpower_usb
	final static int HTTP_CMD_SET_POWER_USB	= 31;	//setpower_usb
	
	/**
	 * Action codes. DO_ON and DO_OFF below share the same numbering space, so a new code must
	 * avoid every value already taken by either group.
	 */
	final static int RELAY_OFF = 0;
	final static int RELAY_ON = 1;
	final static int RELAY_CYCLE = 2;
	final static int WAKE_ON_LAN = 3;
	final static int SHUTDOWN_ON_LAN = 4;
	final static int REBOOT	= 7;
	
	final static int DO_ON = 5;
	final static int DO_OFF = 6;
	
	int netType=0;
	String chipType = "";
	/**
	 * This default matches none of the devType lists in the capability methods, so an object whose
	 * type was never set reports one port and no capabilities.
	 */
	String devType = "IPDevice";
	String cpuType = "";
	String osType = "SDK";
	String devName = "IPPower";
	/**
	 * A fresh object starts with a non-null MAC, so equals and hashCode have a key to work on
	 * until a caller replaces it.
	 */
	String devMac = "009290888888";
	String devIp = "";
	String devNetMask = "";
	String devGateWay = "";
	String dhcpState = "";
	int httpPort = 80;
	String version = "";
	boolean bWifi = false;
	/**
	 * 0 when the last parsed status reply numbered outlets from p60, 1 when it started at p61.
	 * checkPowerStatus and cntCheckPowerStatus overwrite it, and the control-string builders read
	 * it, so its value follows the most recent reply parsed on this object.
	 */
	int firstPort = 1;//when chiptype == tifa;
	boolean bIPV6 = false;
	boolean bBonjourFound = false;
	String devReply;
	String remark1, remark2, remark3, remark4, remark5;
	
	/**
	 * Identity is the MAC plus the wifi and IPv6 flags, so one unit seen over both wired and wifi,
	 * or over both IPv4 and IPv6, gives separate entries in any collection that relies on equals.
	 */
	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;

		  if (object instanceof IPDevice)
		  {
			  IPDevice d = (IPDevice)object;
			  
			  if(d.devMac.equals(devMac) && d.bWifi == bWifi && d.bIPV6 == bIPV6){
				  sameSame = true;
			  }
		  }

		  return sameSame;
	}
	
	@Override
	public int hashCode() {
	    // Starts from the MAC's hash (1 when the MAC is null), then multiplies by 31 and adds 0
	    // for wifi or 1 for wired. bIPV6 is left out, so two objects that differ only in that flag
	    // share a hash but are still unequal. This stays consistent with equals, because equal
	    // objects always agree on both hashed parts.
	    int hash = (devMac != null ? devMac.hashCode() : 1);
	    hash = hash * 31 + (bWifi ? 0 : 1);
	    
	    return hash;
	}
	
	/**
	 * Returns a new IPDevice with only the type fields filled in. Address, port and version stay
	 * at their defaults for the caller to set. The mac argument is read as a 12-character hex
	 * string without separators.
	 */
	public static IPDevice getDeviceType(String mac) {

		IPDevice devObj = new IPDevice();

		// Any MAC that is not exactly 12 characters gets the generic fallback type, the same one
		// the final else gives an unknown prefix.
		if(mac.length() != 12) {
			devObj.devType = "IP DEVICE";
			devObj.chipType = "RALINK";
			devObj.cpuType = "RT5350";
			return devObj;
		}

		// The 8-character prefix is tested before the 6-character table because it also begins
		// with a 6-character prefix that has its own branch below. For example, "0092591000AB"
		// takes this branch; if this test came later, it would fall into the "009259" branch
		// instead.
		if( mac.substring(0, 8).equals("00925910") ) {
			devObj.devType = "IP POWER 9258PRO";
			devObj.chipType = "TIFA";
			devObj.cpuType = "TF331";
		} else {
			// The 6-character prefix selects the type. Comparisons are case-sensitive except for
			// the two prefixes with hex letters tested with equalsIgnoreCase. The other prefix
			// with letters is compared exactly, so a lower-case MAC for it reaches the fallback.
			String p = mac.substring(0, 6);
	
			if(p.equals("009212")) {
				devObj.devType = "IP SENSOR 9212";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009258")) {

				devObj.devType = "IP POWER 9258";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009250")) {

				devObj.devType = "IP POWER 9258XX";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009255")) {

				devObj.devType = "IP POWER 9255";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009256")) {
				devObj.devType = "IP POWER 9255PRO";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009216")) {

				devObj.devType = "IP SENSOR 9216";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009224")) {
	
				devObj.devType = "IP POWER 9223K";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equals("009259")) {
	
				devObj.devType = "IP POWER 9258DS";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equalsIgnoreCase("0092D0")) {
	
				devObj.devType = "Power Meter";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			else if(p.equalsIgnoreCase("0092D1")) {
	
				devObj.devType = "IP PB PRO";
				devObj.chipType = "TIFA";
				devObj.cpuType = "TF331";
			}
			
			else if(p.equals("009260")) {
	
				devObj.devType = "IP POWER 9258W";
				// This family and the video family below leave cpuType empty and osType at its
				// default. bSupportMqtt, canGetPowerName and the bitmask form in
				// getGroupCtrlString all test cpuType, so they treat these types as not
				// qualifying.
				devObj.chipType = "IMAGIA";
			}
			else if(p.equals("009261")) {
	
				devObj.devType = "IP POWER 9258HP";
				devObj.chipType = "IMAGIA";
			}
			else if(p.equals("009360")) {

				devObj.devType = "IP VIDEO 9360Q";
				devObj.chipType="IMAGIA_VIDEO";
			}
			else if(p.equals("009310")) {

				devObj.devType = "IP VIDEO 9310";
				devObj.chipType="IMAGIA_VIDEO";
			}
			else if(p.equals("009361")){
				devObj.devType = "IP VIDEO 9360QW";
				devObj.chipType="IMAGIA_VIDEO";
			}
			else if(p.equals("009290")) {
	
				devObj.devType = "IP POWER 9258W2";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("009295")) {
	
				devObj.devType = "IP POWER 9255W";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("A4134E")) {
				
				devObj.devType = "IP POWER 9820";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("009821")) {
				
				devObj.devType = "IP POWER 9820";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("009219") || p.equals("009219")) {
	
				devObj.devType = "IP SENSOR 9219";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("009858")) {
	
				devObj.devType = "IP POWER 9858";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("009820")) {
				devObj.devType = "IP POWER 9820LITE";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
			else if(p.equals("007658")) {
				devObj.devType = "IP POWER MT9858";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007650")) {
				devObj.devType = "IP POWER MT9850";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007621")) {
				
				devObj.devType = "IP POWER 9820NW";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007620")) {
				
				devObj.devType = "IP POWER 9820MT";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007622")) {
				devObj.devType = "IP POWER 9820LiteNW";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007623")) {
				devObj.devType = "IP POWER M9823GP";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007624")) {
				devObj.devType = "IP POWER M9823LT";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007625")) {
				devObj.devType = "IP POWER M9825";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007628")) {
				devObj.devType = "IP POWER M9828";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007612")) {
				devObj.devType = "IP POWER M9812";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007690")) {
				
				devObj.devType = "IP POWER 9890";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007660")){
				
				devObj.devType = "IP POWER 9860MT";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
			}
			else if(p.equals("007655")) {
				
				devObj.devType = "IP POWER 9855";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
				// osType is changed only in this branch, the next one and the two-prefix branches
				// near the end; every other type keeps the default set on the field.
				devObj.osType = "OPENWRT";
			}
			else if(p.equals("007656")) {
				
				devObj.devType = "IP POWER 9855PRO";
				devObj.chipType = "RALINK";
				devObj.cpuType = "MT7688";
				devObj.osType = "OPENWRT";
			}
			else if(p.equals("009071")) {
				
				devObj.devType = "IP KAMERA 9070";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009070")) {
				
				devObj.devType = "IP KAMERA 9070CS";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009072")) {
				
				devObj.devType = "IP KAMERA 9070IR";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009074")){
				
				devObj.devType = "IP KAMERA 9070IR-W";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009076")){
				
				devObj.devType = "IP KAMERA 9076";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009077")){
				
				devObj.devType = "IP KAMERA 9077";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009075")){
				
				devObj.devType = "IP KAMERA 9070CSWO";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009079")){
				
				devObj.devType = "IP KAMERA 9070NIR";
				devObj.chipType = "DM355";
				devObj.cpuType = "DM355";
			}
			else if(p.equals("009999")){
				
				devObj.devType = "CLOUD POWER";
				devObj.chipType = "MICO";
			}
			else if(p.equals("023258") || p.equals("003258")) {
				
				devObj.devType = "IP POWER 9658";
				devObj.chipType = "ESP";
				devObj.cpuType = "ESP32";
				devObj.osType = "FREE_RTOS";
			} else if(p.equals("023255") || p.equals("003255")){
				devObj.devType = "IP POWER 9655";
				devObj.chipType = "ESP";
				devObj.cpuType = "ESP32";
				devObj.osType = "FREE_RTOS";
			}
			else {
				// Unknown prefixes get the same generic type as a MAC of the wrong length. That
				// type is in none of the capability lists, so it reports one port and no optional
				// features.
				devObj.devType = "IP DEVICE";
				devObj.chipType = "RALINK";
				devObj.cpuType = "RT5350";
			}
		}
		return devObj;
	}
	
	public int getDevicePortNum() {
		int portCount = 0;
		
		// Comparisons ignore case, so mixed-case spellings in these lists still match the
		// upper-case names that getDeviceType assigns. The result, at most 8, sets how many state
		// entries getGroupCtrlString reads and how wide Di objects are built. For example, a
		// 4-outlet type makes getGroupCtrlString read state[0] to state[3].
		if(devType.equalsIgnoreCase("IP POWER 9258W2") || 
				devType.equalsIgnoreCase("IP POWER 9858") || 
				devType.equalsIgnoreCase("IP POWER 9258") ||
				devType.equalsIgnoreCase("IP POWER 9258XX") ||
				devType.equalsIgnoreCase("IP POWER 9223K") ||
				devType.equalsIgnoreCase("IP PB PRO") ||
				devType.equalsIgnoreCase("IP POWER 9258W") ||
				devType.equalsIgnoreCase("IP POWER MT9858") || 
				devType.equalsIgnoreCase("IP POWER MT9850") || 
				devType.equalsIgnoreCase("IP POWER M9823GP") || 
				devType.equalsIgnoreCase("IP POWER M9823LT") || 
				devType.equalsIgnoreCase("IP POWER M9825") || 
				devType.equalsIgnoreCase("IP POWER 9658") || 
				devType.equalsIgnoreCase("IP POWER 9258HP")
		)
			portCount = 4;
		else if (devType.equalsIgnoreCase("IP POWER 9255") ||
				devType.equalsIgnoreCase("IP POWER 9255PRO") ||
				devType.equalsIgnoreCase("IP POWER 9255W") ||
				devType.equalsIgnoreCase("IP POWER 9855") ||
				devType.equalsIgnoreCase("IP POWER 9855E") ||
				devType.equalsIgnoreCase("IP POWER 9855PRO") ||
				devType.equalsIgnoreCase("CLOUD POWER")){
			portCount = 1;
		}
		else if( devType.equalsIgnoreCase("IP POWER 9258DS") ||
					devType.equalsIgnoreCase("IP POWER 9258PRO") ||
					devType.equalsIgnoreCase("IP POWER 9820") ||
					devType.equalsIgnoreCase("IP POWER 9820MT") ||
					devType.equalsIgnoreCase("IP SENSOR 9219") ||
					devType.equalsIgnoreCase("IP POWER 9820Lite") || 
					devType.equalsIgnoreCase("IP POWER 9890") ||
					devType.equalsIgnoreCase("IP POWER 9820NW") ||
					devType.equalsIgnoreCase("IP POWER 9860MT") ||
					devType.equalsIgnoreCase("IP POWER 9820LiteNW")){
			portCount = 8;
		}
		else if (devType.equalsIgnoreCase("IP POWER M9828") ||
				devType.equalsIgnoreCase("IP POWER M9812")){
			portCount = 2;
		}
		
		else 
			portCount = 1;
		return portCount;
	}
	
	/**
	 * Keyed on cpuType alone, so a type whose getDeviceType branch set no cpuType never qualifies.
	 * For such devices mqttCheckWhatCmd returns -1 for every message.
	 */
	public boolean bSupportMqtt() {
		boolean bSupport = false;
		if(cpuType.equalsIgnoreCase("MT7688") || cpuType.equalsIgnoreCase("ESP32")) {
			bSupport = true;
		};
		return bSupport;
	}
	
	/**
	 * Extracts a float version from the version string, then decides by chip family and devType.
	 * The first family tested below always qualifies whatever the version. Two other type groups
	 * qualify only at or above a minimum version.
	 */
	public boolean canUseCnt() {
		boolean result = false;
		String verStr = version;
		float ver = 0;
		
		// Lower-cases the string, then keeps the text after "_v" if present, otherwise after the
		// first "v". For example, "fw_V4.07" becomes "4.07" and parses to 4.07. A string with no
		// "v" becomes empty and fails to parse.
		if(null != verStr && (!verStr.isEmpty()) ) {
			verStr = verStr.toLowerCase(Locale.US);
			int vsubfix = verStr.indexOf("_v");
			int vidx = -1;
			if(vsubfix == -1) {
				vidx = verStr.indexOf("v");			
				if(vidx == -1)
					verStr = "";
				else
					verStr = verStr.substring(vidx+1);
			}
			else {
				vsubfix += 2;
				verStr = verStr.substring(vsubfix);
			}
			
			try {
				// A trailing suffix such as "4.07b" or an empty string throws here, and the
				// exception is swallowed, so ver stays 0 and every version-gated branch below is
				// false.
				ver = Float.parseFloat(verStr);
			} catch (NumberFormatException e) {
				
			}
		}
		
		if(chipType.equalsIgnoreCase("RALINK") || 
				chipType.equalsIgnoreCase("ESP")) {
			
			result = true;
		}
		else if(devType.equalsIgnoreCase("IP POWER 9258") && Float.floatToIntBits(ver) >= Float.floatToIntBits(4.04F)) {
			result = true;
		}
		else if(devType.equalsIgnoreCase("IP POWER 9255") || 
				devType.equalsIgnoreCase("IP POWER 9255PRO")) {
			
			if(Float.floatToIntBits(ver) >= Float.floatToIntBits(4.07F))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Each capability check is a fixed, case-insensitive list of devType names. A newly added type
	 * must be listed in every capability method and in getDevicePortNum that applies to it, or it
	 * is treated as lacking that feature.
	 */
	public boolean canBeControlPower() {
		boolean result = false;
		if( devType.equalsIgnoreCase("IP POWER 9258W2") || 
			devType.equalsIgnoreCase("IP POWER 9255W") || 
			devType.equalsIgnoreCase("IP POWER 9820") || 
			devType.equalsIgnoreCase("IP POWER 9820MT") || 
			devType.equalsIgnoreCase("IP POWER 9219") || 
			devType.equalsIgnoreCase("IP POWER 9820LITE") || 
			devType.equalsIgnoreCase("IP POWER 9858") || 
			devType.equalsIgnoreCase("IP POWER MT9858") || 
			devType.equalsIgnoreCase("IP POWER MT9850") || 
			devType.equalsIgnoreCase("IP POWER 9820LiteNW") ||
			devType.equalsIgnoreCase("IP POWER M9823GP") ||
			devType.equalsIgnoreCase("IP POWER M9823LT") ||
			devType.equalsIgnoreCase("IP POWER M9825") || 
			devType.equalsIgnoreCase("IP POWER M9828") ||
			devType.equalsIgnoreCase("IP POWER M9812") ||
			devType.equalsIgnoreCase("IP POWER 9890") ||
			devType.equalsIgnoreCase("IP POWER 9820NW") ||
			devType.equalsIgnoreCase("IP POWER 9860MT") ||
			devType.equalsIgnoreCase("IP POWER 9855") ||
			devType.equalsIgnoreCase("IP POWER 9855PRO") ||
			devType.equalsIgnoreCase("IP POWER 9655") ||
			devType.equalsIgnoreCase("IP POWER 9658") ||
			devType.equalsIgnoreCase("IP POWER 9258") || 
			devType.equalsIgnoreCase("IP POWER 9258DS") || 
			devType.equalsIgnoreCase("IP POWER 9258PRO") || 
			devType.equalsIgnoreCase("IP POWER 9258XX") || 
			devType.equalsIgnoreCase("IP POWER 9255") || 
			devType.equalsIgnoreCase("IP POWER 9255PRO") || 
			devType.equalsIgnoreCase("IP POWER 9223K") || 
			devType.equalsIgnoreCase("IP POWER 9258W") || 
			devType.equalsIgnoreCase("IP POWER 9258HP") || 
			devType.equalsIgnoreCase("CLOUD POWER")){
			
			result = true;
		}
		return result;
	}
	
	/**
	 * checkPowerTempreture and cntCheckPowerTempreture call this first and return an empty string
	 * for any type not listed here, whatever the reply contains.
	 */
	public boolean canGetTempreture() {
		boolean result = false;
		if(devType.equalsIgnoreCase("IP POWER 9258W2") || 
				devType.equalsIgnoreCase("IP POWER 9255W") || 
				devType.equalsIgnoreCase("IP POWER 9820") ||
				devType.equalsIgnoreCase("IP POWER 9820MT") ||
				devType.equalsIgnoreCase("IP POWER 9258XX") || 
				devType.equalsIgnoreCase("IP POWER 9255PRO") || 
				devType.equalsIgnoreCase("IP POWER 9820NW") || 
				devType.equalsIgnoreCase("IP POWER M9823GP") ||
				devType.equalsIgnoreCase("IP POWER M9828") ||
				devType.equalsIgnoreCase("IP POWER M9812") ||
				devType.equalsIgnoreCase("IP POWER 9860MT") ||
				devType.equalsIgnoreCase("IP POWER 9855PRO") ||
				devType.equalsIgnoreCase("IP POWER 9655") ||
				devType.equalsIgnoreCase("IP POWER 9658") ||
				devType.equalsIgnoreCase("CLOUD POWER")) {
			
			result = true;
		}
		return result;
	}
	
	/**
	 * checkPowerCurrent and cntCheckPowerCurrent call this first and return an array of eight
	 * nulls for any type not listed.
	 */
	public boolean canGetCurrent() {
		boolean result = false;
		if(devType.equalsIgnoreCase("IP POWER 9258W2") || 
				devType.equalsIgnoreCase("IP POWER 9255W") || 
				devType.equalsIgnoreCase("IP POWER 9820") ||
				devType.equalsIgnoreCase("IP POWER 9820MT") ||
				devType.equalsIgnoreCase("IP POWER 9258XX") || 
				devType.equalsIgnoreCase("IP POWER 9255PRO") ||
				devType.equalsIgnoreCase("IP POWER 9219") || 
				devType.equalsIgnoreCase("IP POWER 9820NW") ||
				devType.equalsIgnoreCase("IP POWER M9828") ||
				devType.equalsIgnoreCase("IP POWER 9860MT") ||
				devType.equalsIgnoreCase("IP POWER 9855PRO") ||
				devType.equalsIgnoreCase("IP POWER 9655") ||
				devType.equalsIgnoreCase("IP POWER 9658") ||
				devType.equalsIgnoreCase("CLOUD POWER")) {
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Uses the same cpuType test as bSupportMqtt and as checkPowerName's parsing branch. A type
	 * passing here therefore always gets parsed names from checkPowerName.
	 */
	public boolean canGetPowerName() {
		boolean result = false;
	
		if(cpuType.equalsIgnoreCase("MT7688") || cpuType.equalsIgnoreCase("ESP32"))
			result = true;
				
		return result;
	}
	/**
	 * Builds the full request URL for one command from chipType and, in one case, devType.
	 * targetIp is inserted exactly as given, and args is appended without encoding, so the caller
	 * must pass a ready query fragment, for example one from getCtrlString. Returns null when the
	 * family does not support the command.
	 */
	public String getHttpCmdString(int cmdType, String targetIp, String args)
	{
		String url = null;
		
		// The first family supports every selector. Some commands go to the set.cmd endpoint with
		// a cmd parameter, and others go to goform paths taking args as their own query string. DO
		// and special-DI commands join args with '+' rather than '&'.
		if(chipType.equalsIgnoreCase("RALINK") || chipType.equalsIgnoreCase("ESP")) {
			if(cmdType == HTTP_CMD_GET_POWER)
				url = String.format("http://%s/set.cmd?cmd=getpower", targetIp);
			else if(cmdType == HTTP_CMD_GET_POWER_NAME){
				// Within this family only the power-name command differs by chipType: one member
				// uses set.cmd, the other a goform path.
				if(chipType.equalsIgnoreCase("ESP"))
					url = String.format("http://%s/set.cmd?cmd=getpowername", targetIp);
				else
					url = String.format("http://%s/goform/getpowername", targetIp);
				
			}
			else if(cmdType == HTTP_CMD_SET_POWER)
				url = String.format("http://%s/set.cmd?cmd=setpower&%s", targetIp, args);
			else if(cmdType == HTTP_CMD_GET_TEMPRETURE)
				url = String.format("http://%s/set.cmd?cmd=gettemp", targetIp);
			else if(cmdType == HTTP_CMD_GET_CURRENT)
				url = String.format("http://%s/set.cmd?cmd=getcurrent", targetIp);
			else if(cmdType == HTTP_CMD_SET_POWER_CYCLE)
				url = String.format("http://%s/set.cmd?cmd=setpowercycle&%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_ALL_POWER)
				url = String.format("http://%s/goform/setallpower?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_GET_SCHEDULE)
				url = String.format("http://%s/goform/getschedule11", targetIp);
			else if(cmdType == HTTP_CMD_DEL_SCHEDULE)
				url = String.format("http://%s/goform/delscheduleconfig?delschconfig=%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_SCHEDULE1)
				url = String.format("http://%s/goform/scheduleconfig1?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_SCHEDULE2)
				url = String.format("http://%s/goform/scheduleconfig2?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_SCHEDULE3)
				url = String.format("http://%s/goform/scheduleconfig3?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_SCHEDULE)
				url = String.format("http://%s/goform/setschedule?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_GET_DI)
				url = String.format("http://%s/goform/getdi", targetIp);
			else if(cmdType == HTTP_CMD_GET_SPDI)
				url = String.format("http://%s/goform/getdi", targetIp);
			else if(cmdType == HTTP_CMD_GET_DO)
				url = String.format("http://%s/goform/getdo", targetIp);
			else if(cmdType == HTTP_CMD_SET_DI_ACT1)
				url = String.format("http://%s/goform/sdiaction1?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_ACT2)
				url = String.format("http://%s/goform/sdiaction2?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_ACT3)
				url = String.format("http://%s/goform/sdiaction3?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_ACT4)
				url = String.format("http://%s/goform/sdiaction4?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_REPEAT)
				url = String.format("http://%s/goform/setrepeat?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_MODE)
				url = String.format("http://%s/goform/setdimode?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_FILTER)
				url = String.format("http://%s/goform/setfilter?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_COUNT)
				url = String.format("http://%s/goform/setdicount?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_METER1)
				url = String.format("http://%s/goform/setdimeter1?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DI_METER2)
				url = String.format("http://%s/goform/setdimeter2?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DO_PULSE_WIDTH)
				url = String.format("http://%s/goform/setperiod?%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_DO)
				url = String.format("http://%s/set.cmd?cmd=setdo+%s", targetIp, args);
			else if(cmdType == HTTP_CMD_SET_SPDI)
				url = String.format("http://%s/set.cmd?cmd=setdi+%s", targetIp, args);
			else if(cmdType == HTTP_CMD_GET_TIME)
				url = String.format("http://%s/set.cmd?cmd=gettime", targetIp);
			else if(cmdType == HTTP_CMD_GET_POWER_USB)
				url = String.format("http://%s/set.cmd?cmd=getpower_usb", targetIp);
			else if(cmdType == HTTP_CMD_SET_POWER_USB)
				url = String.format("http://%s/set.cmd?cmd=setpower_usb&%s", targetIp, args);
		}
		else if(chipType.equalsIgnoreCase("TIFA")) {
			// This family handles only power, temperature and current. Its power commands use
			// mixed-case paths and join args with '+'.
			if(cmdType == HTTP_CMD_GET_POWER)
				url = String.format("http://%s/Set.cmd?CMD=GetPower", targetIp);
			else if(cmdType == HTTP_CMD_SET_POWER)
				url = String.format("http://%s/Set.cmd?CMD=SetPower+%s", targetIp, args);
			else if(cmdType == HTTP_CMD_GET_TEMPRETURE)
				url = String.format("http://%s/set.cmd?cmd=gettemperature", targetIp);
			else if(cmdType == HTTP_CMD_GET_CURRENT)
				url = String.format("http://%s/set.cmd?cmd=getcurrent", targetIp);
			
			if(url != null && (devType.equalsIgnoreCase("IP POWER 9258DS") || 
					devType.equalsIgnoreCase("IP POWER 9258PRO"))) {
				url = url.toLowerCase(Locale.US);
			}
		}
		else if(chipType.equalsIgnoreCase("IMAGIA")) {
			// Only get and set power exist for this family, through CGI paths. args is passed as
			// the whole query, for example "p1=1" from getCtrlString.
			if(cmdType == HTTP_CMD_GET_POWER)
				url = String.format("http://%s/GetPower.cgi", targetIp);
			else if(cmdType == HTTP_CMD_SET_POWER)
				url = String.format("http://%s/SetPower.cgi?%s", targetIp, args);
		}
		else if(chipType.equalsIgnoreCase("MICO")) {
			// This family reuses the power selectors for motor control, the temperature selector
			// for a temperature and humidity reading, and the current selector for an infrared
			// reading.
			if(cmdType == HTTP_CMD_GET_POWER)
				url = String.format("http://%s/set.cmd?cmd=get_motor", targetIp);
			else if(cmdType == HTTP_CMD_SET_POWER)
				url = String.format("http://%s/set.cmd?cmd=set_motor&%s", targetIp, args);
			else if(cmdType == HTTP_CMD_GET_TEMPRETURE)
				url = String.format("http://%s/set.cmd?cmd=get_temp_hum", targetIp);
			else if(cmdType == HTTP_CMD_GET_CURRENT)
				url = String.format("http://%s/set.cmd?cmd=get_infrared", targetIp);
		}
		
		return url;
	}
	
	/**
	 * Returns the first date-time substring of the form yyyy-MM-dd HH:mm:ss found anywhere in the
	 * reply, unchanged, or null when there is none. Digits are not range-checked, so "2024-13-40
	 * 25:61:61" would still be returned.
	 */
	public String getTime(String reply) {
	    Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
	    Matcher matcher = pattern.matcher(reply);

	    if (matcher.find())
	    {
	        return matcher.group();
	    } else
	    {
	        return null;
	    }
	}
	
	/**
	 * Reads a Unix timestamp in seconds, with an optional fraction, from "timestamp=" and formats
	 * it in UTC. Returns null when the tag is absent.
	 */
	public String cntGetTime(String value)
	{
    	String timeString = null;

		Pattern time = Pattern.compile("timestamp=(\\d+(\\.\\d+)?)");
		Matcher timematcher = time.matcher(value);
		
		if(timematcher.find())
		{
			
			// Seconds times 1000, truncated to whole milliseconds by the long cast. For example,
			// timestamp=1.5 gives 1500 ms, formatted as "1970-01-01 00:00:01".
			double timestamp = Double.parseDouble(timematcher.group(1));
			timestamp = timestamp * 1000;
		
		    Date date = new Date((long)timestamp); // *1000 is to convert seconds to milliseconds
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting
		    timeString = sdf.format(date);
			
		}
		
		return timeString;
		
	}
	
	/**
	 * Returns eight on/off flags, index 0 for the first outlet, with every entry 0 when the reply
	 * cannot be read. It also updates firstPort for the first and the TIFA-style families, which
	 * later control strings depend on.
	 */
	public int[] checkPowerStatus(String httpreturn)
	{
		String	sreturn="";
		int[] port_onoff = new int[8];
		String[] powerStatus=null; 
		int			st, end;
		
		for(int i = 0; i< 8; i++)
			port_onoff[i] = 0;
		
		// The reply is lower-cased once, so every tag below is matched in lower case whatever case
		// the device sends.
		sreturn = httpreturn.toLowerCase(Locale.US);
		
		if(chipType.equalsIgnoreCase("RALINK") || 
			chipType.equalsIgnoreCase("TIFA") || 
			chipType.equalsIgnoreCase("ESP")) {
			String strPortStatus;
			String fmt;
			
			// The last occurrence is used, so only the final status block in a longer body is
			// read. When neither "p60=" nor "p61=" appears, the method returns before touching
			// firstPort, and the previous value is kept.
			st = sreturn.lastIndexOf("p60=");
	        if(st == -1){
	        	st = sreturn.lastIndexOf("p61=");
	        	if(st == -1){
	        		return port_onoff;
	        	}
	        		
	        	firstPort = 1;
	        }
	                	    
	        else
	        	firstPort = 0;
	       	    
	        // Splitting from the first tag to the end of the body means the last field may carry
	        // trailing markup. The later containment test tolerates that.
	        strPortStatus = sreturn.substring(st); 
	        powerStatus = strPortStatus.split(",", -1);
			
			// More than eight comma fields is treated as an unreadable reply and yields all zeros,
			// rather than a partial result.
			if(powerStatus.length > 8)
		       	return port_onoff; 
			
			for(int i = 0; i< powerStatus.length; i++)
			{
				// The expected tag for field i depends on firstPort. Trace for
				// "p61=1,p62=0,p63=1,p64=0": firstPort is 1, field 0 is checked for "p61=1" and
				// field 2 for "p63=1", giving [1,0,1,0,0,0,0,0].
				if(firstPort == 0)
					fmt = String.format("p6%d=1", i);
				else
					fmt = String.format("p6%d=1", i+1);
				
				
				if(powerStatus[i].indexOf(fmt) != -1)
				{
					port_onoff[i] = 1;
				}
					
			}
		}else if(chipType.equalsIgnoreCase("IMAGIA")){
			
			// This family lists ports from highest to lowest as "pN:state", ending before the last
			// "[0->" marker. Both markers must be present or the result is all zeros.
			st = sreturn.lastIndexOf("p4:");
	        
	        if(st == -1)
	        	return port_onoff;
	        
	        end = sreturn.lastIndexOf("[0->");
	        if(end == -1)
	        	return port_onoff;
	        
	        String strPortStatus = sreturn.substring(st, end); 
	        powerStatus = strPortStatus.split(",", -1);
	        
	        if(powerStatus.length > 4)
		       	return port_onoff; 
	        
	        String fmt;
	        // With n fields, field i is checked for "p(n-i):1" and sets index n-1-i. For n = 4,
	        // fields 0, 1 and 2 set indexes 3, 2 and 1. The loop stops before the last field.
	        for(int i = 0; i< powerStatus.length-1; i ++){
	        	fmt = String.format("p%d:1", powerStatus.length-i);
	        	
	        	if(powerStatus[i].indexOf(fmt) != -1)
				{
					port_onoff[powerStatus.length - 1 - i] = 1;
				}
	        }
	        
		} else if(chipType.equalsIgnoreCase("MICO")) {
			int offset1;
			
			// Single-output family: index 0 is 1 when "motor on" appears anywhere in the reply.
			// All other indexes stay 0.
			offset1 = sreturn.indexOf("motor on");
			
			if(offset1 != -1)
				port_onoff[0] = 1;
			else
				port_onoff[0] = 0;
			
		}
		
		return port_onoff; 
	}
	/**
	 * Returns eight slots read from the tags "p61_name=" to "p68_name=". Names come from the
	 * lower-cased reply, so they are returned in lower case. For cpu types that fail the test
	 * below, every slot is null.
	 */
	public String[] checkPowerName(String httpreturn) {
		String	sreturn="";
		String[] powerName=new String[8];
		String fmt;
		
		sreturn = httpreturn.toLowerCase(Locale.US);
		
		if(cpuType.equalsIgnoreCase("MT7688") || cpuType.equalsIgnoreCase("ESP32")) {
			for(int i = 0;i < 8; i++) {
				fmt = String.format("p6%d_name=", i+1);
				powerName[i] = MyUtility.getDataByTag(sreturn , fmt);
			}
		}

		return powerName;
	}
	/**
	 * Returns the temperature text cut out of the reply, or an empty string when the type has no
	 * sensor or the tag is missing. The start index skips the 12 characters of "temperature:" or
	 * "temperature=". The end is a family-specific terminator, or start plus 4 when that
	 * terminator is absent.
	 */
	public String checkPowerTempreture(String httpreturn)
	{
		String	tempreture="", sreturn="";
        int			st, end;		
        
        if(canGetTempreture() == true) {
			if(chipType.equalsIgnoreCase("TIFA")){
				String pat;
				
				// For one devType the value ends at the first "&#" rather than at the closing html
				// tag. Trace: "temperature:25.3</html>" gives "25.3".
				if(devType.equalsIgnoreCase("IP POWER 9255PRO"))
					pat = "&#";
				else
					pat = "</html>";
		        sreturn = httpreturn.toLowerCase(Locale.US);
		        st = sreturn.lastIndexOf("temperature:");
		        if(st == -1)
		        	return tempreture;
		        st += 12;
		        end = sreturn.lastIndexOf(pat);
		        if(devType.equalsIgnoreCase("IP POWER 9255PRO"))
		        	end = sreturn.indexOf(pat);
		        if(end == -1) {
		        	end = st + 4;
		        }
		        tempreture = sreturn.substring(st,end);
            } else if(chipType.equalsIgnoreCase("RALINK")) {
		        sreturn = httpreturn.toLowerCase(Locale.US);
	        	st = sreturn.lastIndexOf("temperature=");
	            if(st == -1)
	            	return tempreture;
	            st += 12;
	            end = sreturn.lastIndexOf("</p>");
	            if(end == -1) {
	            	end = st + 4;
	            }
	            tempreture = sreturn.substring(st,end);
			} else if(chipType.equalsIgnoreCase("MICO")){
		        sreturn = httpreturn.toLowerCase(Locale.US);
				st = sreturn.lastIndexOf("temperature=");
	            if(st == -1)
	            	return tempreture;
	            st += 12;
	            // This family ends the value at the last comma. For example,
	            // "temperature=24.1,humidity=40" gives "24.1".
	            tempreture = sreturn.substring(st, sreturn.lastIndexOf(","));
			}
	        else {
		        sreturn = httpreturn.toLowerCase(Locale.US);
		        st = sreturn.lastIndexOf("temperature=");
		        if(st == -1)
		        	return tempreture;
		        st += 12;
		        end = sreturn.lastIndexOf("</p>");
		        if(end == -1) {
		        	end = st + 4;
		        }
		        tempreture = sreturn.substring(st,end);
			}
        }
        
		return tempreture;
	}
	
	/**
	 * Returns up to eight current readings as text, leaving unread slots null. The array is all
	 * nulls when the type has no current sensor or the reply lacks the expected markers.
	 */
	public String[] checkPowerCurrent(String httpreturn)
	{
		String		sreturn="", c_reply="";
        int			st, end, p_num=8;
        String[] current = new String[8];
        
        if(canGetCurrent() == true) {
			if(chipType.equalsIgnoreCase("TIFA")) {
				// This family sends one value after a colon. The text between the first ':' and
				// the next '<' is taken, so "Current:1.2<br>" gives "1.2".
				String[] lines = httpreturn.split(":", -1);
				if(lines.length < 2)
					return current;
				if(lines[1] != null) {
					String[] str = lines[1].split("<", -1);
					current[0] = str[0];
				}
			} else if(chipType.equalsIgnoreCase("MICO")) {
				// This family's whole reply is returned unchanged as the single reading.
				current[0] = httpreturn;
			} else {
				sreturn = httpreturn.toLowerCase(Locale.US);
				
				// Reads from the last "c61=" to the last "</p>", splits on commas, and reads 8, 4
				// or 1 fields depending on how many arrived. Five to seven fields are read as
				// four.
				st = sreturn.lastIndexOf("c61=");
				if(st == -1)
					return current;
	            end = sreturn.lastIndexOf("</p>");
	            if(end == -1)
	            	return current;
	            c_reply = sreturn.substring(st,end);
		        String[] itemCurrent = c_reply.split(",", -1);
		        
		        if(itemCurrent.length < 8) {
		    		if(itemCurrent.length < 4)
		    			p_num = 1;
		    		else
		    			p_num = 4;
		    	}
		        
		        for(int i = 0; i < p_num; i++) {
		        	itemCurrent[i] = itemCurrent[i].trim();
		    		// Each field is trimmed, then its first four characters, the "c6N=" tag, are
		    		// dropped. Trace: "c61=0.5,c62=1.0,c63=0,c64=0.2</p>" gives
		    		// "0.5","1.0","0","0.2".
		    		current[i] = itemCurrent[i].substring(4);
		    	}
		        
			}
        }
        
		return current;
	}
	/**
	 * Builds the single-port query fragment passed as args to getHttpCmdString. port is 1-based.
	 * For port 2 and action 1 the results are "p2=1" for the CGI family, "P61=1" for the TIFA
	 * family when firstPort is 0, "motor_on=1" for the motor family, and "p62=1" otherwise.
	 */
	public String getCtrlString(int port, int action)
	{
		String	paramString;
		
		if(chipType.equalsIgnoreCase("IMAGIA")) {
			paramString = String.format("p%d=%d", port, action);
			return paramString;
		} else if(chipType.equalsIgnoreCase("TIFA") && firstPort == 0) {
			// When outlets are numbered from p60, the 1-based port is shifted down by one. The
			// fragment keeps an upper-case P, which getHttpCmdString lower-cases for the two types
			// that need it.
			paramString = String.format("P6%d=%d", port-1, action);
			return paramString;
		} else if(chipType.equalsIgnoreCase("MICO")){
			paramString = String.format("motor_on=%d", action);
			return paramString;
		}
		
		paramString = String.format("p6%d=%d", port, action);

		return paramString;
	}
	
	/**
	 * Builds one fragment that sets every port at once from state, which must hold at least
	 * getDevicePortNum() entries, one per port, in port order. ctrlType only matters for the
	 * bitmask form below; every other case builds the per-port list.
	 */
	public String getGroupCtrlString(int[] state, int ctrlType)
	{
		int port_num = getDevicePortNum();
		String	paramString="";
		// For this cpu type with ctrlType 0, the ports are packed into a bitmask, bit i standing
		// for port i+1. Trace for four ports and state [1,0,1,1]: bits 0, 2 and 3 are set, giving
		// 0x0d and "power=0d".
		if(cpuType.equalsIgnoreCase("MT7688")) {
			if(ctrlType == 0) {
				int hexValue = 0x0;
				for(int i = 1; i <= port_num; i++) {
					if(state[i-1] == 1) {
						hexValue |= 1<<(i-1);				
					}
				}
				
				paramString = String.format("power=%02x", hexValue);
				return paramString;
			}
		}
		
		// Otherwise the same per-port forms as getCtrlString are joined with '&', with no
		// separator after the last. For example, two ports give "p61=1&p62=0".
		for(int i = 1; i<= port_num; i++)
		{
			String tmpString;
			if(chipType.equalsIgnoreCase("IMAGIA"))
			{
				tmpString = String.format("p%d=%d", i, state[i-1]);
			}
			else if(chipType.equalsIgnoreCase("TIFA") && firstPort == 0)
			{
				tmpString = String.format("P6%d=%d", i-1, state[i-1]);
			}
			else
			{
				tmpString = String.format("p6%d=%d", i, state[i-1]);
			}
			
			if(i < port_num)
					paramString = paramString + tmpString+"&";
			else
					paramString = paramString + tmpString;
		}
		
		return paramString;
	}
	
	/**
	 * Reads the temperature from a message received over the cnt channel rather than from an HTTP
	 * page, so the tags differ from checkPowerTempreture. The result is empty when the type has no
	 * sensor or the tag is missing.
	 */
	public String cntCheckPowerTempreture(String result) 
	{
		String lowerResult = result.toLowerCase(Locale.US);
		String	tempreture="";
		
		if(canGetTempreture())
		{
			if(this.chipType.equalsIgnoreCase("TIFA"))
			{
				// In this family the value follows "t1=" and runs to the next comma or to the end.
				// For example, "t1=24.5,h1=40" gives "24.5".
				int ret = lowerResult.indexOf("t1=");
				if(ret == -1) {
					return tempreture;
				}
				lowerResult = lowerResult.substring(ret);
				ret = lowerResult.indexOf(",");
				if(ret == -1) {
					tempreture = lowerResult.substring(3);
				}
				else {
					tempreture = lowerResult.substring(3, ret);
				}
			}
			else if(this.chipType.equalsIgnoreCase("RALINK") || 
					this.chipType.equalsIgnoreCase("ESP"))
			{
				tempreture = MyUtility.getDataByTag(lowerResult, "temperature=");
			}
		}

		return tempreture;
	}
	
	/**
	 * Inner, non-static class, so creating one needs an IPDevice instance; the two parsers below
	 * do that. urNum is the count the device reported, and urValues always has eight slots, of
	 * which only the first urNum are filled.
	 */
	public class UsbPowerStatus {
		public int urNum;
		public int[] urValues;

		// Konstruktor
		public UsbPowerStatus(int urNum, int[] urValues) {
			this.urNum = urNum;
			this.urValues = urValues;
		}
	}

	/**
	 * Parses a USB power reply such as "<p>ur_num=2,ur1=1,ur2=0</p>" into urNum 2 and values
	 * [1,0,0,...]. Paragraph tags are stripped first so they do not stick to the first or last
	 * number. A non-numeric value throws NumberFormatException, which is not caught here.
	 */
	public UsbPowerStatus checkUsbPowerStatus(String httpreturn)
	{
		int urNum = 0;
		int[] urValues = new int[8];

		httpreturn = httpreturn.replace("<p>", "");
		httpreturn = httpreturn.replace("</p>", "");

		String[] keyValuePairs = httpreturn.split(",");

		// 檢查是否有 ur_num 並解析其值
		for (String kv : keyValuePairs) {
			// Only the first field containing "ur_num" is read. When none exists, urNum stays 0
			// and no values are parsed.
			if (kv.contains("ur_num")) {
				String[] pair = kv.split("=");
				if (pair.length > 1) {
					String num = pair[1].trim();
					urNum = Integer.parseInt(num);
				}
				break;
			}
		}

		// A count above eight is still returned in urNum, but no values are read, because urValues
		// holds only eight slots.
		if(urNum <= 8) {
			// 檢查是否有 ur1 到 urX 並解析其值
			for (int i = 1; i <= urNum; i++) {
				String urKey = "ur" + i;
				for (String kv : keyValuePairs) {
					// The first field containing "urN" wins. With at most eight slots, "ur1"
					// cannot be confused with a two-digit key.
					if (kv.contains(urKey)) {
						String[] pair = kv.split("=");
						if (pair.length > 1) {
							int value = Integer.parseInt(pair[1].trim());
							urValues[i - 1] = value;
						}
						break;
					}
				}
			}
		}
		UsbPowerStatus ups = new UsbPowerStatus(urNum, urValues);
		return ups;
	}

	/**
	 * Same parsing as checkUsbPowerStatus, for messages that carry no paragraph tags, so nothing
	 * is stripped first.
	 */
	public UsbPowerStatus cntCheckUsbPowerStatus(String httpreturn)
	{
		int urNum = 0;
		int[] urValues = new int[8];

		String[] keyValuePairs = httpreturn.split(",");

		// 檢查是否有 ur_num 並解析其值
		for (String kv : keyValuePairs) {
			if (kv.contains("ur_num")) {
				String[] pair = kv.split("=");
				if (pair.length > 1) {
					String num = pair[1].trim();
					urNum = Integer.parseInt(num);
				}
				break;
			}
		}

		if(urNum <= 8) {
			// 檢查是否有 ur1 到 urX 並解析其值
			for (int i = 1; i <= urNum; i++) {
				String urKey = "ur" + i;
				for (String kv : keyValuePairs) {
					if (kv.contains(urKey)) {
						String[] pair = kv.split("=");
						if (pair.length > 1) {
							int value = Integer.parseInt(pair[1].trim());
							urValues[i - 1] = value;
						}
						break;
					}
				}
			}
		}
		UsbPowerStatus ups = new UsbPowerStatus(urNum, urValues);
		return ups;
	}

	/**
	 * Parses a cnt-channel status message into eight flags. The first family uses the same tag
	 * scheme as checkPowerStatus and updates firstPort the same way. Unlike the HTTP version, it
	 * reads at most eight fields instead of rejecting a longer reply.
	 */
	public int[] cntCheckPowerStatus(String result)
	{
		String	sreturn="";
		String	lowerResult = result.toLowerCase(Locale.US);
		int[] port_onoff = new int[8];
		String[] powerStatus=null; 
		int		st;
		
		for(int i = 0; i< 8; i++)
			port_onoff[i] = 0;
		
		sreturn = lowerResult;
		
		if(chipType.equalsIgnoreCase("RALINK") || 
				chipType.equalsIgnoreCase("ESP")) {
			String strPortStatus;
			String fmt;
			
			st = sreturn.lastIndexOf("p60=");
	        if(st == -1){
	        	st = sreturn.lastIndexOf("p61=");
	        	if(st == -1){
	        		return port_onoff;
	        	}
	        		
	        	firstPort = 1;
	        }
	                	    
	        else
	        	firstPort = 0;
	       	    
	        strPortStatus = sreturn.substring(st); 
	        powerStatus = strPortStatus.split(",", -1);
			
			for(int i = 0; i< powerStatus.length && i < port_onoff.length; i++)
			{
				if(firstPort == 0)
					fmt = String.format("p6%d=1", i);
				else
					fmt = String.format("p6%d=1", i+1);
				
				
				if(powerStatus[i].indexOf(fmt) != -1)
				{
					port_onoff[i] = 1;
				}
					
			}

		} else if(chipType.equalsIgnoreCase("TIFA")){
			// This family packs every port into the first comma field, so the field must be
			// exactly eight characters or the result stays all zeros.
			powerStatus = lowerResult.split(",", -1);
            if(powerStatus[0] != null) {
                // the first field holds one digit per port, last port first
                if(powerStatus[0].length() == 8) {

                    for(int i = 0; i<8; i++) {
                    	// charAt(7-i) reverses the order. Trace: "10000011" gives
                    	// [1,1,0,0,0,0,0,1]. A character that is not a digit gives 0 for that port
                    	// only.
                    	String str = String.valueOf(powerStatus[0].charAt(7-i));
                    	
                    	try {
                	    port_onoff[i] = Integer.parseInt(str);
                    	} catch (NumberFormatException e) {
            				port_onoff[i] = 0;
            			}
                    }
                }
            }
		}
		
		return port_onoff; 
	}
	
	/**
	 * Returns the names from "pn=" split on ';', keeping empty entries, so "a;;c" gives three
	 * names. The reply is lower-cased first, so names come back in lower case. Returns null when
	 * the tag yields an empty string.
	 */
	public String[] cntCheckPowerName(String result)
	{
		// port names arrive as pn=name1;name2;...
		String lowerResult = result.toLowerCase(Locale.US);
		String PortNameString = MyUtility.getDataByTag(lowerResult, "pn=");
		
		if(PortNameString.equalsIgnoreCase(""))
			return null;

		String[] portName = PortNameString.split(";",-1);
		
		return portName;
	}
	
	/**
	 * cnt-channel counterpart of checkPowerCurrent. It returns eight slots with unread ones null,
	 * and all nulls when the type has no current sensor.
	 */
	public String[] cntCheckPowerCurrent(String result)
	{
		String sreturn;
        String[] current = new String[8];
	        
        sreturn = result.toLowerCase(Locale.US);	
		
		if(canGetCurrent() ){
			// This family needs at least five comma fields, and the fifth must contain "c1=". Its
			// first three characters are then dropped, so "a,b,c,d,c1=0.8" gives "0.8".
			if(this.chipType.equalsIgnoreCase("TIFA")){
				String[] itemCurrent = sreturn.split(",", -1);
				if(itemCurrent.length < 5)
					return current;
				if(itemCurrent[4] == null)
					return current;
				
				int ret = itemCurrent[4].lastIndexOf("c1=");
				if(ret == -1)
					return current;
				
				current[0] = itemCurrent[4].substring(3);
	    	} else if(this.chipType.equalsIgnoreCase("RALINK") || this.chipType.equalsIgnoreCase("ESP")) {
	    		// Reads from the last "c61=" to the end of the message. No closing tag is
	    		// expected, unlike the HTTP version. It applies the same 8, 4 or 1 field rule and
	    		// drops each four-character tag.
	    		int st = sreturn.lastIndexOf("c61=");
	    		if(st == -1)
	    			return current;
		       	sreturn = sreturn.substring(st);
		       	String[] itemCurrent = sreturn.split(",", -1);
		    	int p_num = 8;
	    		if(itemCurrent.length < 8) {
	    			if(itemCurrent.length < 4)
	    				p_num = 1;
	    			else
	    				p_num = 4;
	    		}
		       	
	    		for(int i = 0; i < p_num; i++) {
	    			itemCurrent[i]=itemCurrent[i].trim();
		    		current[i] = itemCurrent[i].substring(4);
		    	}
	    	}
	    	else if(this.chipType.equalsIgnoreCase("MICO")) {
	    		current[0] = sreturn;
	    	}
		}
		
		return current;
	}
	
	/**
	 * Returns 0 when the message's "digest=" value equals the HMAC-SHA256 of the text before it,
	 * compared ignoring case, and -1 otherwise or when there is no digest. For
	 * "cmd=getinfo&digest=ab12", the signed text is "cmd=getinfo".
	 */
	public int mqttCheckDigest(String msg, String key) {
		
		String sig = "digest=";
		String digest = null;
		String text;
		int    digestIdx = -1;
		
		 digestIdx = msg.indexOf(sig);
         if(-1 == digestIdx)
        	 return -1;
           
		// Steps back one character so the separator before "digest=" is excluded from the signed
		// text.
		digestIdx -= 1;
		text = msg.substring(0,digestIdx);
		digest = MyUtility.getDataByTag(msg, sig);
		
		// The HMAC is computed over the original message, not a lower-cased copy, so the case of
		// the text must match what the sender signed.
		String sha256 = MyUtility.hmacSha256(text, key);
		if(digest.equalsIgnoreCase(sha256))
			return 0;
		else
			return -1;
	}
	
	public boolean mqttCheckOnline(String msg) {
	
		String status = MyUtility.getDataByTag(msg.toLowerCase(Locale.US), "status=");
		if(status.equalsIgnoreCase("online")) {
			return true;
		}
		else
			return false;	
	}
	
	// returns the CNT.P2PCTRL_* code of the command found in the message, or -1
	public int mqttCheckWhatCmd(String msg, boolean bCheckDigest, String key) {
		
		// Matching is done on a lower-cased copy, but mqttCheckDigest receives the original msg.
		// Only the getinfo, getdi and getonline commands are checked against the digest; every
		// other command is classified without verification.
		String sreturn = msg.toLowerCase(Locale.US);
		if(bSupportMqtt()) {
			if(sreturn.indexOf("cmd=getinfo") != -1){
				if(bCheckDigest) {
					if(mqttCheckDigest(msg, key) == 0)
						return CNT.P2PCTRL_GETINFO;
					else
						return -1;
				}
				else {
					return CNT.P2PCTRL_GETINFO;
				}
			}
			else if(sreturn.indexOf("cmd=getdi") != -1){
				if(bCheckDigest) {
					if(mqttCheckDigest(msg, key) == 0)
						return CNT.P2PCTRL_GETDI;
					else
						return -1;
				}
				else {
					return CNT.P2PCTRL_GETDI;
				}
			}
			else if(sreturn.indexOf("cmd=getonline") != -1){
				if(bCheckDigest) {
					if(mqttCheckDigest(msg, key) == 0)
						return CNT.P2PCTRL_GET_ONLINE;
					else
						return -1;
				}
				else
					return CNT.P2PCTRL_GET_ONLINE;
			}
			else if(sreturn.indexOf("cmd=gettemp") != -1){
				return CNT.P2PCTRL_GETTEMP;
			}
			else if(sreturn.indexOf("cmd=getpower") != -1){
				return CNT.P2PCTRL_GETPOWER;
			}
			else if(sreturn.indexOf("cmd=getcurrent") != -1){
				return CNT.P2PCTRL_GETCURRENT;
			}
			else if(sreturn.indexOf("cmd=getschedule") != -1){
				return CNT.P2PCTRL_GETSCHEDULE;
			}
			else if(sreturn.indexOf("cmd=setschedule") != -1){
				return CNT.P2PCTRL_SETSCHEDULE;
			}
			else if(sreturn.indexOf("cmd=del_schedule") != -1){
				return CNT.P2PCTRL_DEL_SCHEDULE;
			}
			else if(sreturn.indexOf("cmd=setpower_simul") != -1){
				// Matching uses substring search, so longer command names must be tested before a
				// shorter name they start with. If the plain "cmd=setpower" test came first,
				// simul, cycle and usb messages would all be classified as setpower.
				return CNT.P2PCTRL_SETPOWER_SIMUL;
			}
			else if(sreturn.indexOf("cmd=setpowercycle") != -1){
				return CNT.P2PCTRL_SETPOWER_CYCLE;
			}
			else if(sreturn.indexOf("cmd=setpower_usb") != -1){
				return CNT.P2PCTRL_SETPOWER_USB;
			}
			else if(sreturn.indexOf("cmd=setpower") != -1){
				return CNT.P2PCTRL_SETPOWER;
			}
			else if(sreturn.indexOf("cmd=setdi_action") != -1){
				return CNT.P2PCTRL_SETDI_ACTION;
			}
			else if(sreturn.indexOf("cmd=setdi_repeat") != -1){
				return CNT.P2PCTRL_SETDI_REPEAT;
			}
			else if(sreturn.indexOf("cmd=setdi_mode") != -1){
				return CNT.P2PCTRL_SETDI_MODE;
			}
			else if(sreturn.indexOf("cmd=setdi_filter") != -1){
				return CNT.P2PCTRL_SETDI_FILTER;
			}
			else if(sreturn.indexOf("cmd=setdi_count") != -1){
				return CNT.P2PCTRL_SETDI_COUNT;
			}
			else if(sreturn.indexOf("cmd=setdi_meter1") != -1){
				return CNT.P2PCTRL_SETDI_METER1;
			}
			else if(sreturn.indexOf("cmd=setdi_meter2") != -1){
				return CNT.P2PCTRL_SETDI_METER2;
			}
			else if(sreturn.indexOf("cmd=getdo") != -1){
				return CNT.P2PCTRL_GETDO;
			}
			else if(sreturn.indexOf("cmd=setdo_period") != -1){
				return CNT.P2PCTRL_SETDO_PERIOD;
			}
			else if(sreturn.indexOf("cmd=setdo ") != -1){//setdo 1 0
				return CNT.P2PCTRL_SETDO;
			}
			else if(sreturn.indexOf("cmd=setspdi ") != -1){//setspdi
				return CNT.P2PCTRL_SET_SPDI;
			}
			
		}
		return -1;
	}
	
	/**
	 * Classifies a cnt-channel reply by its content, not by a command name. Families other than
	 * the two handled here always give -1.
	 */
	public int cntCheckWhatCmd(String msg, boolean bCheckDigest, String key) {
		if(chipType.equalsIgnoreCase("RALINK")) {
			String sreturn = msg.toLowerCase(Locale.US);
			
			// Markers are tested in order, "info:" first, and a reply containing none of them is
			// classified as a set-power response.
			if(sreturn.indexOf("info:") != -1){
				if(bCheckDigest) {
					if(mqttCheckDigest(msg, key) == 0)
						return CNT.P2PCTRL_GETINFO;
					else
						return -1;
				}
				else
					return CNT.P2PCTRL_GETINFO;
			}
			else if(sreturn.indexOf("temperature=") != -1){
				return CNT.P2PCTRL_GETTEMP;
			}
			else if(sreturn.indexOf("p61=") != -1){
				return CNT.P2PCTRL_GETPOWER;
			}
			else if(sreturn.indexOf("c61=") != -1){
				return CNT.P2PCTRL_GETCURRENT;
			}
			return CNT.P2PCTRL_SETPOWER;
		}
		else if(chipType.equalsIgnoreCase("TIFA")) {
			// This family is recognised only by its comma-field count: fewer than four gives -1,
			// exactly four a power status, and more an info reply.
			String[] itemCurrent = msg.split(",");
			if(itemCurrent.length < 4) {
				return -1;
			}
			else if(itemCurrent.length == 4) {
				return CNT.P2PCTRL_GETPOWER;
			}
			else {
				return CNT.P2PCTRL_GETINFO;
			}
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Reads schedules keyed "schedule0=", "schedule1=", and so on from an HTTP reply. Reading
	 * stops at the first missing key or at a record whose two-digit id is 0. Each record must have
	 * at least 35 characters after its key.
	 */
	public List<Schedule>checkSchedule(String result) 
	{
		List<Schedule> schedules = new ArrayList<Schedule>();
		String[] keys = new String[30];
		String[] cycleKeys = null;
		String[] strSchedule = new String[30];
		String[] cycleString = null;
		String	sreturn = result.toLowerCase(Locale.US);
		int schIdx;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		cycleKeys = new String[30];
		
		
		for(int i = 0; i< 30; i++) {
			String	parserString="";
			
			// The trailing '=' keeps keys unambiguous: "schedule1=" cannot match inside
			// "schedule10=" or the cycle key "schedule1t=".
			keys[i] = "schedule" + i + "=";
			cycleKeys[i] = "schedule" + i + "t=";
			schIdx = sreturn.indexOf(keys[i]);
			if(-1 == schIdx)
				break;
			
			int idx1 = sreturn.indexOf(keys[i]);
			int idx2 = idx1 + keys[i].length();
			
			// The fixed 35-character layout is: id(2), start yyyymmdd(8), end yyyymmdd(8), time
			// hhmmss(6), port mask hex(2), actions hex(6), interval hex(1) and day hex(2).
			strSchedule[i] = sreturn.substring(idx2, idx2+35);
			int idNo = 0;
			try {
				idNo = Integer.parseInt(strSchedule[i].substring(0, 2));
			} catch (NumberFormatException e) {

			}
			// An id that is 0 or not numeric ends the list. The else branch appends one blank
			// Schedule as a terminator while the list is under 30 entries.
			if(idNo != 0) {
				Schedule schedule_obj = new Schedule();
				schedule_obj.index = idNo;

				// Fields are parsed in order inside one try, so the first bad field leaves it and
				// every later field at its default.
				try {
					schedule_obj.nSYear = Integer.parseInt(strSchedule[i].substring(2, 6));
					schedule_obj.nSMonth = Integer.parseInt(strSchedule[i].substring(6, 8));
					schedule_obj.nSDay = Integer.parseInt(strSchedule[i].substring(8, 10));

					schedule_obj.nEYear = Integer.parseInt(strSchedule[i].substring(10, 14));
					schedule_obj.nEMonth = Integer.parseInt(strSchedule[i].substring(14, 16));
					schedule_obj.nEDay = Integer.parseInt(strSchedule[i].substring(16, 18));

					schedule_obj.nAHour = Integer.parseInt(strSchedule[i].substring(18, 20));
					schedule_obj.nAMin = Integer.parseInt(strSchedule[i].substring(20, 22));
					schedule_obj.nASec = Integer.parseInt(strSchedule[i].substring(22, 24));

					schedule_obj.nPort = Integer.parseInt(strSchedule[i].substring(24, 26), 16);
					schedule_obj.nValue = Integer.parseInt(strSchedule[i].substring(26, 32), 16);

					schedule_obj.nInterval = Integer.parseInt(strSchedule[i].substring(32, 33), 16);
					schedule_obj.nDay = Integer.parseInt(strSchedule[i].substring(33, 35), 16);

				} catch (NumberFormatException e) {

				}

				// Bit k of the port mask selects port k, and each port's action is a 3-bit slice
				// of nValue. Trace: mask "05" selects ports 0 and 2; actions "000009" give 1 for
				// port 0 and 1 for port 1, since (9>>3)&7 is 1.
				for(int k = 0; k<8; k++) {//port k (k=0~7)
					if((schedule_obj.nPort & (1 << k)) != 0) {
						schedule_obj.ports[k] = true;
					} else {
						schedule_obj.ports[k] = false;
					}
					int mask = 0x7;
					schedule_obj.ports_act[k] = (int)((schedule_obj.nValue>>(3*k)) & mask);
				}

				// Components are joined without zero padding, for example "2024-3-7".
				// SimpleDateFormat is lenient by default, so this parses, and out-of-range parts
				// roll over instead of failing.
				parserString = schedule_obj.nSYear + "-" + schedule_obj.nSMonth + "-" + schedule_obj.nSDay;
				try {
					schedule_obj.startDate = sdf.parse(parserString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				parserString = schedule_obj.nEYear + "-" + schedule_obj.nEMonth + "-" + schedule_obj.nEDay;
				try {
					schedule_obj.endDate = sdf.parse(parserString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				sdf.applyPattern("HH:mm:ss");
				parserString = schedule_obj.nAHour + ":" + schedule_obj.nAMin + ":" + schedule_obj.nASec;
				try {
					schedule_obj.actTime = sdf.parse(parserString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The same formatter is reused on the next iteration, so the date pattern must be
				// restored here. Otherwise the next schedule's dates would be parsed with the time
				// pattern and fail.
				sdf.applyPattern("yyyy-MM-dd");

				int time_idx = sreturn.indexOf(cycleKeys[i]);

				if(-1 != time_idx)
				{
					time_idx += cycleKeys[i].length();
					// The cycle-time key is followed by 31 characters of ';'-separated integers,
					// one per port, read into at most eight slots. A slot that fails to parse
					// keeps its previous value.
					String strCycleTime = sreturn.substring(time_idx, time_idx+31);
					cycleString = strCycleTime.split(";");
					for(int j = 0; j < 8 && j < cycleString.length; j++) {//port j (j=0~7)
						try {
							schedule_obj.cycleTime[j] = Integer.parseInt(cycleString[j]);
						} catch (NumberFormatException e) {

						}
					}
				}
				schedules.add(schedule_obj);//valid schedule
			} else {
				if(schedules.size() < 30)
					schedules.add(new Schedule());
				break;
			}
		}
		
		return schedules;
	}
	
	/**
	 * cnt-channel counterpart of checkSchedule, using "schN=" keys and the same 35-character
	 * layout. It appends to and returns the given list, creating one when null, so replies can add
	 * to an existing result.
	 */
	public List<Schedule>cntCheckSchedule(List<Schedule>schedules, String result) 
	{
		String[] keys = new String[30];
		String[] cycleKeys = null;
		String[] strSchedule = new String[30];
		String[] cycleString = null;
		String	sreturn = result.toLowerCase(Locale.US);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		
		cycleKeys = new String[30];
		
		if(schedules == null)
			schedules = new ArrayList<Schedule>();
		
		// The list is cleared only when the message carries "sch0=". A message without it is
		// treated as a continuation, and its records are appended to what is already there.
		if(sreturn.indexOf("sch0=") != -1)
			schedules.clear();
		
		for(int i = 0; i< 30; i++) {
			String	parserString="";
			
			keys[i] = "sch" + i + "=";
			cycleKeys[i] = "sch" + i + "t=";
			// Unlike checkSchedule, a missing key is skipped rather than ending the loop, so a
			// message may carry any subset of indexes.
			if(-1 != sreturn.indexOf(keys[i]))
			{
				int idx1 = sreturn.indexOf(keys[i]);
				int idx2 = idx1 + keys[i].length();
				
				strSchedule[i] = sreturn.substring(idx2, idx2+35);
				
				int idNo = 0;
			
				try {
					idNo = Integer.parseInt(strSchedule[i].substring(0, 2));
				} catch (NumberFormatException e) {

				}
				// A zero id appends one blank Schedule with index 0 while the list is under 30
				// entries, then stops reading.
				if(idNo == 0) {
					if(schedules.size() < 30){
						Schedule schedule_obj = new Schedule();
						schedule_obj.index = 0;
						schedules.add(schedule_obj);
					}
					
					break;
				} else {
					Schedule schedule_obj = new Schedule();
					schedule_obj.index = idNo;

					try {
						schedule_obj.nSYear = Integer.parseInt(strSchedule[i].substring(2, 6));
						schedule_obj.nSMonth = Integer.parseInt(strSchedule[i].substring(6, 8));
						schedule_obj.nSDay = Integer.parseInt(strSchedule[i].substring(8, 10));

						schedule_obj.nEYear = Integer.parseInt(strSchedule[i].substring(10, 14));
						schedule_obj.nEMonth = Integer.parseInt(strSchedule[i].substring(14, 16));
						schedule_obj.nEDay = Integer.parseInt(strSchedule[i].substring(16, 18));

						schedule_obj.nAHour = Integer.parseInt(strSchedule[i].substring(18, 20));
						schedule_obj.nAMin = Integer.parseInt(strSchedule[i].substring(20, 22));
						schedule_obj.nASec = Integer.parseInt(strSchedule[i].substring(22, 24));

						schedule_obj.nPort = Integer.parseInt(strSchedule[i].substring(24, 26), 16);
						schedule_obj.nValue = Integer.parseInt(strSchedule[i].substring(26, 32), 16);

						schedule_obj.nInterval = Integer.parseInt(strSchedule[i].substring(32, 33), 16);
						schedule_obj.nDay = Integer.parseInt(strSchedule[i].substring(33, 35), 16);

					} catch (NumberFormatException e) {

					}

					for(int k = 0; k<8; k++) {//port k (k=0~7)
						if((schedule_obj.nPort & (1 << k)) != 0) {
							schedule_obj.ports[k] = true;
						} else {
							schedule_obj.ports[k] = false;
						}
						int mask = 0x7;
						schedule_obj.ports_act[k] = (int)((schedule_obj.nValue>>(3*k)) & mask);
					}

					parserString = schedule_obj.nSYear + "-" + schedule_obj.nSMonth + "-" + schedule_obj.nSDay;
					try {
						schedule_obj.startDate = sdf.parse(parserString);
					} catch (ParseException e) {

						e.printStackTrace();
					}

					parserString = schedule_obj.nEYear + "-" + schedule_obj.nEMonth + "-" + schedule_obj.nEDay;
					try {
						schedule_obj.endDate = sdf.parse(parserString);
					} catch (ParseException e) {

						e.printStackTrace();
					}

					sdf.applyPattern("HH:mm:ss");
					parserString = schedule_obj.nAHour + ":" + schedule_obj.nAMin + ":" + schedule_obj.nASec;
					try {
						schedule_obj.actTime = sdf.parse(parserString);
					} catch (ParseException e) {

						e.printStackTrace();
					}

					sdf.applyPattern("yyyy-MM-dd");

					int time_idx = sreturn.indexOf(cycleKeys[i]);

					if(-1 != time_idx)
					{
						time_idx += cycleKeys[i].length();
						String strCycleTime = sreturn.substring(time_idx, time_idx+31);
						cycleString = strCycleTime.split(";");
						for(int j = 0; j < 8 && j < cycleString.length; j++) {//port j (j=0~7)
							try {
								schedule_obj.cycleTime[j] = Integer.parseInt(cycleString[j]);
							} catch (NumberFormatException e) {

							}
						}
					}

					schedules.add(schedule_obj);
				}
			}
		}
		
		return schedules;
	}
	
	/**
	 * Number of digital inputs by devType. It sizes the Di object in checkDi and bounds how many
	 * entries are parsed. 0 means the type has none.
	 */
	public int getDiNum() {
		int diNum = 0;
		if(devType.equalsIgnoreCase("IP POWER M9823GP") || devType.equalsIgnoreCase("IP POWER M9823LT")) {
			diNum = 4;
		}
		else if (devType.equalsIgnoreCase("IP POWER 9820NW") || devType.equalsIgnoreCase("IP POWER 9820MT") || devType.equalsIgnoreCase("IP POWER 9860MT")) {
			diNum = 1; 
		}
		
		return diNum;
	}
	
	/**
	 * Number of special digital inputs. checkSPDi returns null when this is 0.
	 */
	public int getSpDiNum() {
		int spDiNum = 0;
		if(devType.equalsIgnoreCase("IP POWER M9823GP")) {
			spDiNum = 2;
		}
		
		return spDiNum;
	}
	
	/**
	 * Number of digital outputs, used to build the Do object in checkDo.
	 */
	public int getDoNum() {
		int DoNum = 0;
		if(devType.equalsIgnoreCase("IP POWER M9823GP")) {
			DoNum = 4;
		}
		
		return DoNum;
	}
	
	/**
	 * Parses special-DI settings into an SPDi sized by getSpDiNum. Each tag carries a
	 * ';'-separated pair, the first entry for the fifth channel and the second for the sixth.
	 */
	public SPDi checkSPDi(String result) {
		int spDiNum = getSpDiNum();

		if(spDiNum == 0)
			return null;

		SPDi spdi = new SPDi(spDiNum);
		String lowerResult = result.toLowerCase(Locale.US);
		String dataByTag;
		String dataArray[];

		dataByTag = MyUtility.getDataByTag(lowerResult, "diname=");
		dataArray = dataByTag.split(";", -1);
		// The last spDiNum names are taken. For example, "a;b;c;d;e;f" with two special inputs
		// gives "e" and "f".
		if(dataArray.length >= spDiNum)
			System.arraycopy(dataArray, dataArray.length - spDiNum, spdi.spdi_name, 0, spdi.spdi_name.length);

		dataByTag = MyUtility.getDataByTag(lowerResult, "dimode=");
		dataArray = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "dilevel=");
		String levelArray[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "dievent=");
		String eventArray[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "dimeter5=");
		String meter5Array[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "dimeter6=");
		String meter6Array[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "dimeter=");
		String meterArray[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "dicount=");
		String countArray[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "ditally=");
		String tallyArray[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "difilter=");
		String filterArray[] = dataByTag.split(";", -1);
		dataByTag = MyUtility.getDataByTag(lowerResult, "count_repeat=");
		String repeatArray[] = dataByTag.split(";", -1);

		// Fields are filled in order. A non-numeric entry or a pair with fewer than two items
		// stops filling at that point, and later fields keep whatever SPDi's constructor gave
		// them.
		try {
			spdi.di5_mode = Integer.parseInt(dataArray[0]);
			spdi.di6_mode = Integer.parseInt(dataArray[1]);
			spdi.di5_level = Integer.parseInt(levelArray[0]);
			spdi.di6_level = Integer.parseInt(levelArray[1]);
			// Event codes are parsed as hex; all other numbers are decimal. Filter and repeat are
			// true only when the value is exactly 1.
			spdi.di5_event = Integer.parseInt(eventArray[0], 16);
			spdi.di6_event = Integer.parseInt(eventArray[1], 16);

			spdi.h_meter5 = Integer.parseInt(meter5Array[0]);
			spdi.l_meter5 = Integer.parseInt(meter5Array[1]);
			spdi.h_meter6 = Integer.parseInt(meter6Array[0]);
			spdi.l_meter6 = Integer.parseInt(meter6Array[1]);

			spdi.di5_meter = Integer.parseInt(meterArray[0]);
			spdi.di6_meter = Integer.parseInt(meterArray[1]);

			spdi.di5_count = Integer.parseInt(countArray[0]);
			spdi.di6_count = Integer.parseInt(countArray[1]);

			spdi.di5_tally = Integer.parseInt(tallyArray[0]);
			spdi.di6_tally = Integer.parseInt(tallyArray[1]);

			spdi.di5_filter = (1 == Integer.parseInt(filterArray[0]))? true:false;
			spdi.di6_filter = (1 == Integer.parseInt(filterArray[1]))? true:false;

			spdi.di5_count_repeat = (1 == Integer.parseInt(repeatArray[0]))? true:false;
			spdi.di6_count_repeat = (1 == Integer.parseInt(repeatArray[1]))? true:false;
			
		} catch (NumberFormatException e) {

		} catch (ArrayIndexOutOfBoundsException e) {

		}

		return spdi;
	}

	/**
	 * Reads the same settings as checkSPDi from one tag per channel, such as "di5mode=", instead
	 * of ';' pairs. It has no repeat flags, and only NumberFormatException is caught, so the first
	 * bad value stops the remaining assignments.
	 */
	public SPDi checkSPDi_old(String result) {
		int spDiNum = getSpDiNum();

		if(spDiNum == 0)
			return null;

		SPDi spdi = new SPDi(spDiNum);
		String lowerResult = result.toLowerCase(Locale.US);
		String dataByTag;

		dataByTag = MyUtility.getDataByTag(lowerResult, "diname=");
		String dataArray[] = dataByTag.split(";", -1);
		if(dataArray.length >= spDiNum)
			System.arraycopy(dataArray, dataArray.length - spDiNum, spdi.spdi_name, 0, spdi.spdi_name.length);

		String di5Mode = MyUtility.getDataByTag(lowerResult, "di5mode=");
		String di6Mode = MyUtility.getDataByTag(lowerResult, "di6mode=");
		String di5Level = MyUtility.getDataByTag(lowerResult, "di5level=");
		String di6Level = MyUtility.getDataByTag(lowerResult, "di6level=");
		String di5Event = MyUtility.getDataByTag(lowerResult, "di5event=");
		String di6Event = MyUtility.getDataByTag(lowerResult, "di6event=");
		String hMeter5 = MyUtility.getDataByTag(lowerResult, "hmeter5=");
		String lMeter5 = MyUtility.getDataByTag(lowerResult, "lmeter5=");
		String hMeter6 = MyUtility.getDataByTag(lowerResult, "hmeter6=");
		String lMeter6 = MyUtility.getDataByTag(lowerResult, "lmeter6=");
		String di5Meter = MyUtility.getDataByTag(lowerResult, "di5meter=");
		String di6Meter = MyUtility.getDataByTag(lowerResult, "di6meter=");
		String di5Count = MyUtility.getDataByTag(lowerResult, "di5count=");
		String di6Count = MyUtility.getDataByTag(lowerResult, "di6count=");
		String di5Tally = MyUtility.getDataByTag(lowerResult, "di5tally=");
		String di6Tally = MyUtility.getDataByTag(lowerResult, "di6tally=");
		String di5Filter = MyUtility.getDataByTag(lowerResult, "di5filter=");
		String di6Filter = MyUtility.getDataByTag(lowerResult, "di6filter=");

		try {
			spdi.di5_mode = Integer.parseInt(di5Mode);
			spdi.di6_mode = Integer.parseInt(di6Mode);
			spdi.di5_level = Integer.parseInt(di5Level);
			spdi.di6_level = Integer.parseInt(di6Level);
			spdi.di5_event = Integer.parseInt(di5Event, 16);
			spdi.di6_event = Integer.parseInt(di6Event, 16);

			spdi.h_meter5 = Integer.parseInt(hMeter5);
			spdi.l_meter5 = Integer.parseInt(lMeter5);
			spdi.h_meter6 = Integer.parseInt(hMeter6);
			spdi.l_meter6 = Integer.parseInt(lMeter6);

			spdi.di5_meter = Integer.parseInt(di5Meter);
			spdi.di6_meter = Integer.parseInt(di6Meter);

			spdi.di5_count = Integer.parseInt(di5Count);
			spdi.di6_count = Integer.parseInt(di6Count);

			spdi.di5_tally = Integer.parseInt(di5Tally);
			spdi.di6_tally = Integer.parseInt(di6Tally);

			spdi.di5_filter = (1 == Integer.parseInt(di5Filter))? true:false;
			spdi.di6_filter = (1 == Integer.parseInt(di6Filter))? true:false;
		} catch (NumberFormatException e) {

		}

		return spdi;
	}
	
	/**
	 * Parses DI names, levels, per-port event actions and repeat flags into a Di built for
	 * getDiNum inputs and getDevicePortNum ports. Each numeric entry is parsed on its own, so one
	 * bad value leaves only its slot unchanged.
	 */
	public Di checkDi(String result) {
		int portNum = getDevicePortNum();
		int diNum = getDiNum();
		Di di = new Di(diNum, portNum);
		String lowerResult = result.toLowerCase(Locale.US);
		String dataByTag;
		String dataArray[];


		dataByTag = MyUtility.getDataByTag(lowerResult, "diname=");
		dataArray = dataByTag.split(";", -1);
		// Copies as many names as both arrays allow, so a reply with extra names is cut off and
		// one with fewer leaves the remaining slots as they were.
		System.arraycopy(dataArray, 0, di.di_name, 0, Math.min(dataArray.length, di.di_name.length));

		dataByTag = MyUtility.getDataByTag(lowerResult, "di_level=");
		dataArray = dataByTag.split(";", -1);
		for(int i = 0; i < diNum && i < dataArray.length; i++) {
			try {
				di.di_level[i] = Integer.parseInt(dataArray[i]);
			} catch (NumberFormatException e) {

			}
		}

		// Input N's events come from tag "diNevent=", one entry per port. For example,
		// "di1event=0;1;2;0" fills di_event[0][0..3].
		for(int i = 0; i < diNum; i++) {
			dataByTag = MyUtility.getDataByTag(lowerResult, String.format("di%devent=", i+1));
			dataArray = dataByTag.split(";", -1);
			for(int j= 0; j< portNum && j < dataArray.length; j++) {
				try {
					di.di_event[i][j] = Integer.parseInt(dataArray[j]);
				} catch (NumberFormatException e) {

				}
			}
		}

		// Repeat flags are read one per input from a single ';'-separated tag.
		dataByTag = MyUtility.getDataByTag(lowerResult, "event_repeat=");
		dataArray = dataByTag.split(";", -1);
		
		for(int j = 0; j< diNum && j < dataArray.length; j++) {
			try {
				di.di_repeat[j] = Integer.parseInt(dataArray[j]);
			} catch (NumberFormatException e) {

			}
		}
		
		return di;
	}
	
	/**
	 * Parses DO settings into a Do sized by getDoNum. Each list tag is split on ';' and copied
	 * entry by entry up to the destination array's length. A bad entry leaves only that slot
	 * unchanged.
	 */
	public Do checkDo(String result) {
		int doNum = getDoNum();
		Do doObj = new Do(doNum);
		String lowerResult = result.toLowerCase(Locale.US);
		String dataByTag;
		String dataArray[];


		dataByTag = MyUtility.getDataByTag(lowerResult, "doname=");
		// The name array is replaced wholesale by the split result, so its length follows the
		// reply rather than the output count.
		doObj.doName = dataByTag.split(";", -1);

		dataByTag = MyUtility.getDataByTag(lowerResult, "domode=");
		dataArray = dataByTag.split(";", -1);
		// Mode, pulse width, target pulse count, frequency and current pulse count all follow the
		// same pattern: copy up to the shorter of reply and array, parsing each entry separately.
		for(int i = 0; i < dataArray.length && i < doObj.doMode.length; i++) {
			try {
				doObj.doMode[i] = Integer.parseInt(dataArray[i]);
			} catch (NumberFormatException e) {

			}
		}
		
		dataByTag = MyUtility.getDataByTag(lowerResult, "period_time=");
		dataArray = dataByTag.split(";", -1);
		for(int i = 0; i < dataArray.length && i < doObj.pulse_width.length; i++) {
			try {
				doObj.pulse_width[i] = Integer.parseInt(dataArray[i]);
			} catch (NumberFormatException e) {

			}
		}
		
		dataByTag = MyUtility.getDataByTag(lowerResult, "pulse=");
		dataArray = dataByTag.split(";", -1);
		for(int i = 0; i < dataArray.length && i < doObj.pulse_target_count.length; i++) {
			try {
				doObj.pulse_target_count[i] = Integer.parseInt(dataArray[i]);
			} catch (NumberFormatException e) {

			}
		}
		
		
		dataByTag = MyUtility.getDataByTag(lowerResult, "freq=");
		dataArray = dataByTag.split(";", -1);
		for(int i = 0; i < dataArray.length && i < doObj.freq.length; i++) {
			try {
				doObj.freq[i] = Integer.parseInt(dataArray[i]);
			} catch (NumberFormatException e) {

			}
		}
		
		// The two PWM values are single numbers, not lists. A missing or non-numeric tag leaves
		// the field as the Do constructor set it.
		dataByTag = MyUtility.getDataByTag(lowerResult, "pfreq=");
		try {
			doObj.pwm_freq = Integer.parseInt(dataByTag);
		} catch (NumberFormatException e) {

		}
		
		dataByTag = MyUtility.getDataByTag(lowerResult, "pwidth=");
		try {
			doObj.pwm_width = Integer.parseInt(dataByTag);
		} catch (NumberFormatException e) {

		}
		
		dataByTag = MyUtility.getDataByTag(lowerResult, "dopulse=");
		dataArray = dataByTag.split(";", -1);
		for(int i = 0; i < dataArray.length && i < doObj.pulse_cur_count.length; i++) {
			try {
				doObj.pulse_cur_count[i] = Integer.parseInt(dataArray[i]);
			} catch (NumberFormatException e) {

			}
		}
		
		return doObj;
	}
}
