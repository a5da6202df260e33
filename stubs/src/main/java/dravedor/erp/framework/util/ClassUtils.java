// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;

public class ClassUtils {
	/** A class of the webapp or of a loaded solution. */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, getCurrentLayerClassLoader());
	}

	public static LayerClassLoader getCurrentLayerClassLoader() {
		return ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader();
	}
}
