package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Wraps a message type together with an s2cMessage that holds every payload kind.
 */
class stServerToClient implements Serializable {
	int iMessageType;
	s2cMessage message = new s2cMessage();

	public stServerToClient() {}
}
