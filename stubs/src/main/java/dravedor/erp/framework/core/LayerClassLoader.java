// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dravedor.erp.gotmodel.cls.DravedorClass;

/** A layer's classes: the webapp's, then those of the layer's loaded solutions. */
public class LayerClassLoader extends ClassLoader {
	private final Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<>();

	LayerClassLoader(ClassLoader parent) {
		super(parent);
	}

	public LayerAppClassLoader getAppClassLoader(String applicationId) {
		return appClassLoaders.get(applicationId);
	}

	void putAppClassLoader(String applicationId, LayerAppClassLoader appClassLoader) {
		appClassLoaders.put(applicationId, appClassLoader);
	}

	LayerAppClassLoader removeAppClassLoader(String applicationId) {
		return appClassLoaders.remove(applicationId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends DravedorClass> loadClass(String name) throws ClassNotFoundException {
		return (Class<? extends DravedorClass>) super.loadClass(name);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			try {
				return appClassLoader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// the next solution's
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name) {
		return appClassLoaders.values().stream().map(loader -> loader.findResource(name)).filter(url -> url != null)
				.findFirst().orElse(null);
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		List<URL> urls = new ArrayList<>();
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values())
			urls.addAll(Collections.list(appClassLoader.findResources(name)));
		return Collections.enumeration(urls);
	}
}
