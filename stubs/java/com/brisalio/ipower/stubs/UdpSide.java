package com.brisalio.ipower.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the product's code): the LAN UDP side of the IP power devices that PowerDeviceStub
 * plays. Listens on the LAN broadcast 127.255.255.255:10000 and answers to the sender's port 9999:
 * "IPQUERY,0" with one line a device, and the update, reset and reboot commands of the README's
 * scheme by applying them to the device named by MAC after checking user and password.
 */
public class UdpSide extends Thread {
	static final String BROADCAST = "127.255.255.255";
	static final int PORT = 10000;
	static final int REPLY_PORT = 9999;
	static final char[] SEED_OLD = { 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88 };
	static final char[] SEED_NEW = { 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6, 0x97, 0x88 };

	final List<Device> m_devices;
	final Map<Device, Map<String, String>> m_defaults = new HashMap<Device, Map<String, String>>();
	/** Reboots each device went through. */
	public final Map<Device, Integer> m_reboots = new HashMap<Device, Integer>();
	DatagramSocket m_socket;

	public UdpSide(List<Device> devices) throws IOException {
		m_devices = devices;
		for (Device dev : devices)
			m_defaults.put(dev, new LinkedHashMap<String, String>(dev.props));
		m_socket = new DatagramSocket(new InetSocketAddress(BROADCAST, PORT));
		setDaemon(true);
	}

	public void close() {
		m_socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		while (!m_socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				m_socket.receive(packet);
				String cmd = new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
				String[] info = cmd.split(",", -1);
				if (!info[0].equals("IPQUERY") || info.length < 2)
					continue;
				if (info[1].equals("0")) {
					for (Device dev : m_devices)
						reply(packet.getAddress(), dev, "0", null);
					continue;
				}
				for (Device dev : m_devices)
					if (info.length > 4 && info[2].replace("-", "").equalsIgnoreCase(dev.mac))
						reply(packet.getAddress(), dev, info[1], apply(dev, info) ? "success" : "failed");
			} catch (Exception e) {
				if (!m_socket.isClosed())
					System.err.println("udp side: " + e);
			}
		}
	}

	/** Applies command info (prefix, operation, MAC, values..., user, encrypted password). */
	boolean apply(Device dev, String[] info) {
		int n = info.length;
		char[] seed = dev.get("version").isEmpty() ? SEED_OLD : SEED_NEW;
		StringBuilder pwd = new StringBuilder();
		for (int i = 0; i < info[n - 1].length(); i++)
			pwd.append((char) ((info[n - 1].charAt(i) ^ seed[i % 8]) & 0xff));
		if (!info[n - 2].equals(dev.get("user")) || !pwd.toString().equals(dev.get("password")))
			return false;
		String[] keys;
		switch (Integer.parseInt(info[1])) {
		case 1: keys = new String[] { "ip", "netmask", "gateway" }; break;
		case 2: keys = new String[] { "dhcp" }; break;
		case 3: keys = new String[] { "name" }; break;
		case 4: keys = new String[] { "http_port" }; break;
		case 6: keys = new String[] { "name", "ip", "netmask", "gateway", "http_port", "dhcp" }; break;
		case 7: dev.props.putAll(m_defaults.get(dev)); return true;
		case 8: m_reboots.put(dev, m_reboots.containsKey(dev) ? m_reboots.get(dev) + 1 : 1); return true;
		default: return false;
		}
		if (n != keys.length + 5)
			return false;
		for (int i = 0; i < keys.length; i++)
			dev.props.put(keys[i], keys[i].equals("dhcp") ? (info[3 + i].equalsIgnoreCase("OFF") ? "off" : "on") : info[3 + i]);
		return true;
	}

	/** Query reply (result null) or command reply, in the form the app's addInfo/checkInfo read. */
	void reply(InetAddress to, Device dev, String op, String result) throws IOException {
		String mac = dev.mac.replaceAll("(..)(?!$)", "$1-");
		String line = "IPREPLY," + op + "," + mac + "," + dev.get("ip") + ":" + dev.get("http_port") + ","
				+ dev.get("netmask") + "," + dev.get("gateway") + "," + dev.get("name") + ","
				+ (result == null ? "" : result + ",") + ("on".equals(dev.get("dhcp")) ? "1" : "0") + ","
				+ dev.get("version");
		byte[] data = line.getBytes("ISO-8859-1");
		DatagramSocket out = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		try {
			out.send(new DatagramPacket(data, data.length, to, REPLY_PORT));
		} finally {
			out.close();
		}
	}
}
