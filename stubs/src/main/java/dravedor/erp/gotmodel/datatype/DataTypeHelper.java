// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.datatype;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** Values of the model's data types from their text. */
public class DataTypeHelper {
	public static String castString(String value) {
		return value;
	}

	public static Long castLong(String value) {
		return Long.valueOf(value.trim());
	}

	public static BigDecimal castDecimal(String value) {
		return new BigDecimal(value.trim());
	}

	public static Date castDate(String value) {
		return Date.valueOf(value.trim());
	}

	public static Time castTime(String value) {
		return Time.valueOf(value.trim());
	}

	public static Boolean castBoolean(String value) {
		return "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
	}

	public static Integer castEnum(String value) {
		return Integer.valueOf(value.trim());
	}
}
