// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;

/** Creates the folders of the solution, plug-in and extension layers in the repository. */
public class LayerManager {

	private void initLayer(String layerName) {
		new File(ObjectContainer.getInstance(LayerRespository.class).getRoot(), layerName).mkdirs();
	}

	public void initSolutionLayer() {
		initLayer("app");
	}

	public void initSolutionPluginLayer() {
		initLayer("plg");
	}

	public void initSolutionExntensionLayer() {
		initLayer("ext");
	}
}
