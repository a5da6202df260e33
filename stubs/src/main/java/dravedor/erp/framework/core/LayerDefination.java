// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/** A layer of the model (sys, obj, iny, ent, app, plg, ext, in that order): its entities are those created in it. */
public class LayerDefination {
	static final String[] ORDER = { "sys", "obj", "iny", "ent", "app", "plg", "ext" };
	private final String layerName;

	LayerDefination(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getUpperLayer() {
		for (int i = 0; i < ORDER.length - 1; i++) {
			if (ORDER[i].equals(layerName))
				return ORDER[i + 1];
		}
		return "Dravedor_ERP_No_More_Layer";
	}

	/** The layer's entity documents by id. */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType).stream()
				.filter(entity -> layerName.equals(entity.getCreatedLayer()))
				.collect(Collectors.toMap(GOT_Entity::getId, GOT_Entity::getEntityXml));
	}

	/** The layer's entity files by id: this stand-in keeps a layer's model in documents, not entity files. */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		return Collections.emptyMap();
	}
}
