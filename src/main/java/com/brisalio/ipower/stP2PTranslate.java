package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Holds a message type and a 16-byte peer MAC field.
 */
class stP2PTranslate implements Serializable {
	int iMessageType;
	byte[] peerMac = new byte[16];
}
