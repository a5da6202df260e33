/*
 * Checks that SendHelper.send raises ERPException for an upload file that does not exist. The
 * message names the file rather than its path.
 */
package dravedor.osclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.springframework.util.LinkedMultiValueMap;

import dravedor.erp.framework.exception.ERPException;

/** A file upload whose file can't be read is not sent. */
public class SendHelperTest {

	@Test
	public void aMissingFileIsNotSent() {
		try {
			SendHelper.send("http://127.0.0.1:9/upload", new LinkedMultiValueMap<>(), new File("target/missing.txt"));
			fail();
		} catch (ERPException e) {
			assertEquals("读取上传文件错误：missing.txt", e.getMessage());
		}
	}
}
