// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One class loader per layer over the webapp's; the current one is the solution layer's (app). */
public class ClassLoaderManager {
	private final Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<>();

	public LayerClassLoader getLayerClassLoader(String layerName) {
		return layerClassLoaders.computeIfAbsent(layerName, name -> new LayerClassLoader(ClassLoaderManager.class.getClassLoader()));
	}

	public LayerClassLoader getCurrentLayerClassLoader() {
		return getLayerClassLoader("app");
	}
}
