// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;

import dravedor.erp.framework.util.FileUtils;

/**
 * The layers' files under the Dravedor home's layers folder: app/ (the solutions: the application registry and
 * packages), plg/&lt;application&gt;/ (plug-ins), ext/ (extensions), and the layer files.
 */
public class LayerRespository {

	public File getRoot() {
		return new File(FrameworkEnvironment.getDravedorDir(), "layers");
	}

	public void putItem(String path, byte[] data) throws IOException {
		FileUtils.writeByteArrayToFile(new File(getRoot(), path), data);
	}

	public void deleteItem(String path) {
		FileUtils.deleteQuietly(new File(getRoot(), path));
	}
}
