// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Element;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;

/**
 * An extension is a folder, or a .app.ext zip of one, holding Extension.xml (solutionName), its model
 * model/&lt;solution&gt;.got and its code binary/&lt;solution&gt;.ext.jar with binary/lib/*.jar.
 */
public class SolutionExtensionResolver {

	public boolean isExtensionFile(File file) {
		return file.isFile() && file.getName().endsWith(".app.ext");
	}

	public boolean isExtensionDir(File file) {
		return new File(file, "Extension.xml").isFile();
	}

	public SolutionExtensionDefinition resolveSolutionExtension(File extensionFile) throws IOException {
		File dir = extensionFile.isFile() ? ZipUtil.unZipToTempDir(extensionFile) : extensionFile;
		Element descriptor = FileUtils.readFileToDocument(new File(dir, "Extension.xml")).getRootElement();
		String solutionName = descriptor.elementTextTrim("solutionName");
		File[] libraries = new File(dir, "binary/lib").listFiles((folder, name) -> name.endsWith(".jar"));
		SolutionExtensionDefinition extension = new SolutionExtensionDefinition(solutionName,
				GOTHelper.getEntityDocuments(new File(dir, "model/" + solutionName + ".got")));
		extension.getJarFiles().add(new File(dir, "binary/" + solutionName + ".ext.jar"));
		if (libraries != null)
			extension.getJarFiles().addAll(Arrays.asList(libraries));
		return extension;
	}
}
