/*
 * Sends controls to a device through a relay server over one UDP socket. control logs in once,
 * looks a device up by MAC once, sends the control and returns the server's parsed answer.
 * m_bLogin and m_foundMac keep the login and the last search across calls, so later controls to
 * the same device go straight to the control. open binds the socket on first use and close ends it
 * for good. request pairs one send with one blocking receive, and unpack turns the bytes into an
 * stServerToClient. putText and getText move text in and out of the fixed-width byte fields.
 */
package com.brisalio.ipower;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The app's side of the P2P relay server (CNT): one UDP socket from CNT.P2P_LOCAL_PORT to the
 * server's CNT.P2P_SERVER_PORT. The first control logs in (stLoginMessage), each new device is
 * looked up (stSearch by MAC), then the control goes out as stP2PControl. Every answer is one
 * 504-byte stServerToClient. Callers run one request at a time, off the main thread.
 */
class CntClient {
	/**
	 * Every answer is received into a buffer this size, so receive cuts a longer datagram to it.
	 */
	static final int MSG_LEN = 504;
	static final int SEARCH_BY_MAC = 0;

	String m_server;
	String m_mac;
	/**
	 * Receive timeout in milliseconds, set when open creates the socket; a silent server makes
	 * request throw SocketTimeoutException after this long.
	 */
	int m_timeout = 3000;
	DatagramSocket m_socket;
	boolean m_bLogin = false;
	/**
	 * Once close sets this, open refuses to create a socket again, so a closed client can never be
	 * reused.
	 */
	boolean m_bClosed = false;
	/**
	 * Starts null, so the first control always searches; it is set only after a successful search.
	 */
	String m_foundMac;

	CntClient(String server, String mac) {
		m_server = server;
		m_mac = mac;
	}

	/**
	 * Sends text to dev as a control of type msgType and returns the server's answer: a P2PACK,
	 * or a SIMPLEMSG when the login, the search or the control fails. Throws
	 * SocketTimeoutException when the server does not answer.
	 */
	stServerToClient control(IPDeviceExt dev, int msgType, String text) throws IOException {
		InetAddress server = InetAddress.getByName(m_server);
		DatagramSocket socket = open();
		stServerToClient reply;
		// A failed login returns the server's reply and leaves m_bLogin false, so the next control
		// logs in again.
		if (!m_bLogin) {
			stLoginMessage login = new stLoginMessage();
			login.iMessageType = CNT.LOGIN;
			putText(login.devType, "ANDROID");
			putText(login.devName, "IP Power");
			putText(login.mac, m_mac);
			// The login reports the bound socket's own address and port, and the same socket is
			// used for every later request.
			putText(login.localIP, socket.getLocalAddress().getHostAddress());
			login.localPort = socket.getLocalPort();
			reply = request(server, login.getByteArray());
			if (reply.iMessageType != CNT.SIMPLEMSG || !getText(reply.message.simpleMsg).equals(CNT.MSG_LOGIN_OK))
				return reply;
			m_bLogin = true;
		}
		if (!dev.devMac.equals(m_foundMac)) {
			stSearch search = new stSearch();
			search.iMessageType = CNT.SEARCH;
			search.searchType = SEARCH_BY_MAC;
			putText(search.devMac, dev.devMac);
			reply = request(server, search.getByteArray());
			// Any answer other than a SEARCH result ends the call with that answer, and the
			// control is never sent.
			if (reply.iMessageType != CNT.SEARCH)
				return reply;
			m_foundMac = dev.devMac;
		}
		stP2PControl ctrl = new stP2PControl();
		ctrl.iMessageType = msgType;
		putText(ctrl.senderMac, m_mac);
		putText(ctrl.peerMac, dev.devMac);
		putText(ctrl.peerUserName, dev.username);
		putText(ctrl.peerPassword, dev.password);
		putText(ctrl.strControl, text);
		return request(server, ctrl.getByteArray());
	}

	stServerToClient request(InetAddress server, byte[] msg) throws IOException {
		// Reuses the socket from control, so answers arrive on the port that the login reported.
		DatagramSocket socket = open();
		socket.send(new DatagramPacket(msg, msg.length, server, CNT.P2P_SERVER_PORT));
		DatagramPacket packet = new DatagramPacket(new byte[MSG_LEN], MSG_LEN);
		// Blocks until any datagram arrives or the timeout passes; nothing ties the datagram to
		// this request, which is why only one request may be in flight at a time.
		socket.receive(packet);
		return unpack(packet.getData());
	}

	/**
	 * Synchronized with close, which runs on another thread, so the two never race on m_socket or
	 * m_bClosed.
	 */
	synchronized DatagramSocket open() throws IOException {
		if (m_bClosed)
			throw new SocketException("closed");
		if (m_socket == null) {
			m_socket = new DatagramSocket(CNT.P2P_LOCAL_PORT);
			m_socket.setSoTimeout(m_timeout);
		}
		return m_socket;
	}

	/** Frees the local port; a request still waiting ends with an exception. */
	synchronized void close() {
		m_bClosed = true;
		if (m_socket != null)
			m_socket.close();
	}

	/**
	 * Reads a 504-byte server message: the type, then the fields of the payload that type
	 * carries, in the order and widths the getByteArray layouts use, ints in network order.
	 */
	static stServerToClient unpack(byte[] buf) {
		ByteBuffer in = ByteBuffer.wrap(buf);
		stServerToClient s2c = new stServerToClient();
		s2cMessage msg = s2c.message;
		// ByteBuffer reads big-endian by default, matching the network order of the messages that
		// are sent.
		s2c.iMessageType = in.getInt();
		// For a type with no case here, the payload stays as the constructor left it, and only
		// iMessageType is meaningful.
		switch (s2c.iMessageType) {
		case CNT.SIMPLEMSG:
			in.get(msg.simpleMsg);
			break;
		case CNT.SEARCH:
			stUserInfo user = msg.userMsg;
			// Each relative get fills its whole array in turn, so every field's width is its array
			// length and the fields must be read in layout order.
			in.get(user.devType).get(user.devName).get(user.mac).get(user.localIP);
			user.localPort = in.getInt();
			in.get(user.remoteIP);
			user.remotePort = in.getInt();
			break;
		case CNT.P2PCONTROL:
			stP2PControl ctrl = msg.controlMsg;
			// The nested struct gets its own copy of the type, so it can be used without the outer
			// message.
			ctrl.iMessageType = s2c.iMessageType;
			in.get(ctrl.senderMac).get(ctrl.peerMac).get(ctrl.peerUserName).get(ctrl.peerPassword).get(ctrl.strControl);
			break;
		case CNT.P2PACK:
			stP2PControlAck ack = msg.controlAckMsg;
			ack.iMessageType = s2c.iMessageType;
			in.get(ack.senderMac).get(ack.peerMac).get(ack.strAck);
			break;
		}
		return s2c;
	}

	/** The text of a fixed-width field, up to its first zero byte. */
	static String getText(byte[] field) {
		int len = 0;
		// Stops at the first zero byte or at the end of the field; for example {'o','k',0,'x'}
		// gives "ok", and a field with no zero byte is read whole.
		while (len < field.length && field[len] != 0)
			len++;
		return new String(field, 0, len, StandardCharsets.UTF_8);
	}

	/** Writes text into a fixed-width field, cut to its width. */
	static void putText(byte[] field, String text) {
		// A null text leaves the field as it is, which is zeros on a newly built struct.
		if (text == null)
			return;
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Text longer than the field is cut at a byte boundary and leaves no terminating zero,
		// which getText handles by reading to the end of the field.
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
	}
}
