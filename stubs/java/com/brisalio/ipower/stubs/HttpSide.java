package com.brisalio.ipower.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the product's code): the HTTP side of the IP power devices PowerDeviceStub plays.
 * Each device listens on 127.0.0.1 at its http_port, takes only its user/password as basic auth
 * (401 otherwise) and serves the RALINK/ESP command URLs of IPDevice.getHttpCmdString, answering
 * in the text the app's parsers read. A set command changes the Device and answers with the
 * state it changed, in the form of the matching read.
 */
public class HttpSide {
	final List<HttpServer> servers = new ArrayList<HttpServer>();

	public HttpSide(List<Device> devices) throws IOException {
		for (final Device dev : devices) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", dev.getInt("http_port")), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					serve(dev, ex);
				}
			});
			servers.add(server);
		}
	}

	public HttpSide start() {
		for (HttpServer server : servers)
			server.start();
		return this;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	static void serve(Device dev, HttpExchange ex) throws IOException {
		String auth = "Basic " + Base64.getEncoder().encodeToString((dev.get("user") + ":" + dev.get("password")).getBytes(StandardCharsets.UTF_8));
		String text;
		int code = 200;
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + dev.get("name") + "\"");
			code = 401;
			text = "401 Unauthorized";
		} else {
			String query = ex.getRequestURI().getRawQuery();
			text = answer(dev, ex.getRequestURI().getPath(), query == null ? "" : query);
			if (text == null) {
				code = 404;
				text = "404 Not Found";
			}
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Carries out one command URL (path "/set.cmd" with cmd=..., or "/goform/name") and gives the reply, or null. */
	static String answer(Device dev, String path, String query) {
		Map<String, String> p = Device.params(query);
		String cmd = path.equals("/set.cmd") ? String.valueOf(p.get("cmd")) : path.startsWith("/goform/") ? path.substring(8) : "";
		synchronized (dev) {
			if (cmd.matches("sdiaction[1-4]")) {
				dev.setDiAction(cmd.charAt(9) - '0', p);
				return di(dev);
			}
			switch (cmd) {
			case "setpower":
			case "setallpower":
				dev.setPower(p);
				return power(dev);
			case "setpowercycle":
				dev.powerCycle(p);
				return power(dev);
			case "getpower":
				return power(dev);
			case "getpowername":
				return names(dev);
			case "gettemp":
				return "<p>temperature=" + dev.temperature + "</p>";
			case "getcurrent":
				return "<p>" + list("c6", "", dev.currents) + "</p>";
			case "setpower_usb":
				dev.setUsb(p);
				return usb(dev);
			case "getpower_usb":
				return usb(dev);
			case "setschedule":
				dev.setSchedule(p);
				return schedules(dev);
			case "delscheduleconfig":
				dev.deleteSchedule(Integer.parseInt(p.get("delschconfig")));
				return schedules(dev);
			case "getschedule11":
				return schedules(dev);
			case "gettime":
				return "time=" + dev.clock();
			case "setrepeat":
				dev.setDiRepeat(p);
				return di(dev);
			case "setdi":
				dev.setSpdi(p);
				return di(dev);
			case "setfilter":
				dev.setFilter(p);
				return di(dev);
			case "getdi":
				return di(dev);
			case "setdo":
				dev.setDo(p);
				return dos(dev);
			case "setperiod":
				dev.setDoPeriod(p);
				return dos(dev);
			case "getdo":
				return dos(dev);
			}
		}
		return null;
	}

	/** "prefixN" + suffix + "=value" for N = 1.., joined by ",": list("p6", "_name", names). */
	static String list(String prefix, String suffix, String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "," : "").append(prefix).append(i + 1).append(suffix).append('=').append(values[i]);
		return sb.toString();
	}

	/** Relay states, "p61=1,p62=0,...", as checkPowerStatus reads them. */
	public static String power(Device dev) {
		String[] states = new String[dev.relays.length];
		for (int n = 1; n <= states.length; n++)
			states[n - 1] = "" + dev.relay(n);
		return list("p6", "", states);
	}

	/** Port names, "p61_name=...,p62_name=...", as checkPowerName reads them. */
	public static String names(Device dev) {
		return list("p6", "_name", dev.portNames);
	}

	/** USB ports, "<p>ur_num=2,ur1=1,ur2=0</p>", as checkUsbPowerStatus reads them. */
	public static String usb(Device dev) {
		String[] states = Device.join(dev.usb).split(";");
		return "<p>ur_num=" + dev.usb.length + (dev.usb.length > 0 ? "," + list("ur", "", states) : "") + "</p>";
	}

	/**
	 * Schedules as checkSchedule reads them: "scheduleI=" + 2-digit index + 33 characters, then
	 * "scheduleIt=" + cycle times, for I = 0..; a free slot (35 zeros) follows while fewer than 30.
	 */
	public static String schedules(Device dev) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (; i < dev.schedules.size(); i++)
			sb.append(String.format("schedule%d=%02d%s&schedule%dt=%s&", i, i + 1, dev.schedules.get(i)[0], i, dev.schedules.get(i)[1]));
		if (i < 30)
			sb.append(String.format("schedule%d=%035d", i, 0));
		return sb.toString();
	}

	/** DI and special DI state, as checkDi and checkSPDi both read it from one reply. */
	public static String di(Device dev) {
		StringBuilder sb = new StringBuilder("diname=" + Device.join(dev.diNames) + "&di_level=" + Device.join(dev.diLevel));
		for (int i = 0; i < dev.diEvent.length; i++)
			sb.append("&di" + (i + 1) + "event=" + Device.join(dev.diEvent[i]));
		sb.append("&event_repeat=" + Device.join(dev.diRepeat) + "&dimode=" + Device.join(dev.spMode) + "&dilevel=" + Device.join(dev.spLevel) + "&dievent=");
		for (int i = 0; i < dev.spEvent.length; i++)
			sb.append(String.format(i > 0 ? ";%02x" : "%02x", dev.spEvent[i]));
		for (int i = 0; i < dev.spMode.length; i++)
			sb.append("&dimeter" + (i + 5) + "=" + dev.spHigh[i] + ";" + dev.spLow[i]);
		return sb + "&dimeter=" + Device.join(dev.spMeter) + "&dicount=" + Device.join(dev.spCount) + "&ditally=" + Device.join(dev.spTally)
				+ "&difilter=" + Device.join(dev.spFilter) + "&count_repeat=" + Device.join(dev.spRepeat);
	}

	/** DO state as checkDo reads it ("pulse=" before "dopulse=" and "freq=" before "pfreq=": it takes the first match). */
	public static String dos(Device dev) {
		return "doname=" + Device.join(dev.doNames) + "&domode=" + Device.join(dev.doMode) + "&period_time=" + Device.join(dev.doPeriod)
				+ "&pulse=" + Device.join(dev.doPulse) + "&freq=" + Device.join(dev.doFreq) + "&pfreq=" + dev.pwmFreq
				+ "&pwidth=" + dev.pwmWidth + "&dopulse=" + Device.join(dev.doPulseLeft);
	}
}
