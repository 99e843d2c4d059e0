package com.brisalio.ipower.stubs;

import com.brisalio.ipower.CNT;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (not the product's code) for the P2P relay server (the app's CNT), a host these
 * machines lack. UDP on 127.0.0.1:CNT.P2P_SERVER_PORT, 504-byte messages, ints in network order,
 * texts zero-padded to their field widths:
 * - LOGIN [type][devType 32][devName 32][mac 16][localIP 20][localPort]: logs the sender in under
 *   its MAC at the packet's source address; answers SIMPLEMSG "LOGIN OK". LOGOUT [type][mac 16].
 * - SEARCH [type][searchType: 0 MAC, 1 name][mac 16][name 32]: answers SEARCH [type][devType 32]
 *   [devName 32][mac 16][localIP 20][localPort][remoteIP 20][remotePort] of the logged-in client,
 *   or SIMPLEMSG "Not Found Device".
 * - P2PCONTROL [type][sender 16][peer 16][user 64][password 64][text 340] and P2PACK [type]
 *   [sender 16][peer 16][ack 256]: passed on unchanged to the logged-in peer, else SIMPLEMSG
 *   "Not Found Device" back. A client's SIMPLEMSG [type][sender 16][peer 16][text] reaches the
 *   peer as SIMPLEMSG [type][text 128].
 * Start by hand: java ... com.brisalio.ipower.stubs.RelayServerStub
 */
public class RelayServerStub {
	public static final int LEN = 504;

	static class Client {
		String devType, devName, mac, localIP;
		int localPort;
		InetSocketAddress addr;
	}

	final Map<String, Client> clients = new LinkedHashMap<String, Client>();
	DatagramSocket socket;

	public RelayServerStub start() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), CNT.P2P_SERVER_PORT));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramPacket p = new DatagramPacket(new byte[LEN], LEN);
				while (!socket.isClosed()) {
					try {
						p.setLength(LEN);
						socket.receive(p);
						handle(ByteBuffer.wrap(p.getData().clone()), (InetSocketAddress) p.getSocketAddress());
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "relay-stub");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		if (socket != null)
			socket.close();
	}

	void handle(ByteBuffer in, InetSocketAddress from) throws IOException {
		int type = in.getInt();
		if (type == CNT.LOGIN) {
			Client c = new Client();
			c.devType = text(in, 32);
			c.devName = text(in, 32);
			c.mac = text(in, 16);
			c.localIP = text(in, 20);
			c.localPort = in.getInt();
			c.addr = from;
			clients.put(c.mac, c);
			send(simpleMsg(CNT.MSG_LOGIN_OK), from);
		} else if (type == CNT.LOGOUT) {
			clients.remove(text(in, 16));
			send(simpleMsg(CNT.MSG_LOGOUT_OK), from);
		} else if (type == CNT.SEARCH) {
			int searchType = in.getInt();
			String mac = text(in, 16);
			String name = text(in, 32);
			Client found = null;
			for (Client c : clients.values())
				if (searchType == 0 ? c.mac.equalsIgnoreCase(mac) : c.devName.equalsIgnoreCase(name))
					found = c;
			if (found == null) {
				send(simpleMsg(CNT.MSG_NOT_FOUND), from);
				return;
			}
			ByteBuffer out = ByteBuffer.allocate(LEN).putInt(CNT.SEARCH);
			put(out, found.devType, 32);
			put(out, found.devName, 32);
			put(out, found.mac, 16);
			put(out, found.localIP, 20);
			out.putInt(found.localPort);
			put(out, found.addr.getAddress().getHostAddress(), 20);
			out.putInt(found.addr.getPort());
			send(out.array(), from);
		} else if (type == CNT.P2PCONTROL || type == CNT.P2PACK || type == CNT.SIMPLEMSG) {
			text(in, 16);
			Client peer = clients.get(text(in, 16));
			if (peer == null)
				send(simpleMsg(CNT.MSG_NOT_FOUND), from);
			else if (type == CNT.SIMPLEMSG)
				send(simpleMsg(text(in, 128)), peer.addr);
			else
				send(in.array(), peer.addr);
		}
	}

	void send(byte[] msg, SocketAddress to) throws IOException {
		socket.send(new DatagramPacket(msg, LEN, to));
	}

	public static byte[] simpleMsg(String text) {
		ByteBuffer out = ByteBuffer.allocate(LEN).putInt(CNT.SIMPLEMSG);
		put(out, text, 128);
		return out.array();
	}

	/** Reads a zero-padded text field of len bytes. */
	public static String text(ByteBuffer in, int len) {
		byte[] b = new byte[len];
		in.get(b);
		int n = 0;
		while (n < len && b[n] != 0)
			n++;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	/** Writes text zero-padded to len bytes. */
	public static void put(ByteBuffer out, String text, int len) {
		byte[] b = new byte[len];
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, b, 0, Math.min(t.length, len));
		out.put(b);
	}

	public static void main(String[] args) throws Exception {
		new RelayServerStub().start();
		System.out.println("P2P relay stand-in on 127.0.0.1:" + CNT.P2P_SERVER_PORT);
		Thread.currentThread().join();
	}
}
