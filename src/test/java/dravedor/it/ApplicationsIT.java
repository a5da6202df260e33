/*
 * Drives the platform's application manager inside one deployed instance, reaching it only by
 * reflection through DravedorInstance, and checks each result in the returned objects, on disk
 * under the instance home and in the database. Class setup starts a stub Nacos naming server and
 * deploys an instance whose configuration points at it and carries the public key from
 * Packages.keys for signature checks. It then drops the tables the tests create. All tests share
 * that one instance and its application registry, so each test installs its own application ids
 * and tables. The helpers wrap Packages and ApplicationManager calls, so a test reads as manager
 * operations followed by assertions.
 */
package dravedor.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvito.tools.util.RSAUtils;

import dravedor.stubs.nacos.NacosNamingServer;

/** Applications through the running program's ApplicationManager: signed packages, trial and licence, loading. */
public class ApplicationsIT {
	/**
	 * Shared by every test for the whole class, so state left by one test stays visible to the
	 * others; this covers installed applications and the ApplicationRegistry file.
	 */
	static NacosNamingServer nacos;
	static DravedorInstance instance;

	@BeforeClass
	public static void start() throws Exception {
		// Built with port 0, and the configuration below reads the port back through getPort, so
		// the server must be started before the instance is created.
		nacos = new NacosNamingServer(0).start();
		// The configuration names the stub as Nacos server and pins the registered address to
		// 127.0.0.1. It also sets the public key that installs are checked against: packages from
		// signedPackage are accepted, while the unsigned and edited packages in the tests are
		// refused.
		instance = new DravedorInstance("apps", "<os-configuration>\n<property name=\"nacos.serverAddr\" value=\"127.0.0.1:"
				+ nacos.getPort() + "\"/>\n<property name=\"registry.networkInterface.ip\" value=\"127.0.0.1\"/>\n"
				+ "<property name=\"application.signature.publicKey\" value=\"" + Packages.keys.get("PUBLIC_KEY") + "\"/>\n</os-configuration>\n").start();
		// Tables named after the tests' applications may remain in the database from an earlier
		// run. Dropping them first lets column assertions, such as the exact set checked after the
		// trial install, see only what this run creates.
		try (Connection database = instance.database(); Statement statement = database.createStatement()) {
			for (String table : new String[] { "ItTrialOrder", "ItToggleOrder", "ItLicenceOrder", "ItRemoveOrder", "ItStartOrder",
					"ItPlugOrder", "ItPlugExtra", "ItExtOrder", "ItUpdOrder", "ItUpdRef", "ItGenOrder" })
				statement.execute("DROP TABLE IF EXISTS `" + table + "`");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops the instance before the naming server its configuration points at.
		instance.stop();
		nacos.stop();
	}

	/**
	 * Returns the platform object for the class name as the webapp loads it; the manager and model
	 * lookups below go through it.
	 */
	static Object platform(String className) throws Exception {
		return Packages.platform(instance, className);
	}

	/**
	 * Builds a signed package for the id with one table, a system flag and a number of trial days.
	 * The second form takes the version, the model text and an optional classes jar directly.
	 */
	static File signedPackage(String id, String table, boolean system, int freeDay) throws Exception {
		return Packages.signedPackage(instance, id, table, system, freeDay);
	}

	static File signedPackage(String id, String version, String got, byte[] jar, boolean system, int freeDay) throws Exception {
		return Packages.signedPackage(instance, id, version, got, jar, system, freeDay);
	}

	static File file(String name, Map<String, byte[]> entries) throws Exception {
		return Packages.file(instance, name, entries);
	}

	/**
	 * Each manager call is matched by method name and the runtime types of the arguments in
	 * DravedorInstance.invoke. A null argument therefore only fits a non-primitive parameter, and
	 * an exception thrown by the manager reaches the caller unwrapped.
	 */
	static Object manager(String method, Object... args) throws Exception {
		return instance.invoke(platform("com.calvito.core.ApplicationManager"), method, args);
	}

	/**
	 * Fetches the application through getApplication on every call, so the answer reflects the
	 * manager's state after a disable, enable, update or restart.
	 */
	static Object application(String id, String property) throws Exception {
		return instance.invoke(manager("getApplication", id), property);
	}

	static boolean running(String id) throws Exception {
		return (Boolean) application(id, "isRuning");
	}

	static Set<String> columns(String table) throws Exception {
		return columns(instance, table);
	}

	/** The columns of the table in the instance's database. */
	static Set<String> columns(DravedorInstance instance, String table) throws Exception {
		Set<String> columns = new HashSet<>();
		// JDBC metadata lookup with the connection's catalog and the exact table name gives an
		// empty set, not an error, when the table does not exist.
		try (Connection database = instance.database(); ResultSet rows = database.getMetaData().getColumns(database.getCatalog(), null, table, null)) {
			while (rows.next())
				columns.add(rows.getString("COLUMN_NAME"));
		}
		return columns;
	}

	/**
	 * Passes only when the manager throws a RuntimeException whose message contains the given
	 * text, and returns it so callers can inspect its cause. A call that returns normally fails
	 * with the expected text as its message, and checked exceptions propagate as test errors.
	 */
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
		// Install returns the application id. Thirty trial days make the licence valid at once,
		// and the extended properties carry vendor "it".
		assertEquals("it.trial", manager("installApplication", signedPackage("it.trial", "ItTrialOrder", false, 30), null));
		assertTrue(running("it.trial"));
		assertTrue((Boolean) application("it.trial", "isValidLicense"));
		assertEquals(30, application("it.trial", "getFreeDay"));
		assertEquals("it", ((Map<?, ?>) application("it.trial", "getExtendProperties")).get("vendor"));
		// Each listed application is an object of the webapp, so its id is read reflectively; the
		// lambda cannot throw checked exceptions, so it wraps them.
		assertTrue(((List<?>) manager("getApplicationList")).stream().anyMatch(app -> {
			try {
				return "it.trial".equals(instance.invoke(app, "getId"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		// The install creates the table from the package's model with exactly these three columns.
		// It also leaves the package file, the registry entry, the client page and the model
		// entity in place.
		assertEquals(Set.of("RecId", "OrderNo", "Amount"), columns("ItTrialOrder"));
		assertTrue(Files.isRegularFile(instance.home.resolve("layers/app/it.trial.gpk")));
		assertTrue(Files.readString(instance.home.resolve("layers/app/ApplicationRegistry")).contains("<id>it.trial</id>"));
		assertEquals("<html>it.trial</html>", Files.readString(instance.home.resolve("Project/Client/DravedorERP/apps/it.trial/index.html")));
		assertNotNull(instance.invoke(platform("dravedor.erp.gotmodel.gotnode.GOTManager"), "getEntity", "it.trial.40100001"));

		// A second install of the same id is refused even with an identical package.
		assertRefused("应用it.trial已安装，不允许重复安装", "installApplication", signedPackage("it.trial", "ItTrialOrder", false, 30), null);
		// a seed does not make the key pair
		assertNotEquals(RSAUtils.generateKeyPair("seed").get("PRIVATE_KEY"), RSAUtils.generateKeyPair("seed").get("PRIVATE_KEY"));
	}

	@Test
	public void refusesUnsignedTamperedOrIncompatiblePackages() throws Exception {
		// An unsigned package is refused with the signature error, and the check at the end of
		// this test shows no package file was kept for it.
		assertRefused("应用文件签名错误", "installApplication", Packages.unsignedPackage(instance, "it.unsigned", "1.0", Packages.got("it.unsigned", Packages.table("it.unsigned", "ItUnsigned", "20000001")), null), null);

		// Copies every entry of a valid signed package and changes only the trial days in
		// Application.xml, from 30 to 3000. The rezipped copy then fails the signature check,
		// which shows the descriptor is covered by the signature.
		File tampered = signedPackage("it.tampered", "ItTampered", false, 30);
		try (ZipFile zip = new ZipFile(tampered)) {
			byte[] descriptor = zip.getInputStream(zip.getEntry("Application.xml")).readAllBytes();
			// The copy gets a sibling file name, so the signed original is left as it was.
			Path copy = tampered.toPath().resolveSibling("it.tampered.gpk");
			Map<String, byte[]> entries = new HashMap<>();
			zip.stream().forEach(entry -> {
				try {
					entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			});
			entries.put("Application.xml", new String(descriptor, StandardCharsets.UTF_8).replace("<freeDay>30</freeDay>", "<freeDay>3000</freeDay>")
					.getBytes(StandardCharsets.UTF_8));
			Packages.zip(copy, entries);
			assertRefused("应用文件签名错误", "installApplication", copy.toFile(), null);
		}

		// A properly signed package whose model table has id 29999999 is refused as incompatible
		// with the platform, not as a signature error.
		File incompatible = signedPackage("it.incompatible", "1.0", Packages.got("it.incompatible", Packages.table("it.incompatible", "ItIncompatible", "29999999")),
				null, false, 30);
		assertRefused("应用与数字化底座不兼容", "installApplication", incompatible, null);

		// A file that is not a package at all, here the instance's own Config.xml, is refused as a
		// format error.
		assertRefused("应用文件格式错误", "installApplication", instance.home.resolve("conf/Config.xml").toFile(), null);
		assertFalse(Files.exists(instance.home.resolve("layers/app/it.unsigned.gpk")));
	}

	@Test
	public void disableUnloadsAndEnableLoadsAgain() throws Exception {
		manager("installApplication", signedPackage("it.toggle", "ItToggleOrder", false, 30), null);
		// Disabling keeps the application registered, with status Disable, but unloads it, so its
		// model entity is gone; enabling loads it again and sets the status to Enable.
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
		// The registry bytes are kept to prove later in this test that refused keys leave the file
		// unchanged.
		byte[] registry = Files.readAllBytes(instance.home.resolve("layers/app/ApplicationRegistry"));
		// A well-formed licence document for this id, Base64-encoded, whose signature element is
		// just "x", so it cannot verify.
		String key = java.util.Base64.getEncoder().encodeToString(("<license><licenseVersion>1.0</licenseVersion><applicationId>it.licence"
				+ "</applicationId><startDate>2000/01/01</startDate><expiringDate>2999/12/31</expiringDate><signature>x</signature></license>")
						.getBytes(StandardCharsets.UTF_8));
		// Both the unverifiable licence and text that is no licence at all must fail with the
		// platform's LicenseException. It is matched by class name because that class belongs to
		// the webapp's class loader, not the test's.
		for (String refused : new String[] { key, "not a licence" }) {
			try {
				manager("changeLicenseKey", "it.licence", refused);
				fail(refused);
			} catch (RuntimeException e) {
				assertEquals("com.calvito.license.LicenseException", e.getClass().getName());
			}
		}
		assertArrayEquals(registry, Files.readAllBytes(instance.home.resolve("layers/app/ApplicationRegistry")));
		// Installing with zero trial days and the bad key fails. The manager wraps the
		// LicenseException in a message naming the package file as id-version.gpk, and no package
		// is left in layers/app.
		RuntimeException refused = assertRefused("应用安装异常：it.licensed-1.0.gpk", "installApplication", signedPackage("it.licensed", "ItLicensed", false, 0), key);
		assertEquals("com.calvito.license.LicenseException", refused.getCause().getClass().getName());
		assertFalse(Files.exists(instance.home.resolve("layers/app/it.licensed.gpk")));
	}

	@Test
	public void uninstallRemovesTheApplication() throws Exception {
		manager("installApplication", signedPackage("it.remove", "ItRemoveOrder", false, 30), null);
		// Uninstall removes the package file, the registry entry and the model entity, while an
		// unknown id is refused with a message naming it.
		manager("uninstallApplication", "it.remove");
		assertFalse(Files.exists(instance.home.resolve("layers/app/it.remove.gpk")));
		assertFalse(Files.readString(instance.home.resolve("layers/app/ApplicationRegistry")).contains("<id>it.remove</id>"));
		assertNull(instance.invoke(platform("dravedor.erp.gotmodel.gotnode.GOTManager"), "getEntity", "it.remove.30100001"));
		assertRefused("应用注册中心未发现应用【it.none】", "uninstallApplication", "it.none");
	}

	@Test
	public void startLoadsEnabledApplicationsWithAValidLicence() throws Exception {
		// These installs cover the start-up rules: an enabled application with trial days, a
		// disabled one, a non-system one with 0 trial days and a system one with 0. Two more have
		// their stored state altered before restart.
		manager("installApplication", signedPackage("it.start", "ItStartOrder", false, 30), null);
		manager("installApplication", signedPackage("it.start.off", "ItStartOrder", false, 30), null);
		manager("disableApplication", "it.start.off");
		manager("installApplication", signedPackage("it.start.expired", "ItStartOrder", false, 0), null);
		manager("installApplication", signedPackage("it.start.system", "ItStartOrder", true, 0), null);
		// With 0 trial days a non-system application has no valid licence and is not loaded even
		// at install, while the system one still counts as licensed.
		assertFalse(running("it.start.expired"));
		assertFalse((Boolean) application("it.start.expired", "isValidLicense"));
		assertTrue((Boolean) application("it.start.system", "isValidLicense"));
		manager("installApplication", signedPackage("it.start.edited", "ItStartOrder", false, 30), null);
		manager("installApplication", signedPackage("it.start.repacked", "ItStartOrder", false, 30), null);
		// While the instance runs, one byte is appended to a stored package and one application is
		// renamed in the registry file. After restart, each is reported as having invalid
		// registration information instead of being loaded.
		Files.write(instance.home.resolve("layers/app/it.start.repacked.gpk"), new byte[] { 0 }, java.nio.file.StandardOpenOption.APPEND);
		Path registry = instance.home.resolve("layers/app/ApplicationRegistry");
		Files.writeString(registry, Files.readString(registry).replace("<name>应用it.start.edited</name>", "<name>edited</name>"));

		// Restart redeploys on the same home and port, so the checks below see what the manager
		// rebuilds from layers/app and the registry at start-up.
		instance.restart();
		assertTrue(running("it.start"));
		assertFalse(running("it.start.off"));
		assertFalse(running("it.start.expired"));
		assertTrue(running("it.start.system"));
		assertRefused("【it.start.edited】注册信息无效", "getApplication", "it.start.edited");
		assertRefused("【it.start.repacked】注册信息无效", "getApplication", "it.start.repacked");
	}

	@Test
	public void pluginsAreInstalledAndUninstalled() throws Exception {
		manager("installApplication", signedPackage("it.plug", "ItPlugOrder", false, 30), null);
		// The plugin model adds a new table ItPlugExtra in layer plg. It also adds a Remark field
		// to the application's own table, referred to by its entity id it.plug.30100001.
		String pluginModel = "<GOT><Enums/><DataTypes/><Tables><Table id=\"itplugin1.30100001\" name=\"ItPlugExtra\" createdLayer=\"plg\""
				+ " modifiedLayer=\"plg\"><TableFields><TableField id=\"itplugin1.30100001.1\" name=\"Note\" type=\"String\"/></TableFields></Table>"
				+ "<Table id=\"it.plug.30100001\" name=\"ItPlugOrder\"><TableFields><TableField id=\"it.plug.30100001.9\" name=\"Remark\""
				+ " type=\"String\"/></TableFields></Table></Tables><Classes/></GOT>";
		// The archive pairs ApplicationPlugin.xml, whose solutionName names the target
		// application, with the plugin's model file.
		File plugin = file("itplugin1.plugin", Map.of("ApplicationPlugin.xml", Packages.utf8("<plugin><solutionName>it.plug</solutionName><name>itplugin1"
				+ "</name></plugin>"), "model/itplugin1.got", Packages.utf8(pluginModel)));
		// Install records the plugin name on the application, alters both tables and stores the
		// archive under layers/plg in a folder named after the application id.
		manager("installApplicationPlugin", "it.plug", plugin);
		assertEquals(List.of("itplugin1"), application("it.plug", "getPlugins"));
		assertTrue(columns("ItPlugOrder").contains("Remark"));
		assertEquals(Set.of("RecId", "Note"), columns("ItPlugExtra"));
		assertTrue(Files.isRegularFile(instance.home.resolve("layers/plg/it.plug/itplugin1.plugin")));
		// Four refusals follow: the same plugin twice, a solutionName of another application, a
		// file name not ending in .plugin, and a .plugin without ApplicationPlugin.xml at its
		// root.
		assertRefused("应用插件不允许重复安装：itplugin1", "installApplicationPlugin", "it.plug", plugin);
		assertRefused("应用插件文件与应用it.plug不匹配", "installApplicationPlugin", "it.plug", file("other.plugin", Map.of("ApplicationPlugin.xml",
				Packages.utf8("<plugin><solutionName>it.other</solutionName><name>other</name></plugin>"))));
		assertRefused("无效的应用插件文件格式", "installApplicationPlugin", "it.plug", file("itplugin2.zip", Map.of("x", new byte[1])));
		assertRefused("根目录缺少应用插件定义文件", "installApplicationPlugin", "it.plug", file("itplugin3.plugin", Map.of("x", new byte[1])));

		// Uninstall empties the plugin list and deletes the archive, so a second uninstall fails
		// because the file is missing.
		manager("uninstallApplicationPlugin", "it.plug", "itplugin1");
		assertEquals(List.of(), application("it.plug", "getPlugins"));
		assertFalse(Files.exists(instance.home.resolve("layers/plg/it.plug/itplugin1.plugin")));
		assertRefused("插件itplugin1文件缺失", "uninstallApplicationPlugin", "it.plug", "itplugin1");
	}

	/**
	 * Builds an extension archive with Extension.xml naming the target application, a nested jar
	 * under binary/, an empty binary/lib/ directory entry and, if asked, the model. The entries
	 * are copied into a HashMap because Map.of is immutable and the model may be added.
	 */
	static File extension(String name, String solutionName, boolean withModel, String model) throws Exception {
		Map<String, byte[]> entries = new HashMap<>(Map.of("Extension.xml", Packages.utf8("<extension><solutionName>" + solutionName
				+ "</solutionName></extension>"), "binary/it.ext.ext.jar", Packages.zip(Map.of("x", new byte[1])), "binary/lib/", new byte[0]));
		if (withModel)
			entries.put("model/it.ext.got", Packages.utf8(model));
		return file(name, entries);
	}

	@Test
	public void anExtensionIsInstalledOnceAndUninstalled() throws Exception {
		manager("installApplication", signedPackage("it.ext", "ItExtOrder", false, 30), null);
		// The model changes the table's modifiedLayer from app to ext and adds a Note column.
		String model = Packages.got("it.ext", Packages.table("it.ext", "ItExtOrder", "20000001", "Note").replace("modifiedLayer=\"app\"", "modifiedLayer=\"ext\""));
		// Refused in turn: an extension without a model, one naming another application, and an
		// archive name ending in .zip instead of .ext.
		assertRefused("缺少有效的模型文件", "installApplicationExtension", "it.ext", extension("it.ext.app.ext", "it.ext", false, model));
		assertRefused("应用扩展包应用编号不匹配", "installApplicationExtension", "it.ext", extension("it.ext.app.ext", "it.other", true, model));
		assertRefused("无效的应用扩展文件格式", "installApplicationExtension", "it.ext", extension("it.ext.zip", "it.ext", true, model));

		// Changing the model's UserId value makes the extension incompatible with the running
		// environment, and the refusal leaves the application running.
		assertRefused("升级资源文件与当前运行环境不兼容", "installApplicationExtension", "it.ext",
				extension("it.ext.app.ext", "it.ext", true, model.replace("<Value>UserId</Value>", "<Value>Other</Value>")));
		assertTrue(running("it.ext"));

		// A valid extension sets hasExtension and adds Note, and installing it again is refused.
		// Uninstall deletes the stored archive from layers/ext while the application keeps
		// running.
		manager("installApplicationExtension", "it.ext", extension("it.ext.app.ext", "it.ext", true, model));
		assertTrue((Boolean) application("it.ext", "hasExtension"));
		assertTrue(columns("ItExtOrder").contains("Note"));
		assertRefused("应用不允许重复安装扩展：it.ext", "installApplicationExtension", "it.ext", extension("it.ext.app.ext", "it.ext", true, model));

		manager("uninstallApplicationExtension", "it.ext");
		assertFalse((Boolean) application("it.ext", "hasExtension"));
		assertFalse(Files.exists(instance.home.resolve("layers/ext/it.ext.app.ext")));
		assertTrue(running("it.ext"));
	}

	@Test
	public void updateBringsTheNewVersion() throws Exception {
		manager("installApplication", signedPackage("it.upd", "ItUpdOrder", false, 30), null);
		// Version 2.0 keeps the table name and adds a Note2 field.
		File version2 = signedPackage("it.upd", "2.0", Packages.got("it.upd", Packages.table("it.upd", "ItUpdOrder", "20000001", "Note2")), null, false, 30);
		// The argument checks are shown here in turn: an empty id, an id not installed, a null
		// file, then a package whose id differs from the target.
		assertRefused("应用编号不允许为空", "updateApplication", "", version2, null, null);
		assertRefused("应用未安装【it.none】", "updateApplication", "it.none", version2, null, null);
		assertRefused("更新文件不允许为空", "updateApplication", "it.upd", null, null, null);
		assertRefused("与更新应用【it.upd】不匹配", "updateApplication", "it.upd", signedPackage("it.other", "ItOther", false, 30), null, null);
		// a plug-in refers to the table by its name: a version that renames the table is refused
		manager("installApplicationPlugin", "it.upd", file("itupdref.plugin", Map.of("ApplicationPlugin.xml", Packages.utf8("<plugin><solutionName>it.upd"
				+ "</solutionName><name>itupdref</name></plugin>"), "model/itupdref.got", Packages.utf8("<GOT><Enums/><DataTypes/><Tables><Table"
				+ " id=\"itupdref.30100001\" name=\"ItUpdRef\" createdLayer=\"plg\" modifiedLayer=\"plg\"><TableFields><TableField"
				+ " id=\"itupdref.30100001.1\" name=\"Ref\" type=\"String\"><Properties><Property refentityid=\"it.upd.30100001\"><Name>RefTable"
				+ "</Name><Value>ItUpdOrder</Value></Property></Properties></TableField></TableFields></Table></Tables><Classes/></GOT>"))));
		assertRefused("升级资源文件与当前运行环境不兼容", "updateApplication", "it.upd",
				signedPackage("it.upd", "1.5", Packages.got("it.upd", Packages.table("it.upd", "ItUpdRenamed", "20000001")), null, false, 30), null, null);
		// The refused update leaves version 1.0 installed.
		assertEquals("1.0", application("it.upd", "getVersion"));

		// A compatible update adds Note2, reports 2.0, keeps the application running and writes
		// the new version into the registry.
		manager("updateApplication", "it.upd", version2, null, null);
		assertTrue(columns("ItUpdOrder").contains("Note2"));
		assertEquals("2.0", application("it.upd", "getVersion"));
		assertTrue(running("it.upd"));
		assertTrue(Files.readString(instance.home.resolve("layers/app/ApplicationRegistry")).contains("<version>2.0</version>"));
	}

	@Test
	public void genericInvokeCallsLoadedClassesAndTheIconIsServed() throws Exception {
		// Java source for two classes, keyed by class name, is packed as the application's
		// classes. OrderService's private constructor records which factory made the object, and
		// only shout carries the Util annotation.
		byte[] classes = Packages.jar(Map.of("it.gen.layers.app.classes.OrderService", "package it.gen.layers.app.classes;\n"
				+ "public class OrderService extends dravedor.erp.gotmodel.cls.DravedorClass {\n"
				+ "  private final String made;\n  private OrderService(String made) { this.made = made; }\n"
				+ "  public static OrderService newInstance() { return new OrderService(\"newInstance\"); }\n"
				+ "  public static OrderService util() { return new OrderService(\"util\"); }\n"
				+ "  public String greet(String name) { return made + \":\" + name; }\n"
				+ "  @dravedor.erp.framework.core.Util public String shout(String name) { return made + \":\" + name.toUpperCase(); }\n"
				+ "  public String repeat(String name, int times) { return made + \":\" + name.repeat(times); }\n}\n",
				"it.gen.layers.app.tables.ItGenOrder", "package it.gen.layers.app.tables;\n"
						+ "public class ItGenOrder extends dravedor.erp.gotmodel.table.DravedorRecord {\n"
						+ "  public static ItGenOrder newInstance() { return new ItGenOrder(); }\n"
						+ "  public dravedor.erp.gotmodel.table.DravedorRecord sample(String no) { init(); setFieldValue(\"OrderNo\", no); return this; }\n}\n"));
		manager("installApplication", signedPackage("it.gen", "1.0", Packages.got("it.gen", Packages.table("it.gen", "ItGenOrder", "20000001")), classes, false, 30), null);

		// GenericInvoke finds the class by application id and simple name. The results show greet
		// and repeat running on an object from newInstance and the annotated shout on one from
		// util: greet("x") gives "newInstance:x", shout("x") gives "util:X" and repeat("ab", 2)
		// gives "newInstance:abab".
		Object service = instance.call("com.calvito.tools.call.sync.GenericInvoke", "getClassesInvoker", "it.gen", "OrderService");
		assertEquals("newInstance:x", instance.invoke(instance.invoke(instance.invoke(service, "obtainMethodInvoker", "greet"),
				"appendStringParameter", "x"), "invoke"));
		assertEquals("util:X", instance.invoke(instance.invoke(instance.invoke(service, "obtainMethodInvoker", "shout"),
				"appendStringParameter", "x"), "invoke"));
		// A primitive parameter is appended with its type name "int" and its value.
		assertEquals("newInstance:abab", instance.invoke(instance.invoke(instance.invoke(instance.invoke(service, "obtainMethodInvoker", "repeat"),
				"appendStringParameter", "ab"), "appendParameter", "int", 2), "invoke"));
		// On the table class, sample sets OrderNo on a fresh record. The invoker returns the
		// record as a map with OrderNo "A-1" and RecId 0 as a Long.
		Object order = instance.call("com.calvito.tools.call.sync.GenericInvoke", "getTableInvoker", "it.gen", "ItGenOrder");
		Map<?, ?> record = (Map<?, ?>) instance.invoke(instance.invoke(instance.invoke(order, "obtainMethodInvoker", "sample"),
				"appendStringParameter", "A-1"), "invoke");
		assertEquals("A-1", record.get("OrderNo"));
		assertEquals(0L, record.get("RecId"));
		// An unknown method name fails only when invoked, with a message naming it, while an
		// unknown application id already fails at lookup.
		try {
			instance.invoke(instance.invoke(service, "obtainMethodInvoker", "nope"), "invoke");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不存在【nope】方法"));
		}
		try {
			instance.call("com.calvito.tools.call.sync.GenericInvoke", "getClassesInvoker", "it.none", "OrderService");
			fail();
		} catch (RuntimeException e) {
			assertEquals("应用或插件it.none未找到", e.getMessage());
		}

		// After addimg for the application, its icon is served over HTTP from the webapp's dynamic
		// resource path with status 200 and the same bytes as getIconImage.
		instance.call("dravedor.osclass.ART_ComponentClass", "addimg", "it.gen");
		java.net.http.HttpResponse<byte[]> icon = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
				java.net.URI.create("http://127.0.0.1:" + instance.port() + "/DravedorERP/resource/dynamic/application/img/it.gen.png")).build(),
				java.net.http.HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, icon.statusCode());
		assertArrayEquals((byte[]) application("it.gen", "getIconImage"), icon.body());
	}
}
