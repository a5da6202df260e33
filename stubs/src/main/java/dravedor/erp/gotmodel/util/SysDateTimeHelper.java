// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.util;

import java.sql.Timestamp;

public class SysDateTimeHelper {
	/** The platform's empty date-time: one instance of its own class, 1900-01-01 00:00:00. */
	private static final Timestamp DATE_TIME_NULL = new Timestamp(Timestamp.valueOf("1900-01-01 00:00:00").getTime()) {
		private static final long serialVersionUID = 1L;
	};

	public static Timestamp dateTimeNull() {
		return DATE_TIME_NULL;
	}
}
