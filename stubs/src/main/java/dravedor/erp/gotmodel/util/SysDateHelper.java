// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.util;

import java.sql.Date;
import java.time.LocalDate;

public class SysDateHelper {
	/** The platform's empty date: one instance of its own class, 1900-01-01. */
	private static final Date DATE_NULL = new Date(Date.valueOf("1900-01-01").getTime()) {
		private static final long serialVersionUID = 1L;
	};

	public static Date dateNull() {
		return DATE_NULL;
	}

	public static Date today() {
		return Date.valueOf(LocalDate.now());
	}

	public static Date beginMth(Date date) {
		return Date.valueOf(date.toLocalDate().withDayOfMonth(1));
	}

	public static Date endMth(Date date) {
		LocalDate day = date.toLocalDate();
		return Date.valueOf(day.withDayOfMonth(day.lengthOfMonth()));
	}

	public static Date beginYear(Date date) {
		return Date.valueOf(date.toLocalDate().withDayOfYear(1));
	}

	public static Date endYear(Date date) {
		LocalDate day = date.toLocalDate();
		return Date.valueOf(day.withDayOfYear(day.lengthOfYear()));
	}
}
