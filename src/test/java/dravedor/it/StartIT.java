/*
 * Deploys a fresh instance into Tomcat, with an extra jar placed under WEB-INF/dependencies before
 * start. It then checks that the jar is on the class path, that logging writes under the home
 * directory, and what the licence endpoint returns for an unlicensed install. Finally it checks
 * that stopping the instance clears the server's started flag.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** Deploy in Tomcat: TomcatListener starts the platform; undeploy stops it. */
public class StartIT {

	@Test
	public void deployServesLicenceInfoAndUndeployStopsTheServer() throws Exception {
		// Created without starting, so the webapp directory can be prepared first.
		DravedorInstance instance = new DravedorInstance("start", "");
		Path dependencies = Files.createDirectories(instance.webapp.resolve("WEB-INF/dependencies/ext"));
		// The jar holds one text resource; finding it by name later proves the directory is on the
		// webapp's class path.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dependencies.resolve("extra.jar")))) {
			jar.putNextEntry(new ZipEntry("dravedor-extra.txt"));
			jar.write("extra".getBytes());
		}
		instance.start();
		try {
			assertTrue(instance.isAvailable());
			// WEB-INF/dependencies jars are on the webapp's class path
			assertNotNull(instance.webappClassLoader().getResource("dravedor-extra.txt"));
			// log4j is configured from WEB-INF/config/log4j.properties, its relative file under the Dravedor home
			assertTrue(Files.exists(instance.home.resolve("logs/dravedor.log")));

			HttpResponse<String> response = instance.get("art/market/licenseInfo");
			assertEquals(200, response.statusCode());
			JSONObject license = JSONObject.parseObject(response.body());
			assertEquals("unlicensed", license.getString("status"));
			assertEquals("framework", license.getString("peoject"));
			assertNull(license.get("customer"));
			assertNull(license.get("signature"));
		} finally {
			// ServerStat is loaded through the webapp loader and read reflectively. The same stat
			// object is queried before and after stop, and doing this in finally stops the server
			// even when an assertion above fails.
			Class<?> serverStat = instance.webappClassLoader().loadClass("dravedor.erp.framework.core.ServerStat");
			Object stat = serverStat.getMethod("getStat").invoke(null);
			assertTrue((Boolean) serverStat.getMethod("isStarted").invoke(stat));
			instance.stop();
			assertFalse((Boolean) serverStat.getMethod("isStarted").invoke(stat));
		}
	}
}
