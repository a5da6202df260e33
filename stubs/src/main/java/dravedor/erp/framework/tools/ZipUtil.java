// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import dravedor.erp.framework.util.FileUtils;

public class ZipUtil {

	public static void unZipFiles(String zipPath, String descDir) throws IOException {
		Path target = new File(descDir).toPath().toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path file = target.resolve(entry.getName()).normalize();
				if (!file.startsWith(target))
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(file);
				} else {
					Files.createDirectories(file.getParent());
					try (InputStream input = zip.getInputStream(entry)) {
						Files.copy(input, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	/** The zip's files, in a new temporary folder. */
	public static File unZipToTempDir(File zip) throws IOException {
		File dir = FileUtils.mkTempDir();
		unZipFiles(zip.getPath(), dir.getPath());
		return dir;
	}

	/** Zips the files and folders (their contents under their names), each entry name prefixed with path. */
	public static void zipFiles(File zip, String path, File[] srcFiles) throws IOException {
		try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (File file : srcFiles)
				add(output, path + file.getName(), file);
		}
	}

	private static void add(ZipOutputStream output, String name, File file) throws IOException {
		if (file.isDirectory()) {
			output.putNextEntry(new ZipEntry(name + "/"));
			output.closeEntry();
			for (File child : file.listFiles())
				add(output, name + "/" + child.getName(), child);
		} else {
			output.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), (OutputStream) output);
			output.closeEntry();
		}
	}
}
