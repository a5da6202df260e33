// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;

/** Runs services: a command on the ObjectContainer instance of its class; work as a given user, in a session for it. */
public class ServiceDispatcher {
	public static void runService(String userId, Runnable service) {
		supplyService(userId, () -> {
			service.run();
			return null;
		});
	}

	public static CompletableFuture<Void> runAsyncService(String userId, Runnable service) {
		return supplyAsyncService(userId, () -> {
			service.run();
			return null;
		});
	}

	/** The service on a thread of its own (with the caller's context class loader). */
	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> service) {
		return CompletableFuture.supplyAsync(() -> supplyService(userId, service), task -> {
			Thread thread = new Thread(task, "service-" + userId);
			thread.setDaemon(true);
			thread.start();
		});
	}

	public static <T> T supplyService(String userId, Supplier<T> service) {
		UserSession previous = UserSession.current();
		UserSession.setCurrent(new UserSession(userId, DataAreaHelper.getCurrentDataArea()));
		try {
			return service.get();
		} finally {
			UserSession.setCurrent(previous);
		}
	}

	public static Object callWithCommand(Command command) {
		try {
			Class<?> type = Class.forName(command.className);
			Class<?>[] parameterTypes = new Class<?>[command.argTypes.size()];
			for (int i = 0; i < parameterTypes.length; i++)
				parameterTypes[i] = Class.forName(command.argTypes.get(i));
			return type.getMethod(command.methodName, parameterTypes).invoke(ObjectContainer.getInstance(type), command.args.toArray());
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new ERPException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("服务调用失败：%s.%s", command.className, command.methodName), e);
		}
	}
}
