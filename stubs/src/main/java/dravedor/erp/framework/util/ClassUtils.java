// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.util;

public class ClassUtils {
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
