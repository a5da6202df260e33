// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The layers: sys, obj, iny and ent always; app, plg and ext once initialised (their folder in the repository). */
public class LayerDefinationManager {
	private final Map<String, LayerDefination> layers = new LinkedHashMap<>();

	public LayerDefinationManager() {
		File root = ObjectContainer.getInstance(LayerRespository.class).getRoot();
		for (String layerName : LayerDefination.ORDER) {
			if (layers.size() < 4 || new File(root, layerName).isDirectory())
				layers.put(layerName, new LayerDefination(layerName));
		}
	}

	public boolean layerExists(String layerName) {
		return layers.containsKey(layerName);
	}

	public LayerDefination getLayer(String layerName) {
		return layers.get(layerName);
	}

	public LayerDefination getRootLayer() {
		return layers.get("sys");
	}

	/** The uppermost layer. */
	public LayerDefination getCurrentLayer() {
		LayerDefination current = null;
		for (LayerDefination layer : layers.values())
			current = layer;
		return current;
	}

	public void initSolutionLayerDefination() {
		layers.put("app", new LayerDefination("app"));
	}

	public void initSolutionPluginLayerDefination() {
		layers.put("plg", new LayerDefination("plg"));
	}

	public void initExntensionLayerDefination() {
		layers.put("ext", new LayerDefination("ext"));
	}
}
