/*
 * Checks that InetUtils.findFirstNonLoopbackAddress gives null when a pattern matching every
 * interface is passed, alone or after another in a comma-separated list, and otherwise never a
 * loopback or non-IPv4 address.
 */
package dravedor.os.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.junit.Test;

public class InetUtilsTest {

	@Test
	public void ignoredInterfacesAreSkippedAndLoopbackNeverAnswers() {
		assertNull(InetUtils.findFirstNonLoopbackAddress(".*"));
		assertNull(InetUtils.findFirstNonLoopbackAddress("nomatch, .*"));
		InetAddress address = InetUtils.findFirstNonLoopbackAddress(null);
		// With null nothing is skipped, but a host without a usable interface can still give null,
		// so the checks run only on a result.
		if (address != null) {
			assertFalse(address.isLoopbackAddress());
			assertTrue(address instanceof Inet4Address);
		}
	}
}
