package com.brisalio.ipower.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (not the product's code) for the directory server (IP server), a host these machines
 * lack. Serves TCP on 127.0.0.1:7878, one request a connection, each way a 4-byte big-endian
 * length and GBK text. "AVMSG_Q|text" finds the registered devices whose name holds the text (any
 * case), "AVMSG_M|mac" the one with that whole MAC. Reply: "count#record#record...", "0" when none
 * matches; a record is a data-file line (ten '|'-separated fields).
 * java ... com.brisalio.ipower.stubs.DirectoryServerStub [stubs/directory.txt]
 */
public class DirectoryServerStub {
	public static final int PORT = 7878;
	final List<String> m_records = new ArrayList<String>();
	ServerSocket m_server;

	public DirectoryServerStub(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				m_records.add(line);
	}

	public DirectoryServerStub start() throws IOException {
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread t = new Thread(this::serve, "directory-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try {
			m_server.close();
		} catch (IOException e) {
		}
	}

	void serve() {
		while (!m_server.isClosed()) {
			try (Socket s = m_server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] req = new byte[in.readInt()];
				in.readFully(req);
				byte[] rsp = answer(new String(req, "GBK")).getBytes("GBK");
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(rsp.length);
				out.write(rsp);
				out.flush();
			} catch (IOException e) {
				// a client gone, or stop(): the loop ends once the socket is closed
			}
		}
	}

	String answer(String request) {
		String[] req = request.split("\\|", 2);
		String key = req.length > 1 ? req[1] : "";
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String r : m_records) {
			String[] f = r.split("\\|", -1);
			boolean hit = req[0].equals("AVMSG_Q") ? f[1].toLowerCase().contains(key.toLowerCase())
					: req[0].equals("AVMSG_M") && f[2].equalsIgnoreCase(key);
			if (hit) {
				count++;
				sb.append('#').append(r);
			}
		}
		return count + sb.toString();
	}

	public static void main(String[] args) throws Exception {
		DirectoryServerStub stub = new DirectoryServerStub(args.length > 0 ? args[0] : "stubs/directory.txt").start();
		System.out.println("directory-server stand-in: " + stub.m_records.size() + " devices on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
