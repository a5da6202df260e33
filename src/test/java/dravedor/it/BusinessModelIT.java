package dravedor.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The business model through the running program's BusinessModelManager, on the data area's database. */
public class BusinessModelIT {
	static DravedorInstance instance;

	@BeforeClass
	public static void start() throws Exception {
		instance = new DravedorInstance("model", "").start();
		// Drop tables from an earlier run, so updateModel creates them afresh and the exact column
		// set can be asserted.
		try (Connection database = instance.database(); Statement statement = database.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS ItObjTable");
			statement.execute("DROP TABLE IF EXISTS ItObjSync");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		instance.stop();
	}

	static Object model(String method, Object... args) throws Exception {
		return instance.invoke(Packages.platform(instance, "com.calvito.core.BusinessModelManager"), method, args);
	}

	/** A layer file: Layer.xml with the name, model/&lt;name&gt;.got with one table (Code extends the given data type, Qty). */
	static File layer(String fileName, String layerName, String table, String refDataType) throws Exception {
		// Every layer uses table id 30500001, and tests look up errors by that id. refDataType
		// becomes the refentityid of Code's Extends property.
		String got = "<GOT><Enums/><DataTypes/><Tables><Table id=\"30500001\" name=\"" + table + "\" createdLayer=\"" + layerName
				+ "\" modifiedLayer=\"" + layerName + "\"><TableFields><TableField id=\"30500001.1\" name=\"Code\" type=\"String\"><Properties>"
				+ "<Property refentityid=\"" + refDataType + "\"><Name>Extends</Name><Value>UserId</Value></Property></Properties></TableField>"
				+ "<TableField id=\"30500001.2\" name=\"Qty\" type=\"Long\"/></TableFields></Table></Tables><Classes/></GOT>";
		return Packages.file(instance, fileName, Map.of("Layer.xml", Packages.utf8("<layer><name>" + layerName + "</name></layer>"),
				"model/" + layerName + ".got", Packages.utf8(got)));
	}

	static void execute(String sql) throws Exception {
		try (Connection database = instance.database(); Statement statement = database.createStatement()) {
			statement.execute(sql);
		}
	}

	@Test
	public void updateModelCreatesTheNewObjTablesAndStoresTheLayer() throws Exception {
		// A single .lyr file is accepted only for the obj layer. A sys layer is refused in
		// invalidLayerFilesAreRefused.
		File layer = layer("layer_obj.lyr", "obj", "ItObjTable", "20000001");
		model("updateModel", layer, null, null, null);
		assertEquals(java.util.Set.of("RecId", "Code", "Qty"), ApplicationsIT.columns(instance, "ItObjTable"));
		assertArrayEquals(java.nio.file.Files.readAllBytes(layer.toPath()),
				java.nio.file.Files.readAllBytes(instance.home.resolve("layers/layer_obj.lyr")));
	}

	@Test
	public void checkReportsAMissingColumnAndSyncAddsItKeepingTheData() throws Exception {
		model("updateModel", layer("layer_obj.lyr", "obj", "ItObjSync", "20000001"), null, null, null);
		instance.restart();
		assertEquals(Map.of(), model("checkDatabaseSchema"));

		// Dropping Qty while a row exists shows that the check reports the missing column and the
		// sync adds it back, keeping the row.
		execute("ALTER TABLE ItObjSync DROP COLUMN Qty");
		execute("INSERT INTO ItObjSync (Code) VALUES ('c1')");
		assertEquals(Map.of("ItObjSync", List.of("表ItObjSync缺少字段Qty")), model("checkDatabaseSchema"));
		model("syncDatabaseSchema");
		assertEquals(Map.of(), model("checkDatabaseSchema"));
		try (Connection database = instance.database(); Statement statement = database.createStatement();
				ResultSet rows = statement.executeQuery("SELECT Code, Qty FROM ItObjSync")) {
			assertTrue(rows.next());
			assertEquals("c1", rows.getString("Code"));
		}
	}

	/**
	 * The AssertionError is an Error, not a RuntimeException, so the catch below does not swallow
	 * it.
	 */
	static void assertRefused(String message, File layer) throws Exception {
		try {
			model("updateModel", layer, null, null, null);
			throw new AssertionError(message);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void invalidLayerFilesAreRefused() throws Exception {
		assertRefused("无效的层文件，单文件仅支持obj层", layer("layer_sys.lyr", "sys", "ItSys", "20000001"));
		assertRefused("无效的业务底座文件，文件内容为空", Packages.file(instance, "empty.zip", Map.of("readme.txt", new byte[1])));
		assertRefused("内容条目【foo.lyr】不是一个有效的二进制层", Packages.file(instance, "bad.zip", Map.of("foo.lyr", new byte[1])));
		// A well-formed layer with the unknown name abc is accepted as a file but refused as an
		// entry inside a zip.
		byte[] unknown = java.nio.file.Files.readAllBytes(layer("layer_abc.lyr", "abc", "ItAbc", "20000001").toPath());
		assertRefused("内容条目【layer_abc.lyr】不是有效的业务对象层", Packages.file(instance, "unknown.zip", Map.of("layer_abc.lyr", unknown)));

		try {
			// The refused reference raises ApplicationGOTRefException. getRefError maps, through
			// the table id 30500001, to a message naming the reference.
			model("updateModel", layer("layer_obj.lyr", "obj", "ItObjRef", "29999999"), null, null, null);
			throw new AssertionError("reference to a missing entity");
		} catch (RuntimeException e) {
			assertEquals("dravedor.os.exception.ApplicationGOTRefException", e.getClass().getName());
			Map<?, ?> tables = (Map<?, ?>) ((Map<?, ?>) instance.invoke(e, "getRefError")).values().iterator().next();
			assertTrue(((Map<?, ?>) tables.get("30500001")).get("message").toString().contains("29999999"));
		}
	}
}
