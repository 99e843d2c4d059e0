/*
 * Holds fixed protocol numbers and texts: the local port, two server hostnames sharing one server
 * port, top-level message type codes, QoS levels, control sub-command codes and reply strings.
 * Nothing here is computed, so each value within a group must stay distinct for the codes to be
 * told apart.
 */
package com.brisalio.ipower;

public class CNT
{
	/**
	 * The two server hostnames below both use the single server port 12593, while the local side
	 * uses its own port.
	 */
	public static  final int	 P2P_LOCAL_PORT		= 11183;
	public static final String  P2P_SERVER1_IP		= "p2p-server1.example";
	public static final String  P2P_SERVER2_IP		= "p2p-server2.example";
	public static  final int	 P2P_SERVER_PORT	= 12593;
	
	/**
	 * Message type codes cover 1 to 10 with each value used once; P2PTRANS (3) is listed after
	 * SEARCH (4), so check by value, not by position, when adding a code.
	 */
	public static final int LOGIN				= 1;
	public static final int LOGOUT				= 2;
	
	public static final int SEARCH				= 4;
	public static final int P2PTRANS			= 3;
	public static final int P2PCONTROL			= 5;
	public static final int P2PACK				= 6;
	public static final int SIMPLEMSG			= 7;
	public static final int P2PSOMEONEWANTTOCALLYOU	= 8;
	public static final int MQTT_ACK				= 9;
	public static final int MQTT_STATUS			= 10;
	
	/**
	 * Three QoS levels, 0 to 2, in the style of MQTT delivery levels.
	 */
	public static final int QOS0					= 0x00;
	public static final int QOS1					= 0x01;
	public static final int QOS2					= 0x02;
	
	/**
	 * Control sub-command codes run without gaps from 0 to 23 in listing order, so the next free
	 * code is 24.
	 */
	public static final int P2PCTRL_GETPOWER		= 0;
	public static final int P2PCTRL_SETPOWER		= 1;
	public static final int P2PCTRL_SETPOWER_SIMUL	= 2;
	public static final int P2PCTRL_GETCURRENT		= 3;
	public static final int P2PCTRL_GETTEMP		= 4;
	public static final int P2PCTRL_GETINFO		= 5;
	public static final int P2PCTRL_GETSCHEDULE	= 6;
	public static final int P2PCTRL_SETSCHEDULE	= 7;
	public static final int P2PCTRL_DEL_SCHEDULE	= 8;
	public static final int P2PCTRL_SETPOWER_CYCLE= 9;
	public static final int P2PCTRL_GETDI			= 10;
	public static final int P2PCTRL_SETDI_ACTION	= 11;
	public static final int P2PCTRL_SETDI_REPEAT	= 12;
	public static final int P2PCTRL_SETDI_MODE		= 13;
	public static final int P2PCTRL_SETDI_FILTER	= 14;
	public static final int P2PCTRL_SETDI_COUNT	= 15;
	public static final int P2PCTRL_SETDI_METER1	= 16;
	public static final int P2PCTRL_SETDI_METER2	= 17;
	public static final int P2PCTRL_GETDO			= 18;
	public static final int P2PCTRL_SETDO			= 19;
	public static final int P2PCTRL_SETDO_PERIOD	= 20;
	public static final int P2PCTRL_SET_SPDI		= 21;
	public static final int P2PCTRL_GET_ONLINE		= 22;
	public static final int P2PCTRL_SETPOWER_USB	= 23;
	
	/**
	 * Fixed reply texts kept as literals; matching them depends on exact spelling, spacing and
	 * case.
	 */
	public static final String MSG_CONTROL_OK	=	"Control OK"; 
	public static final String MSG_OK			=	"OK"; 
	public static final String MSG_BE_REMOVED	=	"You Logout"; 
	public static final String MSG_LOGIN_OK	=	"LOGIN OK"; 
	public static final String MSG_LOGOUT_OK	=	"LOGOUT OK"; 
	public static final String MSG_WRONG_AUTH	=	"UnAuthorization"; 
	public static final String MSG_NOT_FOUND	=	"Not Found Device"; 
	
}
