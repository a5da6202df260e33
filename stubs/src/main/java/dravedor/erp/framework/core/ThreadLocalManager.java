// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/** Properties of the current thread; PlatformHttpFilter clears them after each request. */
public class ThreadLocalManager {
	private static final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(HashMap::new);

	public static Object getProperty(String name) {
		return properties.get().get(name);
	}

	public static void setProperty(String name, Object value) {
		properties.get().put(name, value);
	}

	public static void removeProperty(String name) {
		properties.get().remove(name);
	}

	static void clear() {
		properties.remove();
	}
}
