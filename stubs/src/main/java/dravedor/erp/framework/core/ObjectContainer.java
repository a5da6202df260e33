// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

/**
 * One instance per class for this webapp. A concrete class is created directly; an interface or abstract class
 * is created from the implementation named in META-INF/services (java.util.ServiceLoader format); where the
 * project and the stand-in both name one, the project's wins.
 */
public class ObjectContainer {
	private static final Map<Class<?>, Object> instances = new HashMap<>();
	private static final Map<String, Object> named = new HashMap<>();

	public static synchronized <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			Class<? extends T> implementation = implementationOf(type);
			instance = implementation == type ? newInstance(type) : getInstance(implementation);
			instances.put(type, instance);
		}
		return type.cast(instance);
	}

	/** The instance of the class under the given name, created with its (String name) constructor. */
	public static synchronized <T> T getInstance(Class<T> type, String name) {
		Object instance = named.get(type.getName() + "@" + name);
		if (instance == null) {
			try {
				instance = type.getConstructor(String.class).newInstance(name);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + type.getName(), e);
			}
			named.put(type.getName() + "@" + name, instance);
		}
		return type.cast(instance);
	}

	/** The instances of every implementation of the type named in META-INF/services. */
	static <T> List<T> getInstances(Class<T> type) {
		return ServiceLoader.load(type, ObjectContainer.class.getClassLoader()).stream()
				.map(provider -> getInstance(provider.type())).collect(Collectors.toList());
	}

	static synchronized void clear() {
		instances.clear();
		named.clear();
	}

	static <T> Class<? extends T> implementationOf(Class<T> type) {
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()))
			return type;
		Class<? extends T> found = null;
		Iterable<ServiceLoader.Provider<T>> providers = ServiceLoader.load(type, ObjectContainer.class.getClassLoader())
				.stream()::iterator;
		for (ServiceLoader.Provider<T> provider : providers) {
			if (found == null || !provider.type().getName().startsWith("dravedor.erp."))
				found = provider.type();
		}
		if (found == null)
			throw new IllegalStateException("META-INF/services names no implementation of " + type.getName());
		return found;
	}

	private static <T> T newInstance(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}
}
