package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Search request packed as type, search type, MAC and name into a 504-byte buffer.
 */
class stSearch implements Serializable {
	int iMessageType;
	int searchType;
	byte[] devMac = new byte[16];
	byte[] devName = new byte[32];
	
	public byte[] getByteArray() {
		// Only the first 4+4+16+32 = 56 bytes are written and the remaining 448 stay zero; the
		// arrays must keep their declared sizes for the offsets to hold.
		byte[] tmpByte = new byte[504];
		int iDstPos = 0;

		System.arraycopy(MyUtility.intToByteArrayNet(this.iMessageType), 0, tmpByte, iDstPos, 4);iDstPos += 4;
		
		System.arraycopy(MyUtility.intToByteArrayNet(this.searchType), 0, tmpByte, iDstPos, 4);iDstPos += 4;
		
		System.arraycopy(this.devMac, 0, tmpByte, iDstPos, this.devMac.length);iDstPos += this.devMac.length;

		System.arraycopy(this.devName, 0, tmpByte, iDstPos, this.devName.length);iDstPos += this.devName.length;

		return tmpByte;
	}
}
