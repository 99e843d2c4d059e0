package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Bridge target made of a port and a 20-byte IP field.
 */
class stP2PBridge implements Serializable {
	int SendToPort;
	byte[] SendToip = new byte[20];
}
