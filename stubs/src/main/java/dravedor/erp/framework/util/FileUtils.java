// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.util;

import java.io.File;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

import dravedor.erp.framework.exception.ERPException;

/** commons-io's FileUtils, with the platform's XML and temporary folder helpers. */
public class FileUtils extends org.apache.commons.io.FileUtils {

	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件失败：%s", file), e);
		}
	}

	public static Document parseStringToDocument(String text) {
		try {
			return DocumentHelper.parseText(text);
		} catch (DocumentException e) {
			throw new ERPException("解析XML文本失败", e);
		}
	}

	/** A new empty folder under the temporary folder. */
	public static File mkTempDir() {
		File dir = new File(getTempDirectory(), UUID.randomUUID().toString());
		dir.mkdirs();
		return dir;
	}
}
