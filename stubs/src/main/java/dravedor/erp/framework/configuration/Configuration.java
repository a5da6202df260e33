// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.configuration;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** conf/Config.xml: each child element of the root is a section named by its element name. */
public class Configuration {
	private final Element root;

	public Configuration(File file) {
		try {
			Document document = file.isFile() ? new SAXReader().read(file) : null;
			this.root = document == null ? null : document.getRootElement();
		} catch (DocumentException e) {
			throw new IllegalStateException("Config.xml: " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getSection(String name) {
		Element section = root == null ? null : root.element(name);
		if (section == null)
			return null;
		Properties properties = new Properties();
		for (Element property : (List<Element>) section.elements("property"))
			properties.setProperty(property.attributeValue("name"), property.attributeValue("value", property.getTextTrim()));
		return new ConfigurationSection(properties);
	}
}
