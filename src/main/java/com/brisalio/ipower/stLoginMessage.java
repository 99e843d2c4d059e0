/*
 * Fixed-size login record whose fields are packed into a 504-byte buffer for sending.
 */
package com.brisalio.ipower;

import java.io.Serializable;

class stLoginMessage implements Serializable {
	int iMessageType;
	byte[] devType = new byte[32];
	byte[] devName = new byte[32];
	byte[] mac = new byte[16];
	byte[] localIP = new byte[20];
	int localPort;
	
	/**
	 * Fields are packed back to back into 504 bytes: 4+32+32+16+20+4 = 108 bytes written, and the
	 * remainder stays zero.
	 */
	public byte[] getByteArray() {
		// Each array must keep its declared size, because arraycopy uses the field's own length: a
		// longer one shifts later fields and can overrun the buffer, and a shorter one moves every
		// later field forward.
		byte[] tmpByte = new byte[504];
		int iDstPos = 0;

		// The message type and port take the first 4 bytes of MyUtility.intToByteArrayNet's
		// result.
		System.arraycopy(MyUtility.intToByteArrayNet(this.iMessageType), 0, tmpByte, iDstPos, 4);iDstPos += 4;
		
		System.arraycopy(this.devType, 0, tmpByte, iDstPos, this.devType.length);iDstPos += this.devType.length;

		System.arraycopy(this.devName, 0, tmpByte, iDstPos, this.devName.length);iDstPos += this.devName.length;
		
		System.arraycopy(this.mac, 0, tmpByte, iDstPos, this.mac.length);iDstPos += this.mac.length;
		
		System.arraycopy(this.localIP, 0, tmpByte, iDstPos, this.localIP.length);iDstPos += this.localIP.length;
		
		System.arraycopy(MyUtility.intToByteArrayNet(this.localPort), 0, tmpByte, iDstPos, 4);
		
		return tmpByte;
	}
}
