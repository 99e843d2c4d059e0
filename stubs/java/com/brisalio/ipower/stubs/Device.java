/*
 * Holds the state of each simulated device. load reads it from "[MAC]" blocks of key=value lines,
 * and init turns the ";" lists into arrays, filling missing numbers with 0. The set methods take
 * the map built by params and change only the ports or inputs that map names, all under the
 * device's lock. A power cycle is kept as an end time per relay: relay() reads the stored state
 * inverted until that time, and setPower clears it. A paused or continued DO is stored as twice
 * its base mode plus 6 or 7, so pulse mode 2 paused is 10 and continued is 11. The clock is an
 * offset from system time, fixed when the file is read.
 */
package com.brisalio.ipower.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the product's code): the state of one IP power device that PowerDeviceStub
 * plays, loaded from a data file (stubs/devices.txt) of blocks headed "[MAC]" with key=value
 * lines. Every side of the stand-in (HTTP, UDP, MQTT, P2P) reads and changes this one state:
 * the set methods take the parameters of a command as params() splits them ("p62=1",
 * "mode1=2+pulse=5", ...), the same names on every transport, and each side only formats its
 * replies. Callers lock the device (synchronized) while they read several fields.
 */
public class Device {
	public final String mac;
	public final Map<String, String> props = new LinkedHashMap<String, String>();

	// Relays 1..n at index n-1 as last set; a port in a power cycle reads inverted until cycleEnd.
	public int[] relays;
	long[] cycleEnd;
	public String[] portNames, currents;
	public String temperature;
	public int[] usb;
	/** Schedules in device order, each {33-character entry after the index, 31-character cycle times}. */
	public final List<String[]> schedules = new ArrayList<String[]>();
	long clockOffset;
	// DI 1..4 (names also list the special DIs), their level, events per relay and repeat.
	public String[] diNames;
	public int[] diLevel, diRepeat;
	public int[][] diEvent;
	// DO outputs: mode (0 off, 1 on, 2 pulse, 3 frequency, 4 PWM; 10/12/14 paused, 11/13/15 continued).
	public String[] doNames;
	public int[] doMode, doPeriod, doPulse, doPulseLeft, doFreq;
	public int pwmFreq, pwmWidth;
	// Special DI 5 and 6: mode, level, event, tachometer high/low, meter reading, count target, tally.
	public int[] spMode, spLevel, spEvent, spHigh, spLow, spMeter, spCount, spTally, spFilter, spRepeat;

	public Device(String mac) {
		this.mac = mac;
	}

	public String get(String key) {
		return props.get(key);
	}

	public int getInt(String key) {
		return Integer.parseInt(props.get(key));
	}

	String[] strs(String key) {
		String v = props.get(key);
		return v == null || v.isEmpty() ? new String[0] : v.split(";", -1);
	}

	/** The key's ";" list as n numbers (n < 0: as many as listed); missing ones are 0. */
	int[] ints(String key, int n) {
		String[] s = strs(key);
		int[] a = new int[n < 0 ? s.length : n];
		for (int i = 0; i < a.length && i < s.length; i++)
			a[i] = Integer.parseInt(s[i].trim());
		return a;
	}

