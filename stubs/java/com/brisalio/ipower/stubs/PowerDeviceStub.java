package com.brisalio.ipower.stubs;

import java.util.List;

/**
 * Stand-in (not the product's code) for IP power devices, a host these machines lack. Plays every
 * device of a data file on 127.0.0.1 until stopped:
 * java ... com.brisalio.ipower.stubs.PowerDeviceStub [stubs/devices.txt]
 */
public class PowerDeviceStub {
	public final List<Device> devices;
	HttpSide http;
	P2pSide p2p;
	MqttSide mqtt;
	public UdpSide udp;

	public PowerDeviceStub(String dataFile) throws Exception {
		devices = Device.load(dataFile);
	}

	/** Starts every side of the stand-in. */
	public PowerDeviceStub start() throws Exception {
		http = new HttpSide(devices).start();
		p2p = new P2pSide(devices).start();
		mqtt = new MqttSide(devices).start();
		(udp = new UdpSide(devices)).start();
		return this;
	}

	/** Stops every side. */
	public void stop() {
		if (http != null)
			http.stop();
		if (p2p != null)
			p2p.stop();
		if (mqtt != null)
			mqtt.stop();
		if (udp != null)
			udp.close();
	}

	public static void main(String[] args) throws Exception {
		PowerDeviceStub stub = new PowerDeviceStub(args.length > 0 ? args[0] : "stubs/devices.txt").start();
		System.out.println("power-device stand-in: " + stub.devices.size() + " devices on 127.0.0.1");
		Thread.currentThread().join();
	}
}
