package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Same fields as stUserInfo, plus a 12-byte loginTime field at the end.
 */
class stUserListNode implements Serializable {
	byte[] devType = new byte[32];
	byte[] devName = new byte[32];
	byte[] mac = new byte[16];
	byte[] localIP = new byte[20];
	int localPort;
	byte[] remoteIP = new byte[20];
	int remotePort;
	byte[] loginTime = new byte[12];
}
