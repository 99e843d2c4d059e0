/*
 * Holds a 128-byte simple message and one eagerly created instance of each payload structure.
 */
package com.brisalio.ipower;

import java.io.Serializable;

class s2cMessage implements Serializable {
	byte[] simpleMsg = new byte[128];
	stUserInfo userMsg = new stUserInfo();
	stP2PControl controlMsg = new stP2PControl();
	stP2PControlAck controlAckMsg = new stP2PControlAck();
	stP2PBridge p2pBridgeMsg = new stP2PBridge();
	stP2PMessage p2pMsg = new stP2PMessage();

	public s2cMessage() {}
}
