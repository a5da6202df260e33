// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/** The classes of one loaded solution: its jars. */
public class LayerAppClassLoader extends URLClassLoader {

	LayerAppClassLoader(URL[] jars, ClassLoader parent) {
		super(jars, parent);
	}
}
