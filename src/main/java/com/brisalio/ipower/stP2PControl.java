package com.brisalio.ipower;

import java.io.Serializable;

/**
 * Control request whose fields fill a 504-byte buffer exactly: 4+16+16+64+64+340 = 504.
 */
class stP2PControl implements Serializable {
	int iMessageType;
	byte[] senderMac = new byte[16];
	byte[] peerMac = new byte[16];
	byte[] peerUserName = new byte[64];
	byte[] peerPassword = new byte[64];
	byte[] strControl = new byte[340];
	
	public byte[] getByteArray() {
		// Since the fields fill the buffer exactly, any array longer than declared throws
		// ArrayIndexOutOfBoundsException in arraycopy.
		byte[] tmpByte = new byte[504];
		int iDstPos = 0;

		System.arraycopy(MyUtility.intToByteArrayNet(this.iMessageType), 0, tmpByte, iDstPos, 4);iDstPos += 4;
		
		System.arraycopy(this.senderMac, 0, tmpByte, iDstPos, this.senderMac.length);iDstPos += this.senderMac.length;

		System.arraycopy(this.peerMac, 0, tmpByte, iDstPos, this.peerMac.length);iDstPos += this.peerMac.length;
		
		System.arraycopy(this.peerUserName, 0, tmpByte, iDstPos, this.peerUserName.length);iDstPos += this.peerUserName.length;

		System.arraycopy(this.peerPassword, 0, tmpByte, iDstPos, this.peerPassword.length);iDstPos += this.peerPassword.length;
		
		System.arraycopy(this.strControl, 0, tmpByte, iDstPos, this.strControl.length);iDstPos += this.strControl.length;
		
		return tmpByte;
	}
}
