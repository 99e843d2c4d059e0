package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Peer message holding a sender MAC, user name, password and a 340-byte control field.
 */
class stP2PMessage implements Serializable {
	byte[] senderMac = new byte[16];
	byte[] peerUserName = new byte[64];
	byte[] peerPassword = new byte[64];
	byte[] strControl = new byte[340];
}
