// Stand-in for the HA source device's REST service (/rest/haproxy/*), which the appliance itself
// serves. It keeps the cluster's members in memory; all calls but register take PASSWORD as auth.
// Start: java -cp stubs/target/classes HaSourceStub PORT USER PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HaSourceStub {
	private static final String[] REQUIRED = { "user", "passwd", "vip", "interf", "dataIP" };
	private static final List<Map<String, String>> members = new ArrayList<Map<String, String>>();
	private static String user;
	private static String password;

	public static void main(String[] args) throws IOException {
		user = args[1];
		password = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/rest/haproxy/", HaSourceStub::handle);
		server.start();
		System.out.println("HaSourceStub listening on " + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body = "";
		if (path.endsWith("/register")) {
			status = register(form, caller);
		} else if (!password.equals(form.get("auth"))) {
			status = 401;
		} else if (path.endsWith("/unregister")) {
			status = members.removeIf(m -> m.get("Device").equals(caller)) ? 200 : 404;
		} else if (path.endsWith("/getmemberlist")) {
			body = memberList();
		} else if (path.endsWith("/gethaconfig")) {
			body = haConfig();
			status = members.isEmpty() ? 404 : 200;
		} else {
			status = 404;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static int register(Map<String, String> form, String caller) {
		for (String field : REQUIRED) {
			if (form.getOrDefault(field, "").isEmpty()) {
				return 400;
			}
		}
		if (!form.get("user").equals(user) || !form.get("passwd").equals(password)) {
			return 401;
		}
		for (Map<String, String> member : members) {
			if (member.get("DataIP").equals(form.get("dataIP"))) {
				return 409;
			}
		}
		Map<String, String> member = new LinkedHashMap<String, String>();
		member.put("Device", caller);
		member.put("Protocol", form.getOrDefault("protocol", ""));
		member.put("Port", form.getOrDefault("port", ""));
		member.put("VirtualIP", form.get("vip"));
		member.put("VirtualIP6", form.getOrDefault("vip6", ""));
		member.put("Interface", form.get("interf"));
		member.put("DataIP", form.get("dataIP"));
		member.put("DataIP6", form.getOrDefault("dataIP6", ""));
		members.add(member);
		return 200;
	}

	private static String memberList() {
		StringBuilder json = new StringBuilder("{\"deviceList\":[");
		for (Map<String, String> member : members) {
			json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
			for (Map.Entry<String, String> e : member.entrySet()) {
				json.append(json.charAt(json.length() - 1) == '{' ? "" : ",").append('"').append(e.getKey())
						.append("\":\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	/** One vrrp_instance VI_n per virtual IP of the members, VirtualIP first, then VirtualIP6 where set. */
	private static String haConfig() {
		Map<String, String> interfaces = new LinkedHashMap<String, String>();
		for (Map<String, String> member : members) {
			for (String key : new String[] { "VirtualIP", "VirtualIP6" }) {
				if (!member.get(key).isEmpty()) {
					interfaces.putIfAbsent(member.get(key), member.get("Interface"));
				}
			}
		}
		StringBuilder conf = new StringBuilder();
		int n = 1;
		for (Map.Entry<String, String> vip : interfaces.entrySet()) {
			conf.append("vrrp_instance VI_").append(n).append(" {\n    state BACKUP\n    interface ")
					.append(vip.getValue()).append("\n    virtual_router_id ").append(50 + n)
					.append("\n    priority 100\n    virtual_ipaddress {\n        ").append(vip.getKey())
					.append("\n    }\n    notify /etc/keepalived/sendHaProxyEvent_VI_").append(n).append(".sh\n}\n");
			n++;
		}
		return conf.toString();
	}
}
