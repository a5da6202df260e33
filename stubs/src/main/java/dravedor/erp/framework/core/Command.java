// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

/** A call of a method of an ObjectContainer instance of className, by name, argument types and values. */
public class Command {
	public String className;
	final String methodName;
	final List<Object> args = new ArrayList<>();
	final List<String> argTypes = new ArrayList<>();

	Command(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public void appendArg(Object value, String typeName) {
		args.add(value);
		argTypes.add(typeName);
	}
}
