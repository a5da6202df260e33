// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;

import org.dom4j.Element;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;

/**
 * A plug-in is a folder, or a .plugin zip of one, holding ApplicationPlugin.xml (solutionName, name) and its model
 * model/&lt;name&gt;.got: its own entities, and increments to its solution's entities (ids of the solution).
 */
public class SolutionPluginResolver {

	public boolean isSolutionPluginFile(File file) {
		return file.isFile() && file.getName().endsWith(".plugin");
	}

	public boolean isSolutionPluginDir(File file) {
		return new File(file, "ApplicationPlugin.xml").isFile();
	}

	public SolutionPluginDefinition resolveSolutionPlugin(File pluginFile) throws IOException {
		File dir = pluginFile.isFile() ? ZipUtil.unZipToTempDir(pluginFile) : pluginFile;
		Element descriptor = FileUtils.readFileToDocument(new File(dir, "ApplicationPlugin.xml")).getRootElement();
		String name = descriptor.elementTextTrim("name");
		return new SolutionPluginDefinition(name, descriptor.elementTextTrim("solutionName"),
				GOTHelper.getEntityDocuments(new File(dir, "model/" + name + ".got")));
	}
}
