// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.tools.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import dravedor.erp.framework.exception.ERPException;

public class FileIOXML {
	public static Document loadDocument(String path) {
		try {
			return new SAXReader().read(new File(path));
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件失败：%s", path), e);
		}
	}

	public static void saveDocument(String path, Document document) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (OutputStream output = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(output, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		}
	}
}
