// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/** The classes of one loaded solution in one layer: its jars. */
public class LayerAppClassLoader extends URLClassLoader {
	private final String layerName;
	private final String appName;

	LayerAppClassLoader(String layerName, String appName, URL[] jars, ClassLoader parent) {
		super(jars, parent);
		this.layerName = layerName;
		this.appName = appName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getAppName() {
		return appName;
	}
}
