package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Logout record holding a message type and a 16-byte MAC field.
 */
class stLogoutMessage implements Serializable {
	int iMessageType;
	byte[] mac = new byte[16];
}
