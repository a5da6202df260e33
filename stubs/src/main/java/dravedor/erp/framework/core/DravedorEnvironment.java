// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;

import dravedor.erp.framework.configuration.Configuration;

public class DravedorEnvironment {
	private File containerDir;
	private Configuration configuration;

	void init(File containerDir) {
		this.containerDir = containerDir;
		this.configuration = null;
	}

	/** The webapp folder. */
	public File getContainerDir() {
		return containerDir;
	}

	/** The Dravedor home's conf/Config.xml. */
	public synchronized Configuration getConfiguration() {
		if (configuration == null)
			configuration = new Configuration(new File(FrameworkEnvironment.getDravedorDir(), "conf/Config.xml"));
		return configuration;
	}
}
