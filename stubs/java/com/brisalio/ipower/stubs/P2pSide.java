package com.brisalio.ipower.stubs;

import com.brisalio.ipower.CNT;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the product's code): the P2P side of the IP power devices PowerDeviceStub plays.
 * Every device with a "p2p" key (RALINK or TIFA, the dialect it speaks) logs in to the relay
 * server on 127.0.0.1 (RelayServerStub's scheme) under its MAC from a UDP socket of its own, again
 * every 10 s, and answers a P2PCONTROL whose user and password are its own with a P2PACK from
 * the shared Device state, in the forms the app's cnt* parsers read; other credentials get
 * SIMPLEMSG "UnAuthorization".
 * RALINK: cmd=getpower, cmd=setpower&p6N=0/1..., cmd=setpowercycle&p6N=t give "p61=1,p62=0,...";
 * cmd=gettemp gives "temperature=26.5"; cmd=getcurrent gives "c61=0.52,c62=0.00,...".
 * TIFA: getinfo, and "S" + two hex digits (port 1 in bit 0) that sets every port, give
 * "<one digit a port, port 8 first>,name,version,MAC".
 */
public class P2pSide {
	final List<Device> devices = new ArrayList<Device>();
	final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

	public P2pSide(List<Device> all) {
		for (Device dev : all)
			if (dev.get("p2p") != null)
				devices.add(dev);
	}

	public P2pSide start() throws IOException {
		for (final Device dev : devices) {
			final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			socket.setSoTimeout(10000);
			sockets.add(socket);
			login(dev, socket);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					DatagramPacket p = new DatagramPacket(new byte[RelayServerStub.LEN], RelayServerStub.LEN);
					while (!socket.isClosed()) {
						try {
							p.setLength(RelayServerStub.LEN);
							socket.receive(p);
							handle(dev, socket, ByteBuffer.wrap(p.getData()));
						} catch (SocketTimeoutException e) {
							login(dev, socket);
						} catch (IOException e) {
							// closed by stop()
						}
					}
				}
			}, "p2p-" + dev.mac);
			t.setDaemon(true);
			t.start();
		}
		return this;
	}

	public void stop() {
		for (DatagramSocket socket : sockets)
			socket.close();
	}

	static void login(Device dev, DatagramSocket socket) {
		ByteBuffer out = ByteBuffer.allocate(RelayServerStub.LEN).putInt(CNT.LOGIN);
		RelayServerStub.put(out, dev.get("p2p"), 32);
		RelayServerStub.put(out, dev.get("name"), 32);
		RelayServerStub.put(out, dev.mac, 16);
		RelayServerStub.put(out, "127.0.0.1", 20);
		out.putInt(socket.getLocalPort());
		send(socket, out);
	}

	/** Answers one P2PCONTROL [type][sender 16][peer 16][user 64][password 64][text 340]. */
	static void handle(Device dev, DatagramSocket socket, ByteBuffer in) {
		if (in.getInt() != CNT.P2PCONTROL)
			return;
		String sender = RelayServerStub.text(in, 16);
		RelayServerStub.text(in, 16);
		String user = RelayServerStub.text(in, 64);
		String password = RelayServerStub.text(in, 64);
		boolean auth = user.equals(dev.get("user")) && password.equals(dev.get("password"));
		String text = RelayServerStub.text(in, 340);
		String ack = auth ? answer(dev, text) : CNT.MSG_WRONG_AUTH;
		if (ack == null)
			return;
		ByteBuffer out = ByteBuffer.allocate(RelayServerStub.LEN).putInt(auth ? CNT.P2PACK : CNT.SIMPLEMSG);
		RelayServerStub.put(out, dev.mac, 16);
		RelayServerStub.put(out, sender, 16);
		RelayServerStub.put(out, ack, 256);
		send(socket, out);
	}

	/** Carries out one control text and gives the reply, or null for a text the device does not know. */
	static String answer(Device dev, String text) {
		Map<String, String> p = Device.params(text);
		synchronized (dev) {
			if (dev.get("p2p").equals("TIFA")) {
				if (text.matches("S[0-9a-fA-F]{2}")) {
					p.put("power", text.substring(1));
					dev.setPower(p);
				} else if (!text.equals("getinfo"))
					return null;
				StringBuilder digits = new StringBuilder();
				for (int n = 8; n >= 1; n--)
					digits.append(n <= dev.relays.length ? dev.relay(n) : 0);
				return digits + "," + dev.get("name") + "," + dev.get("version") + "," + dev.mac;
			}
			String cmd = String.valueOf(p.get("cmd"));
			if (cmd.equals("setpower"))
				dev.setPower(p);
			else if (cmd.equals("setpowercycle"))
				dev.powerCycle(p);
			else if (cmd.equals("gettemp"))
				return "temperature=" + dev.temperature;
			else if (cmd.equals("getcurrent"))
				return HttpSide.list("c6", "", dev.currents);
			else if (!cmd.equals("getpower"))
				return null;
			return HttpSide.power(dev);
		}
	}

	static void send(DatagramSocket socket, ByteBuffer out) {
		try {
			socket.send(new DatagramPacket(out.array(), RelayServerStub.LEN, InetAddress.getLoopbackAddress(), CNT.P2P_SERVER_PORT));
		} catch (IOException e) {
			// closed by stop()
		}
	}
}
