// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.util;

import java.sql.Time;

public class SysTimeHelper {
	/** The platform's empty time: one instance of its own class, 00:00:00. */
	private static final Time TIME_NULL = new Time(Time.valueOf("00:00:00").getTime()) {
		private static final long serialVersionUID = 1L;
	};

	public static Time timeNull() {
		return TIME_NULL;
	}
}
