/*
 * Starts the shared run once per JVM. First a naming server comes up on a free port, then the OS
 * instance registers with it, then the master domain "alpha" starts with its own port and the test
 * package public key written into its configuration. start is synchronized and returns early once
 * nacos is set, so any test class can call it from its setup. A shutdown hook stops the domain,
 * then the OS, then the naming server.
 */
package dravedor.it;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.stubs.nacos.NacosNamingServer;

/**
 * The full run, started once for all tests of the JVM: the Nacos stand-in, an OS instance (its port from Tomcat)
 * and the master domain "alpha" (port configured, installing packages signed with the test key); stopped when the JVM
 * ends.
 */
public class Topology {
	static NacosNamingServer nacos;
	static DravedorInstance os;
	static DravedorInstance domain;

	static String osConfiguration() {
		// Must run after the naming server has started, since it reads that server's port.
		return "<os-configuration>\n<property name=\"nacos.serverAddr\" value=\"127.0.0.1:" + nacos.getPort() + "\"/>\n"
				+ "<property name=\"registry.networkInterface.ip\" value=\"127.0.0.1\"/>\n</os-configuration>\n";
	}

	static String domainConfiguration(String name, int port) {
		return "<domain-configuration>\n<property name=\"nacos.serverAddr\" value=\"127.0.0.1:" + nacos.getPort() + "\"/>\n"
				+ "<property name=\"domain.name\" value=\"" + name + "\"/>\n<property name=\"domain.master\" value=\"true\"/>\n"
				+ "<property name=\"registry.networkInterface.ip\" value=\"127.0.0.1\"/>\n"
				+ "<property name=\"registry.networkInterface.port\" value=\"" + port + "\"/>\n"
				+ "<property name=\"application.signature.publicKey\" value=\"" + Packages.keys.get("PUBLIC_KEY") + "\"/>\n</domain-configuration>\n";
	}

	static JSONObject registered(String serviceName) throws Exception {
		// Lists the instances under DEFAULT_GROUP and takes the first host; this fails when no
		// host is listed for the service.
		String url = "http://127.0.0.1:" + nacos.getPort() + "/nacos/v1/ns/instance/list?serviceName=DEFAULT_GROUP@@" + serviceName;
		String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		return JSON.parseObject(body).getJSONArray("hosts").getJSONObject(0);
	}

	static String accessToken(String serviceName) throws Exception {
		return registered(serviceName).getJSONObject("metadata").getString("access_token");
	}

	static synchronized void start() throws Exception {
		if (nacos != null)
			return;
		// Port 0 lets the server take a free port, which the configurations later read through
		// getPort.
		nacos = new NacosNamingServer(0).start();
		os = new DravedorInstance("os", osConfiguration()).start();
		// The domain is created before it is configured, so its port is known and can be written
		// into its own configuration.
		domain = new DravedorInstance("alpha", "");
		domain.configure(domainConfiguration("alpha", domain.port())).start();
		// If stopping the domain or the OS throws, the rest of the try is skipped, but the naming
		// server is still stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				domain.stop();
				os.stop();
			} catch (Exception e) {
				// the JVM ends either way
			}
			nacos.stop();
		}));
	}
}
