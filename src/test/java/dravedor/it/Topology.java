package dravedor.it;

import dravedor.stubs.nacos.NacosNamingServer;

/**
 * The full run, started once for all tests of the JVM: the Nacos stand-in, an OS instance (its port from Tomcat)
 * and the master domain "alpha" (port configured); stopped when the JVM ends.
 */
public class Topology {
	static NacosNamingServer nacos;
	static DravedorInstance os;
	static DravedorInstance domain;

	static String osConfiguration() {
		return "<os-configuration>\n<property name=\"nacos.serverAddr\" value=\"127.0.0.1:" + nacos.getPort() + "\"/>\n"
				+ "<property name=\"registry.networkInterface.ip\" value=\"127.0.0.1\"/>\n</os-configuration>\n";
	}

	static String domainConfiguration(String name, int port) {
		return "<domain-configuration>\n<property name=\"nacos.serverAddr\" value=\"127.0.0.1:" + nacos.getPort() + "\"/>\n"
				+ "<property name=\"domain.name\" value=\"" + name + "\"/>\n<property name=\"domain.master\" value=\"true\"/>\n"
				+ "<property name=\"registry.networkInterface.ip\" value=\"127.0.0.1\"/>\n"
				+ "<property name=\"registry.networkInterface.port\" value=\"" + port + "\"/>\n</domain-configuration>\n";
	}

	static synchronized void start() throws Exception {
		if (nacos != null)
			return;
		nacos = new NacosNamingServer(0).start();
		os = new DravedorInstance("os", osConfiguration()).start();
		domain = new DravedorInstance("alpha", "");
		domain.configure(domainConfiguration("alpha", domain.port())).start();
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
