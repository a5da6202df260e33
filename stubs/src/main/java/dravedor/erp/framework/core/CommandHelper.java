// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

public class CommandHelper {
	public static Command createInstance(Object target, String methodName, String returnType) {
		return new Command(target.getClass().getName(), methodName);
	}
}
