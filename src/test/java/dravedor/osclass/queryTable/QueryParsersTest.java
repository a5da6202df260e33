/*
 * Pins the inputs QueryDateParser and QueryTimeParser accept and the ERPException messages they
 * give for the rest. Dates come back as yyyy-MM-dd and times as HH:mm:ss, with missing digits
 * padded.
 */
package dravedor.osclass.queryTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;

import dravedor.erp.framework.exception.ERPException;

/** The date and time forms the query conditions accept. */
public class QueryParsersTest {

	@Test
	public void datesAreCompletedFromToday() {
		QueryDateParser dates = QueryDateParser.getDateParser();
		assertEquals("2024-03-15", dates.parser("20240315"));
		assertEquals("2024-03-05", dates.parser("2024-3-5"));
		// A four-digit month and day take the current year, and t stands for today.
		assertEquals(LocalDate.now().getYear() + "-03-15", dates.parser("0315"));
		assertEquals(LocalDate.now().toString(), dates.parser("t"));
		// A day past the month's end, or day 00, becomes the month's last day: February 2024 has
		// 29 days, so 31 and 00 both give 2024-02-29.
		assertEquals("2024-02-29", dates.parser("20240231"));
		assertEquals("2024-02-29", dates.parser("20240200"));
		// Two single quotes give an empty string instead of a date.
		assertEquals("", dates.parser("''"));
		for (String refused : new String[] { "3/15", "123456789" }) {
			try {
				dates.parser(refused);
				fail(refused);
			} catch (ERPException e) {
				assertEquals("无法解析为合适的日期：" + refused, e.getMessage());
			}
		}
	}

	@Test
	public void timesAreCompleted() {
		QueryTimeParser times = QueryTimeParser.getTimeParser();
		assertEquals("08:30:15", times.parser("083015"));
		assertEquals("08:30:15", times.parser("8:30:15"));
		// Without seconds, the time gets :00.
		assertEquals("08:30:00", times.parser("0830"));
		assertEquals("08:30:00", times.parser("8:30"));
		// t gives the current time, so the test allows up to five seconds of difference rather
		// than an exact value.
		assertTrue(Math.abs(Duration.between(LocalTime.parse(times.parser("t")), LocalTime.now()).getSeconds()) < 5);
		for (String refused : new String[] { "", "8h30" }) {
			try {
				times.parser(refused);
				fail(refused);
			} catch (ERPException e) {
				// An empty time has its own message; any other refused time is named in the
				// message.
				assertEquals(refused.isEmpty() ? "时间不允许为空！" : "无法解析为合适的时间：" + refused, e.getMessage());
			}
		}
	}
}
