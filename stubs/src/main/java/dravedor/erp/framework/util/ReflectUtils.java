// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.util;

import java.lang.reflect.InvocationTargetException;

import dravedor.erp.framework.exception.ERPException;

public class ReflectUtils {
	/** Calls the public method of the given class (null: the target's own class) on the target. */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object[] args,
			Class<?> targetClass) {
		try {
			return (targetClass != null ? targetClass : target.getClass())
					.getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new ERPException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("方法【%s】调用失败", methodName), e);
		}
	}
}
