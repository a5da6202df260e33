// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import dravedor.erp.framework.core.LayerRespository;
import dravedor.erp.framework.core.ObjectContainer;

/** A solution's plug-ins are the repository's plg/&lt;solution&gt;/*.plugin files. */
public class SolutionPluginLocator {

	public File getSolutionPluginsRoot() {
		return new File(ObjectContainer.getInstance(LayerRespository.class).getRoot(), "plg");
	}

	public Collection<File> getSolutionPluginFiles(String solutionName) {
		File[] files = new File(getSolutionPluginsRoot(), solutionName).listFiles((dir, name) -> name.endsWith(".plugin"));
		return files == null ? Arrays.asList() : Arrays.asList(files);
	}
}
