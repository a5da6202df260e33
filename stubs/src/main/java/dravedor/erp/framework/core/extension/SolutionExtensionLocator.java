// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.extension;

import java.io.File;

import dravedor.erp.framework.core.LayerRespository;
import dravedor.erp.framework.core.ObjectContainer;

/** A solution's extension is the repository's ext/&lt;solution&gt;.app.ext file. */
public class SolutionExtensionLocator {

	public File getSolutionExtensionsRoot() {
		return new File(ObjectContainer.getInstance(LayerRespository.class).getRoot(), "ext");
	}

	public File getSolutionExtensionFile(String solutionName) {
		return new File(getSolutionExtensionsRoot(), solutionName + ".app.ext");
	}
}
