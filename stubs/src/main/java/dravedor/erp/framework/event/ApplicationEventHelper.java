// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.GenericTypeResolver;

/** The platform's event bus: an event goes to each listener whose type argument accepts it. */
public class ApplicationEventHelper {
	private static final List<ApplicationListener<?>> listeners = new CopyOnWriteArrayList<>();

	public static void addApplicationListener(ApplicationListener<?> listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void publishEvent(Object event) {
		for (ApplicationListener listener : listeners) {
			Class<?> eventType = GenericTypeResolver.resolveTypeArgument(listener.getClass(), ApplicationListener.class);
			if (eventType == null || eventType.isInstance(event))
				listener.onApplicationEvent(event);
		}
	}

	public static void clear() {
		listeners.clear();
	}
}
