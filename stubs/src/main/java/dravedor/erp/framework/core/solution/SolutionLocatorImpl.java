// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.io.File;

import dravedor.erp.framework.core.LayerRespository;
import dravedor.erp.framework.core.ObjectContainer;

/** The solutions are the repository's app folder: &lt;name&gt;.app packages or &lt;name&gt; folders. */
public class SolutionLocatorImpl implements SolutionLocator {

	@Override
	public File getSolutionsRoot() {
		return new File(ObjectContainer.getInstance(LayerRespository.class).getRoot(), "app");
	}

	@Override
	public File getSolutionFile(String solutionName) {
		File file = new File(getSolutionsRoot(), solutionName + ".app");
		if (file.isFile())
			return file;
		File dir = new File(getSolutionsRoot(), solutionName);
		return dir.isDirectory() ? dir : null;
	}
}
