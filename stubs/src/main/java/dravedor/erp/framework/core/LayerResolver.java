// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;

/** Reads the layer files (layer_&lt;name&gt;.lyr: Layer.xml with the name, model/*.got) of a folder. */
public class LayerResolver {

	public List<LayerDefination> resolveLayers(String layersDir) throws IOException {
		List<LayerDefination> layers = new ArrayList<>();
		File[] layerFiles = new File(layersDir).listFiles((dir, name) -> name.endsWith(".lyr"));
		for (File layerFile : layerFiles == null ? new File[0] : layerFiles) {
			File dir = ZipUtil.unZipToTempDir(layerFile);
			String layerName = FileUtils.readFileToDocument(new File(dir, "Layer.xml")).getRootElement().elementTextTrim("name");
			File[] models = new File(dir, "model").listFiles((folder, name) -> name.endsWith(".got"));
			layers.add(new LayerDefination(layerName, GOTHelper.getEntityDocuments(models == null || models.length == 0 ? null
					: FileUtils.readFileToDocument(models[0]).getRootElement())));
			FileUtils.deleteDirectory(dir);
		}
		return layers;
	}
}