	/** Builds the state from the data file's keys. */
	void init() {
		relays = ints("relays", -1);
		cycleEnd = new long[relays.length];
		portNames = strs("port_names");
		currents = strs("currents");
		temperature = get("temperature");
		usb = ints("usb", -1);
		for (int i = 1; get("schedule" + i) != null; i++)
			schedules.add(new String[] { get("schedule" + i), "000;000;000;000;000;000;000;000" });
		try {
			if (get("clock") != null)
				clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(get("clock")).getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		diLevel = ints("di_level", -1);
		diNames = strs("di_names");
		diRepeat = ints("di_repeat", diLevel.length);
		diEvent = new int[diLevel.length][relays.length];
		doNames = strs("do_names");
		int n = doNames.length;
		doMode = ints("do_mode", n);
		doPeriod = new int[n];
		doPulse = new int[n];
		doPulseLeft = new int[n];
		doFreq = new int[n];
		pwmFreq = 1;
		pwmWidth = 10;
		spMode = ints("spdi_mode", -1);
		n = spMode.length;
		spLevel = ints("spdi_level", n);
		spEvent = new int[n];
		spHigh = ints("spdi_high", n);
		spLow = ints("spdi_low", n);
		spMeter = ints("spdi_meter", n);
		spCount = ints("spdi_count", n);
		spTally = ints("spdi_tally", n);
		spFilter = new int[n];
		spRepeat = new int[n];
	}

	/** A command's parameters: "cmd=setdo+mode1=2+pulse=5" gives cmd, mode1 and pulse. */
	public static Map<String, String> params(String text) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String kv : text.split("[&+ ]"))
			if (kv.indexOf('=') > 0)
				p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		return p;
	}

	public static String join(int[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++)
			sb.append(i > 0 ? ";" : "").append(a[i]);
		return sb.toString();
	}

	public static String join(String[] a) {
		return String.join(";", a);
	}

	/** Relay state of port 1..n as it reads now. */
	public synchronized int relay(int port) {
		return relays[port - 1] ^ (System.currentTimeMillis() < cycleEnd[port - 1] ? 1 : 0);
	}

	/** p6N=0/1 switches port N; power=hex sets every port from a bit mask (port 1 in bit 0). */
	public synchronized void setPower(Map<String, String> p) {
		for (int n = 1; n <= relays.length; n++) {
			String v = p.containsKey("power") ? "" + ((Integer.parseInt(p.get("power"), 16) >> (n - 1)) & 1) : p.get("p6" + n);
			if (v != null) {
				relays[n - 1] = Integer.parseInt(v);
				cycleEnd[n - 1] = 0;
			}
		}
	}

	/** p6N=t inverts port N for t seconds. */
	public synchronized void powerCycle(Map<String, String> p) {
		for (int n = 1; n <= relays.length; n++)
			if (p.get("p6" + n) != null)
				cycleEnd[n - 1] = System.currentTimeMillis() + 1000L * Integer.parseInt(p.get("p6" + n));
	}

	/** urN=0/1 switches USB port N. */
	public synchronized void setUsb(Map<String, String> p) {
		for (int n = 1; n <= usb.length; n++)
			if (p.get("ur" + n) != null)
				usb[n - 1] = Integer.parseInt(p.get("ur" + n));
	}

	/** schedule=NN+33 characters, cycle_time=31: replaces schedule NN (1-based), or adds one past the end. */
	public synchronized void setSchedule(Map<String, String> p) {
		String s = p.get("schedule");
		String[] entry = { s.substring(2), p.containsKey("cycle_time") ? p.get("cycle_time") : "000;000;000;000;000;000;000;000" };
		int i = Integer.parseInt(s.substring(0, 2)) - 1;
		if (i >= 0 && i < schedules.size())
			schedules.set(i, entry);
		else if (i >= 0 && schedules.size() < 30)
			schedules.add(entry);
	}

	/** Deletes the schedule at row (0-based), as the app's list shows it. */
	public synchronized void deleteSchedule(int row) {
		if (row >= 0 && row < schedules.size())
			schedules.remove(row);
	}

	/** The device clock, "yyyy-MM-dd HH:mm:ss". */
	public synchronized String clock() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + clockOffset);
	}

	/** eventN=0..3 (none, off, on, cycle) for relay N when DI di (1-based) triggers. */
	public synchronized void setDiAction(int di, Map<String, String> p) {
		for (int n = 1; n <= relays.length; n++)
			if (p.get("event" + n) != null)
				diEvent[di - 1][n - 1] = Integer.parseInt(p.get("event" + n));
	}

	/** repeatN=times for DI N. */
	public synchronized void setDiRepeat(Map<String, String> p) {
		for (int n = 1; n <= diRepeat.length; n++)
			if (p.get("repeat" + n) != null)
				diRepeat[n - 1] = Integer.parseInt(p.get("repeat" + n));
	}

	/** modeN=mode with pulse=, freq=, pfreq=, pwidth=; mode 128 pauses and 192 continues a running output. */
	public synchronized void setDo(Map<String, String> p) {
		for (int i = 0; i < doMode.length; i++) {
			if (p.get("mode" + (i + 1)) == null)
				continue;
			int mode = Integer.parseInt(p.get("mode" + (i + 1)));
			int base = doMode[i] < 10 ? doMode[i] : (doMode[i] - 6) / 2;
			if (mode == 0x80 || mode == 0xC0) {
				if (base >= 2)
					doMode[i] = 2 * base + (mode == 0x80 ? 6 : 7);
			} else
				doMode[i] = mode;
			if (p.get("pulse") != null)
				doPulse[i] = doPulseLeft[i] = Integer.parseInt(p.get("pulse"));
			if (p.get("freq") != null)
				doFreq[i] = Integer.parseInt(p.get("freq"));
			if (p.get("pfreq") != null)
				pwmFreq = Integer.parseInt(p.get("pfreq"));
			if (p.get("pwidth") != null)
				pwmWidth = Integer.parseInt(p.get("pwidth"));
		}
	}

	/** timeN=code: pulse width of DO N (0 = 0.5 ms ... 8 = 2 s). */
	public synchronized void setDoPeriod(Map<String, String> p) {
		for (int n = 1; n <= doPeriod.length; n++)
			if (p.get("time" + n) != null)
				doPeriod[n - 1] = Integer.parseInt(p.get("time" + n));
	}

	/** modeN=mode for special DI N (1 = DI5) with hfreq=/lfreq= (tachometer) or count=/rep= (tally). */
	public synchronized void setSpdi(Map<String, String> p) {
		for (int i = 0; i < spMode.length; i++) {
			if (p.get("mode" + (i + 1)) == null)
				continue;
			spMode[i] = Integer.parseInt(p.get("mode" + (i + 1)));
			if (p.get("hfreq") != null)
				spHigh[i] = Integer.parseInt(p.get("hfreq"));
			if (p.get("lfreq") != null)
				spLow[i] = Integer.parseInt(p.get("lfreq"));
			if (p.get("count") != null)
				spCount[i] = Integer.parseInt(p.get("count"));
			if (p.get("rep") != null)
				spRepeat[i] = Integer.parseInt(p.get("rep"));
		}
	}

	/** filter5=/filter6= 0/1: debounce filter of DI5/DI6. */
	public synchronized void setFilter(Map<String, String> p) {
		for (int i = 0; i < spFilter.length; i++)
			if (p.get("filter" + (i + 5)) != null)
				spFilter[i] = Integer.parseInt(p.get("filter" + (i + 5)));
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
		for (Device dev : devices)
			dev.init();
		return devices;
	}
}
