// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.tools;

import org.apache.commons.lang3.StringUtils;

public class StringHelper {
	public static boolean isBlank(String text) {
		return StringUtils.isBlank(text);
	}

	public static boolean isNotBlank(String text) {
		return StringUtils.isNotBlank(text);
	}

	public static String lowerFirst(String text) {
		return StringUtils.uncapitalize(text);
	}

	public static String trimLeft(String text) {
		return StringUtils.stripStart(text, null);
	}

	public static String trimRight(String text) {
		return StringUtils.stripEnd(text, null);
	}
}
