/*
 * Builds application package files for the tests and signs them through a running instance.
 * unsignedPackage writes a .gpk zip under the instance's packages folder, holding Application.xml,
 * an inner .app zip with the model and an optional jar, a webpage.zip and a logo. signedPackage
 * then hands that same file to the platform's ApplicationSignature together with the private key
 * from keys. table and got build the model XML that goes into the package. jar compiles source
 * strings against target/classes into the bytes used for the package's binary entry.
 */
package dravedor.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.calvito.tools.util.RSAUtils;

/** Application packages the tests build, signed through an instance's ApplicationSignature with the test key pair. */
public class Packages {
	/** The key pair the test instances verify packages with (application.signature.publicKey). */
	static final Map<String, String> keys = RSAUtils.generateKeyPair();

	/**
	 * Looks up the instance's container singleton for a class loaded through that instance's
	 * webapp class loader, so the lookup matches the webapp's own class object.
	 */
	static Object platform(DravedorInstance instance, String className) throws Exception {
		return instance.call("dravedor.erp.framework.core.ObjectContainer", "getInstance", instance.webappClassLoader().loadClass(className));
	}

	/**
	 * Writes one zip entry per map entry, in the map's iteration order, replacing any existing
	 * file at the path.
	 */
	static void zip(Path zip, Map<String, byte[]> entries) throws Exception {
		try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				output.putNextEntry(new ZipEntry(entry.getKey()));
				output.write(entry.getValue());
				output.closeEntry();
			}
		}
	}

	/** A table of the application: OrderNo (extending the given data type), Amount, and the extra String fields. */
	static String table(String id, String table, String refDataType, String... extraFields) {
		// Extra field ids start at 3 because 1 and 2 are taken by OrderNo and Amount. For example,
		// extraFields ("Note", "Memo") get ids id.30100001.3 and id.30100001.4.
		StringBuilder fields = new StringBuilder();
		for (int i = 0; i < extraFields.length; i++)
			fields.append("<TableField id=\"" + id + ".30100001." + (i + 3) + "\" name=\"" + extraFields[i] + "\" type=\"String\"/>");
		return "<Table id=\"" + id + ".30100001\" name=\"" + table + "\" createdLayer=\"app\" modifiedLayer=\"app\">"
				+ "<TableFields><TableField id=\"" + id + ".30100001.1\" name=\"OrderNo\" type=\"String\"><Properties>"
				+ "<Property refentityid=\"" + refDataType + "\"><Name>Extends</Name><Value>UserId</Value></Property>"
				+ "<Property><Name>StringSize</Name><Value>30</Value></Property></Properties></TableField>"
				+ "<TableField id=\"" + id + ".30100001.2\" name=\"Amount\" type=\"Decimal\"><Properties><Property><Name>NumOfDecimals</Name>"
				+ "<Value>2</Value></Property></Properties></TableField>" + fields + "</TableFields></Table>";
	}

	/** A model of the tables and the application's class OrderService. */
	static String got(String id, String tables) {
		// The model has no enums or data types of its own. Its single class, OrderService, gets
		// the id suffix 40100001.
		return "<GOT><Enums/><DataTypes/><Tables>" + tables + "</Tables><Classes><Class id=\"" + id
				+ ".40100001\" name=\"OrderService\" createdLayer=\"app\" modifiedLayer=\"app\"/></Classes></GOT>";
	}

	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		// Goes through a temporary file so the path-based zip method can be reused. The bytes then
		// become a nested entry of another zip.
		Path zip = Files.createTempFile("it", ".zip");
		zip(zip, entries);
		return Files.readAllBytes(zip);
	}

	/** An application package: its model and, when given, its jar. */
	static File unsignedPackage(DravedorInstance instance, String id, String version, String got, byte[] jar) throws Exception {
		// A mutable copy is needed because the jar entry is added only when a jar is given. The
		// model is always present, at model/<id>.got.
		Map<String, byte[]> app = new HashMap<>(Map.of("model/" + id + ".got", got.getBytes(StandardCharsets.UTF_8)));
		if (jar != null)
			app.put("binary/" + id + ".jar", jar);
		// The file is named id-version.gpk, for example x-1.0.gpk for id x and version 1.0. A
		// rebuild with the same id and version overwrites it.
		Path gpk = Files.createDirectories(instance.home.resolve("packages")).resolve(id + "-" + version + ".gpk");
		zip(gpk, Map.of("Application.xml", ("<application><id>" + id + "</id><name>" + id + "</name><version>" + version
				+ "</version><system>false</system><freeDay>30</freeDay><extendProperties/></application>").getBytes(StandardCharsets.UTF_8),
				id + ".app", zip(app), "webpage.zip", zip(Map.of("page/", new byte[0], "page/index.html", ("<html>" + id + "</html>").getBytes(StandardCharsets.UTF_8))),
				"logo.png", new byte[] { 1 }));
		return gpk.toFile();
	}

	/** The package, signed with ApplicationSignature (the .app and the web pages AES-encrypted, a logo added). */
	static File signedPackage(DravedorInstance instance, String id, String version, String got, byte[] jar, boolean system, int freeDay) throws Exception {
		File gpk = unsignedPackage(instance, id, version, got, jar);
		// Arguments are id, display name, version, system flag, free days, null, extend properties
		// (vendor=it), the package file and the private key from keys.
		instance.invoke(platform(instance, "com.calvito.tools.core.ApplicationSignature"), "signature", id, "应用" + id, version, system, freeDay,
				null, Map.of("vendor", "it"), gpk, keys.get("PRIVATE_KEY"));
		// Returns the same File that was passed to the signature call.
		return gpk;
	}

	static File signedPackage(DravedorInstance instance, String id, String table, boolean system, int freeDay) throws Exception {
		// The short form uses version 1.0, a model with a single table whose OrderNo refers to
		// data type 20000001, and no jar.
		return signedPackage(instance, id, "1.0", got(id, table(id, table, "20000001")), null, system, freeDay);
	}

	/** A jar of the Java sources (class name to source), compiled against the program's classes. */
	static byte[] jar(Map<String, String> sources) throws Exception {
		// Each source key is a fully qualified class name; its dots become folders, so a.b.C is
		// written to a/b/C.java.
		Path dir = Files.createTempDirectory("it-classes");
		List<File> files = new ArrayList<>();
		for (Map.Entry<String, String> source : sources.entrySet()) {
			Path file = dir.resolve(source.getKey().replace('.', '/') + ".java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, source.getValue());
			files.add(file.toFile());
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
			// Compiles against target/classes, a path resolved from the working directory. A
			// failed compilation makes call return false, which fails the test here.
			assertTrue(compiler.getTask(null, fileManager, null, List.of("-classpath", "target/classes", "-d", dir.toString()), null,
					fileManager.getJavaFileObjectsFromFiles(files)).call());
		}
		Map<String, byte[]> classes = new HashMap<>();
		try (Stream<Path> paths = Files.walk(dir)) {
			// Every .class file, including nested-class files, is stored under its path relative
			// to the output folder, so the entry names follow the package folders.
			for (Path path : (Iterable<Path>) paths.filter(path -> path.toString().endsWith(".class"))::iterator)
				classes.put(dir.relativize(path).toString(), Files.readAllBytes(path));
		}
		return zip(classes);
	}

	/**
	 * Writes an arbitrary zip into the instance's packages folder, for package files the test
	 * assembles entry by entry.
	 */
	static File file(DravedorInstance instance, String name, Map<String, byte[]> entries) throws Exception {
		Path file = Files.createDirectories(instance.home.resolve("packages")).resolve(name);
		zip(file, entries);
		return file.toFile();
	}

	static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

}
