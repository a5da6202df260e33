// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.util;

import java.sql.Date;

public class SysDateHelper {
	/** The platform's empty date: one instance of its own class, 1900-01-01. */
	private static final Date DATE_NULL = new Date(Date.valueOf("1900-01-01").getTime()) {
		private static final long serialVersionUID = 1L;
	};

	public static Date dateNull() {
		return DATE_NULL;
	}
}
