// Stand-in for the Nacos naming server (not served by any registry): a small HTTP server answering the naming calls
// that nacos-client 1.4.6 makes, keeping instances in memory. Run alone: java ... NacosNamingServer [port], default 8848.
package dravedor.stubs.nacos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NacosNamingServer {
	private static final String BASE = "/nacos/v1/ns";

	/** namespace##group@@service -> ip:port -> instance */
	private final Map<String, Map<String, JSONObject>> services = new ConcurrentHashMap<>();
	private final HttpServer server;

	public NacosNamingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, this::handle);
	}

	public static void main(String[] args) throws IOException {
		NacosNamingServer server = new NacosNamingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848).start();
		System.out.println("Nacos naming stand-in on 127.0.0.1:" + server.getPort());
	}

	public NacosNamingServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		String method = exchange.getRequestMethod();
		Object answer;
		if (path.equals("/instance") && method.equals("POST")) {
			answer = register(params);
		} else if (path.equals("/instance") && method.equals("DELETE")) {
			instances(params).remove(params.get("ip") + ":" + params.get("port"));
			answer = "ok";
		} else if (path.equals("/instance/list")) {
			answer = list(params);
		} else if (path.equals("/instance/beat")) {
			JSONObject beat = JSON.parseObject(params.get("beat"));
			// A beat only looks up the instance and never refreshes or expires anything, so
			// registered instances stay listed and healthy until a DELETE. Nacos, by contrast,
			// marks an ephemeral instance unhealthy and then removes it once its beats stop.
			boolean known = beat != null && instances(params).containsKey(beat.getString("ip") + ":" + beat.getIntValue("port"));
			answer = new JSONObject().fluentPut("clientBeatInterval", 5000).fluentPut("lightBeatEnabled", false)
					.fluentPut("code", known ? 10200 : 20404);
		} else if (path.equals("/service/list")) {
			answer = serviceList(params);
		} else if (path.equals("/operator/metrics")) {
			answer = new JSONObject().fluentPut("status", "UP");
		} else {
			answer = null;
		}
		byte[] body = answer == null ? "not found".getBytes() : (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String register(Map<String, String> params) {
		JSONObject instance = new JSONObject();
		instance.put("instanceId", params.get("ip") + "#" + params.get("port") + "#" + params.getOrDefault("clusterName", "DEFAULT") + "#" + params.get("serviceName"));
		instance.put("ip", params.get("ip"));
		instance.put("port", Integer.parseInt(params.get("port")));
		instance.put("weight", Double.parseDouble(params.getOrDefault("weight", "1")));
		instance.put("healthy", Boolean.parseBoolean(params.getOrDefault("healthy", "true")));
		instance.put("enabled", Boolean.parseBoolean(params.getOrDefault("enable", "true")));
		instance.put("ephemeral", Boolean.parseBoolean(params.getOrDefault("ephemeral", "true")));
		instance.put("clusterName", params.getOrDefault("clusterName", "DEFAULT"));
		instance.put("serviceName", params.get("serviceName"));
		instance.put("metadata", params.containsKey("metadata") ? JSON.parseObject(params.get("metadata")) : new JSONObject());
		instances(params).put(params.get("ip") + ":" + params.get("port"), instance);
		return "ok";
	}

	private JSONObject list(Map<String, String> params) {
		boolean healthyOnly = Boolean.parseBoolean(params.get("healthyOnly"));
		List<JSONObject> hosts = new ArrayList<>();
		for (JSONObject instance : instances(params).values()) {
			if (!healthyOnly || instance.getBooleanValue("healthy"))
				hosts.add(instance);
		}
		return new JSONObject().fluentPut("name", params.get("serviceName"))
				.fluentPut("groupName", groupOf(params)).fluentPut("clusters", params.getOrDefault("clusters", ""))
				.fluentPut("cacheMillis", 3000).fluentPut("hosts", hosts)
				.fluentPut("lastRefTime", System.currentTimeMillis()).fluentPut("checksum", "")
				.fluentPut("allIPs", false).fluentPut("reachProtectionThreshold", false).fluentPut("valid", true);
	}

	private JSONObject serviceList(Map<String, String> params) {
		String prefix = namespaceOf(params) + "##" + groupOf(params) + "@@";
		List<String> names = new ArrayList<>();
		services.forEach((key, instances) -> {
			if (key.startsWith(prefix) && !instances.isEmpty())
				names.add(key.substring(prefix.length()));
		});
		names.sort(null);
		int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "10"));
		int from = Math.min(names.size(), (Integer.parseInt(params.getOrDefault("pageNo", "1")) - 1) * pageSize);
		return new JSONObject().fluentPut("count", names.size())
				.fluentPut("doms", names.subList(from, Math.min(names.size(), from + pageSize)));
	}

	/** The instances of the service named by serviceName ("group@@name" or "name" with groupName). */
	private Map<String, JSONObject> instances(Map<String, String> params) {
		String serviceName = params.get("serviceName");
		String name = serviceName.contains("@@") ? serviceName.substring(serviceName.indexOf("@@") + 2) : serviceName;
		return services.computeIfAbsent(namespaceOf(params) + "##" + groupOf(params) + "@@" + name, key -> new TreeMap<>());
	}

	private static String groupOf(Map<String, String> params) {
		String serviceName = params.getOrDefault("serviceName", "");
		if (serviceName.contains("@@"))
			return serviceName.substring(0, serviceName.indexOf("@@"));
		return params.getOrDefault("groupName", "DEFAULT_GROUP");
	}

	private static String namespaceOf(Map<String, String> params) {
		return params.getOrDefault("namespaceId", "public");
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
