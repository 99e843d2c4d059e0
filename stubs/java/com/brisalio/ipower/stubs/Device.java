package com.brisalio.ipower.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the product's code): the state of one IP power device that PowerDeviceStub
 * plays, loaded from a data file (stubs/devices.txt) of blocks headed "[MAC]" with key=value
 * lines. Every side of the stand-in (HTTP, UDP, MQTT, P2P) reads and changes this one state.
 */
public class Device {
	public final String mac;
	public final Map<String, String> props = new LinkedHashMap<String, String>();

	public Device(String mac) {
		this.mac = mac;
	}

	public String get(String key) {
		return props.get(key);
	}

	public int getInt(String key) {
		return Integer.parseInt(props.get(key));
	}

	public static List<Device> load(String path) throws IOException {
		List<Device> devices = new ArrayList<Device>();
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			Device dev = null;
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				if (line.startsWith("[")) {
					dev = new Device(line.substring(1, line.indexOf(']')));
					devices.add(dev);
				} else if (dev != null && line.indexOf('=') > 0) {
					dev.props.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} finally {
			in.close();
		}
		return devices;
	}
}
