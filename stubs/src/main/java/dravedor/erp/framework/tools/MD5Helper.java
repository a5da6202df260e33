// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.tools;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Helper {
	/** MD5 of the text followed by the salt, as lower-case hex. */
	public static String md5Hex(String text, String salt) {
		return DigestUtils.md5Hex(text + salt);
	}

	public static String md5Hex(byte[] bytes) {
		return DigestUtils.md5Hex(bytes);
	}
}
