// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.tools.io;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import dravedor.erp.framework.exception.ERPException;

public class FileIOXML {
	public static Document loadDocument(String path) {
		try {
			return new SAXReader().read(new File(path));
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件失败：%s", path), e);
		}
	}
}
