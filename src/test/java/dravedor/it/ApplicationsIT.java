package dravedor.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvito.tools.util.RSAUtils;

import dravedor.stubs.nacos.NacosNamingServer;

/** Applications through the running program's ApplicationManager: signed packages, trial and licence, loading. */
public class ApplicationsIT {
	static NacosNamingServer nacos;
	static DravedorInstance instance;
	static Map<String, String> keys = RSAUtils.generateKeyPair();

	@BeforeClass
	public static void start() throws Exception {
		nacos = new NacosNamingServer(0).start();
		instance = new DravedorInstance("apps", "<os-configuration>\n<property name=\"nacos.serverAddr\" value=\"127.0.0.1:"
				+ nacos.getPort() + "\"/>\n<property name=\"registry.networkInterface.ip\" value=\"127.0.0.1\"/>\n"
				+ "<property name=\"application.signature.publicKey\" value=\"" + keys.get("PUBLIC_KEY") + "\"/>\n</os-configuration>\n").start();
		try (Connection database = instance.database(); Statement statement = database.createStatement()) {
			for (String table : new String[] { "ItTrialOrder", "ItToggleOrder", "ItLicenceOrder", "ItRemoveOrder", "ItStartOrder" })
				statement.execute("DROP TABLE IF EXISTS `" + table + "`");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		instance.stop();
		nacos.stop();
	}

	static Object platform(String className) throws Exception {
		return instance.call("dravedor.erp.framework.core.ObjectContainer", "getInstance", instance.webappClassLoader().loadClass(className));
	}

	static Object manager(String method, Object... args) throws Exception {
		return instance.invoke(platform("com.calvito.core.ApplicationManager"), method, args);
	}

	static Object application(String id, String property) throws Exception {
		return instance.invoke(manager("getApplication", id), property);
	}

	static boolean running(String id) throws Exception {
		return (Boolean) application(id, "isRuning");
	}

	static void zip(Path zip, Map<String, byte[]> entries) throws Exception {
		try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				output.putNextEntry(new ZipEntry(entry.getKey()));
				output.write(entry.getValue());
				output.closeEntry();
			}
		}
	}

	/** An application package of one table (its field referring to the given data type) and one class. */
	static File unsignedPackage(String id, String table, String refDataType) throws Exception {
		Path dir = Files.createDirectories(instance.home.resolve("packages"));
		String got = "<GOT><Enums/><DataTypes/><Tables><Table id=\"" + id + ".30100001\" name=\"" + table + "\" createdLayer=\"app\" modifiedLayer=\"app\">"
				+ "<TableFields><TableField id=\"" + id + ".30100001.1\" name=\"OrderNo\" type=\"String\"><Properties>"
				+ "<Property refentityid=\"" + refDataType + "\"><Name>Extends</Name><Value>UserId</Value></Property>"
				+ "<Property><Name>StringSize</Name><Value>30</Value></Property></Properties></TableField>"
				+ "<TableField id=\"" + id + ".30100001.2\" name=\"Amount\" type=\"Decimal\"><Properties><Property><Name>NumOfDecimals</Name>"
				+ "<Value>2</Value></Property></Properties></TableField></TableFields></Table></Tables>"
				+ "<Classes><Class id=\"" + id + ".40100001\" name=\"OrderService\" createdLayer=\"app\" modifiedLayer=\"app\"/></Classes></GOT>";
		Path app = dir.resolve(id + ".app");
		zip(app, Map.of("model/" + id + ".got", got.getBytes(StandardCharsets.UTF_8)));
		Path webpage = dir.resolve("webpage.zip");
		zip(webpage, Map.of("page/index.html", ("<html>" + id + "</html>").getBytes(StandardCharsets.UTF_8)));
		Path gpk = dir.resolve(id + ".gpk");
		zip(gpk, Map.of("Application.xml", ("<application><id>" + id + "</id><name>" + id + "</name><version>1.0</version><system>false</system><freeDay>30</freeDay>"
				+ "<extendProperties/></application>").getBytes(StandardCharsets.UTF_8),
				id + ".app", Files.readAllBytes(app), "webpage.zip", Files.readAllBytes(webpage), "logo.png", new byte[] { 1 }));
		return gpk.toFile();
	}

	/** The package, signed with ApplicationSignature (the .app and the web pages AES-encrypted, a logo added). */
	static File signedPackage(String id, String table, boolean system, int freeDay) throws Exception {
		File gpk = unsignedPackage(id, table, "20000001");
		instance.invoke(platform("com.calvito.tools.core.ApplicationSignature"), "signature", id, "应用" + id, "1.0", system, freeDay,
				null, Map.of("vendor", "it"), gpk, keys.get("PRIVATE_KEY"));
		return gpk;
	}

	static Set<String> columns(String table) throws Exception {
		Set<String> columns = new HashSet<>();
		try (Connection database = instance.database(); ResultSet rows = database.getMetaData().getColumns(database.getCatalog(), null, table, null)) {
			while (rows.next())
				columns.add(rows.getString("COLUMN_NAME"));
		}
		return columns;
	}

	static RuntimeException assertRefused(String message, String method, Object... args) throws Exception {
		try {
			manager(method, args);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			return e;
		}
		throw new AssertionError(message);
	}

	@Test
	public void installsASignedTrialApplication() throws Exception {
		assertEquals("it.trial", manager("installApplication", signedPackage("it.trial", "ItTrialOrder", false, 30), null));
		assertTrue(running("it.trial"));
		assertTrue((Boolean) application("it.trial", "isValidLicense"));
		assertEquals(30, application("it.trial", "getFreeDay"));
		assertEquals("it", ((Map<?, ?>) application("it.trial", "getExtendProperties")).get("vendor"));
		assertTrue(((List<?>) manager("getApplicationList")).stream().anyMatch(app -> {
			try {
				return "it.trial".equals(instance.invoke(app, "getId"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		assertEquals(Set.of("RecId", "OrderNo", "Amount"), columns("ItTrialOrder"));
		assertTrue(Files.isRegularFile(instance.home.resolve("layers/app/it.trial.gpk")));
		assertTrue(Files.readString(instance.home.resolve("layers/app/ApplicationRegistry")).contains("<id>it.trial</id>"));
		assertEquals("<html>it.trial</html>", Files.readString(instance.home.resolve("Project/Client/DravedorERP/apps/it.trial/index.html")));
		assertNotNull(instance.invoke(platform("dravedor.erp.gotmodel.gotnode.GOTManager"), "getEntity", "it.trial.40100001"));

		assertRefused("应用it.trial已安装，不允许重复安装", "installApplication", signedPackage("it.trial", "ItTrialOrder", false, 30), null);
	}

	@Test
	public void refusesUnsignedTamperedOrIncompatiblePackages() throws Exception {
		assertRefused("应用文件签名错误", "installApplication", unsignedPackage("it.unsigned", "ItUnsigned", "20000001"), null);

		File tampered = signedPackage("it.tampered", "ItTampered", false, 30);
		try (ZipFile zip = new ZipFile(tampered)) {
			byte[] descriptor = zip.getInputStream(zip.getEntry("Application.xml")).readAllBytes();
			Path copy = tampered.toPath().resolveSibling("tampered.gpk");
			Map<String, byte[]> entries = new java.util.HashMap<>();
			zip.stream().forEach(entry -> {
				try {
					entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			});
			entries.put("Application.xml", new String(descriptor, StandardCharsets.UTF_8).replace("<freeDay>30</freeDay>", "<freeDay>3000</freeDay>")
					.getBytes(StandardCharsets.UTF_8));
			zip(copy, entries);
			assertRefused("应用文件签名错误", "installApplication", copy.toFile(), null);
		}

		File incompatible = unsignedPackage("it.incompatible", "ItIncompatible", "29999999");
		instance.invoke(platform("com.calvito.tools.core.ApplicationSignature"), "signature", "it.incompatible", "应用", "1.0", false, 30,
				null, null, incompatible, keys.get("PRIVATE_KEY"));
		assertRefused("应用与数字化底座不兼容", "installApplication", incompatible, null);

		assertRefused("应用文件格式错误", "installApplication", instance.home.resolve("conf/Config.xml").toFile(), null);
		assertFalse(Files.exists(instance.home.resolve("layers/app/it.unsigned.gpk")));
	}

	@Test
	public void disableUnloadsAndEnableLoadsAgain() throws Exception {
		manager("installApplication", signedPackage("it.toggle", "ItToggleOrder", false, 30), null);
		manager("disableApplication", "it.toggle");
		assertFalse(running("it.toggle"));
		assertEquals("Disable", application("it.toggle", "getStatus").toString());
		assertNull(instance.invoke(platform("dravedor.erp.gotmodel.gotnode.GOTManager"), "getEntity", "it.toggle.30100001"));
		manager("enableApplication", "it.toggle");
		assertTrue(running("it.toggle"));
		assertEquals("Enable", application("it.toggle", "getStatus").toString());
	}

	@Test
	public void licenceKeysAreRefused() throws Exception {
		manager("installApplication", signedPackage("it.licence", "ItLicenceOrder", false, 30), null);
		byte[] registry = Files.readAllBytes(instance.home.resolve("layers/app/ApplicationRegistry"));
		String key = java.util.Base64.getEncoder().encodeToString(("<license><licenseVersion>1.0</licenseVersion><applicationId>it.licence"
				+ "</applicationId><startDate>2000/01/01</startDate><expiringDate>2999/12/31</expiringDate><signature>x</signature></license>")
						.getBytes(StandardCharsets.UTF_8));
		for (String refused : new String[] { key, "not a licence" }) {
			try {
				manager("changeLicenseKey", "it.licence", refused);
				fail(refused);
			} catch (RuntimeException e) {
				assertEquals("com.calvito.license.LicenseException", e.getClass().getName());
			}
		}
		assertArrayEquals(registry, Files.readAllBytes(instance.home.resolve("layers/app/ApplicationRegistry")));
		RuntimeException refused = assertRefused("应用安装异常：it.licensed.gpk", "installApplication", signedPackage("it.licensed", "ItLicensed", false, 0), key);
		assertEquals("com.calvito.license.LicenseException", refused.getCause().getClass().getName());
		assertFalse(Files.exists(instance.home.resolve("layers/app/it.licensed.gpk")));
	}

	@Test
	public void uninstallRemovesTheApplication() throws Exception {
		manager("installApplication", signedPackage("it.remove", "ItRemoveOrder", false, 30), null);
		manager("uninstallApplication", "it.remove");
		assertFalse(Files.exists(instance.home.resolve("layers/app/it.remove.gpk")));
		assertFalse(Files.readString(instance.home.resolve("layers/app/ApplicationRegistry")).contains("<id>it.remove</id>"));
		assertNull(instance.invoke(platform("dravedor.erp.gotmodel.gotnode.GOTManager"), "getEntity", "it.remove.30100001"));
		assertRefused("应用注册中心未发现应用【it.none】", "uninstallApplication", "it.none");
	}

	@Test
	public void startLoadsEnabledApplicationsWithAValidLicence() throws Exception {
		manager("installApplication", signedPackage("it.start", "ItStartOrder", false, 30), null);
		manager("installApplication", signedPackage("it.start.off", "ItStartOrder", false, 30), null);
		manager("disableApplication", "it.start.off");
		manager("installApplication", signedPackage("it.start.expired", "ItStartOrder", false, 0), null);
		manager("installApplication", signedPackage("it.start.system", "ItStartOrder", true, 0), null);
		assertFalse(running("it.start.expired"));
		assertFalse((Boolean) application("it.start.expired", "isValidLicense"));
		assertTrue((Boolean) application("it.start.system", "isValidLicense"));
		manager("installApplication", signedPackage("it.start.edited", "ItStartOrder", false, 30), null);
		Path registry = instance.home.resolve("layers/app/ApplicationRegistry");
		Files.writeString(registry, Files.readString(registry).replace("<name>应用it.start.edited</name>", "<name>edited</name>"));

		instance.restart();
		assertTrue(running("it.start"));
		assertFalse(running("it.start.off"));
		assertFalse(running("it.start.expired"));
		assertTrue(running("it.start.system"));
		assertRefused("【it.start.edited】注册信息无效", "getApplication", "it.start.edited");
	}
}
