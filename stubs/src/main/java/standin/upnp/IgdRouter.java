/*
 * Stand-in for a UPnP Internet Gateway Device (a NAT router), for the UPnP port mapping of the
 * server (RouterCtrl, commands portmap/routerinfo) on loopback:
 *   java standin.upnp.IgdRouter [external-address]
 * and point the server at it with net.upnp.use=on, net.ip-gw=127.0.0.1, net.upnp.multicast=off.
 */
package standin.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers SSDP M-SEARCH on 127.0.0.1:1900 (unicast), serves its device description over HTTP and
 * runs the WANIPConnection:1 actions the control point sends: AddPortMapping, DeletePortMapping,
 * GetExternalIPAddress, GetGenericPortMappingEntry, GetSpecificPortMappingEntry, GetStatusInfo,
 * GetConnectionTypeInfo, GetNATRSIPStatus. Mappings live in memory ("UDP:5060" -> fields).
 */
public class IgdRouter extends Thread {
	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";

	public final Map<String, Map<String, String>> mappings = new LinkedHashMap<>();
	private final String externalAddress;
	private final DatagramSocket ssdp;
	private final HttpServer http;

	public IgdRouter(String externalAddress) throws Exception {
		this.externalAddress = externalAddress;
		InetAddress lo = InetAddress.getLoopbackAddress();
		ssdp = new DatagramSocket(new InetSocketAddress(lo, 1900));
		http = HttpServer.create(new InetSocketAddress(lo, 0), 5);
		http.createContext("/rootDesc.xml", this::description);
		http.createContext("/ctl/IPConn", this::control);
		http.start();
		setDaemon(true);
	}

	public String getLocation() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml";
	}

	public void close() {
		ssdp.close();
		http.stop(0);
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				Matcher m = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(req);
				if (!req.startsWith("M-SEARCH") || !m.find()) continue;
				String st = m.group(1);
				if (!st.equals(SERVICE) && !st.equals("upnp:rootdevice") && !st.equals("ssdp:all")) continue;
				byte[] res = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + st
					+ "\r\nUSN: uuid:igd-standin-1::" + st + "\r\nSERVER: standin/1.0 UPnP/1.0 IGD/1.0\r\nLOCATION: "
					+ getLocation() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				ssdp.send(new DatagramPacket(res, res.length, p.getSocketAddress()));
			} catch (Exception e) {
				// closed or bad packet
			}
		}
	}

	void reply(HttpExchange x, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(b);
		}
	}

	void description(HttpExchange x) throws java.io.IOException {
		reply(x, 200, "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
			+ "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
			+ "<friendlyName>IGD stand-in</friendlyName><manufacturer>standin</manufacturer><UDN>uuid:igd-standin-1</UDN>"
			+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><UDN>uuid:igd-standin-2</UDN>"
			+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><UDN>uuid:igd-standin-3</UDN>"
			+ "<serviceList><service><serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
			+ "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
			+ "</device></deviceList></device></deviceList></device></root>\r\n");
	}

	synchronized void control(HttpExchange x) throws java.io.IOException {
		String soapAction = x.getRequestHeaders().getFirst("SOAPAction");
		String action = soapAction == null ? "" : soapAction.replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> in = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(body);
		while (m.find()) in.put(m.group(1), m.group(2));
		Map<String, String> out = new LinkedHashMap<>();
		String key = in.get("NewProtocol") + ":" + in.get("NewExternalPort");
		switch (action) {
		case "GetExternalIPAddress":
			out.put("NewExternalIPAddress", externalAddress);
			break;
		case "AddPortMapping":
			Map<String, String> old = mappings.get(key);
			if (old != null && !old.get("NewInternalClient").equals(in.get("NewInternalClient"))) {
				fault(x, 718, "ConflictInMappingEntry");
				return;
			}
			mappings.put(key, in);
			break;
		case "DeletePortMapping":
			if (mappings.remove(key) == null) {
				fault(x, 714, "NoSuchEntryInArray");
				return;
			}
			break;
		case "GetSpecificPortMappingEntry":
		case "GetGenericPortMappingEntry":
			Map<String, String> e;
			if (action.equals("GetSpecificPortMappingEntry")) {
				e = mappings.get(key);
			} else {
				List<Map<String, String>> list = new ArrayList<>(mappings.values());
				int i = Integer.parseInt(in.getOrDefault("NewPortMappingIndex", "-1"));
				e = (i >= 0 && i < list.size()) ? list.get(i) : null;
			}
			if (e == null) {
				fault(x, action.startsWith("GetSpecific") ? 714 : 713, "NoSuchEntryInArray");
				return;
			}
			for (String k : new String[] {"NewRemoteHost", "NewExternalPort", "NewProtocol", "NewInternalPort",
					"NewInternalClient", "NewEnabled", "NewPortMappingDescription", "NewLeaseDuration"}) {
				if (action.equals("GetGenericPortMappingEntry") || !k.matches("NewRemoteHost|NewExternalPort|NewProtocol"))
					out.put(k, e.getOrDefault(k, ""));
			}
			break;
		case "GetStatusInfo":
			out.put("NewConnectionStatus", "Connected");
			out.put("NewLastConnectionError", "ERROR_NONE");
			out.put("NewUptime", "0");
			break;
		case "GetConnectionTypeInfo":
			out.put("NewConnectionType", "IP_Routed");
			out.put("NewPossibleConnectionTypes", "IP_Routed");
			break;
		case "GetNATRSIPStatus":
			out.put("NewRSIPAvailable", "0");
			out.put("NewNATEnabled", "1");
			break;
		default:
			fault(x, 401, "Invalid Action");
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + SERVICE + "\">");
		for (Map.Entry<String, String> o : out.entrySet()) {
			sb.append('<').append(o.getKey()).append('>').append(o.getValue()).append("</").append(o.getKey()).append('>');
		}
		sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>\r\n");
		reply(x, 200, sb.toString());
	}

	void fault(HttpExchange x, int code, String desc) throws java.io.IOException {
		reply(x, 500, "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
			+ "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
			+ "</errorCode><errorDescription>" + desc + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>\r\n");
	}

	public static void main(String[] args) throws Exception {
		IgdRouter r = new IgdRouter(args.length > 0 ? args[0] : "127.0.0.1");
		r.start();
		System.out.println("IGD stand-in: SSDP 127.0.0.1:1900, description " + r.getLocation());
		while (true) {
			Thread.sleep(10000);
			synchronized (r) {
				System.out.println("mappings: " + r.mappings.keySet());
			}
		}
	}
}
