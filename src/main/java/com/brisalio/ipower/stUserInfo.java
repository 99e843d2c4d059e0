package com.brisalio.ipower;

import java.io.Serializable;

/**
 * User record holding type, name, MAC and both local and remote IP and port.
 */
class stUserInfo implements Serializable {
	byte[] devType = new byte[32];
	byte[] devName = new byte[32];
	byte[] mac = new byte[16];
	byte[] localIP = new byte[20];
	int localPort;
	byte[] remoteIP = new byte[20];
	int remotePort;
}
