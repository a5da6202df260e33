// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.configuration;

import java.util.Properties;

/** One section of conf/Config.xml: its &lt;property name="..." value="..."/&gt; children. */
public class ConfigurationSection {
	private final Properties properties;

	public ConfigurationSection(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
