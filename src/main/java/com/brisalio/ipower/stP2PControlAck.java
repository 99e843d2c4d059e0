package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Acknowledgement holding a message type, two 16-byte MAC fields and a 256-byte ack text.
 */
class stP2PControlAck implements Serializable {
	int iMessageType;
	byte[] senderMac = new byte[16];
	byte[] peerMac = new byte[16];
	byte[] strAck = new byte[256];
}
