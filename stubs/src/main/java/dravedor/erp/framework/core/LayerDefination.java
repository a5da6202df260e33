// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/**
 * A layer of the model (sys, obj, iny, ent, app, plg, ext, in that order): a running layer's entities are those
 * created in it; a layer read from a layer file has that file's.
 */
public class LayerDefination {
	static final String[] ORDER = { "sys", "obj", "iny", "ent", "app", "plg", "ext" };
	private final String layerName;
	private final Map<EntityType, Map<String, String>> entityDocuments;

	LayerDefination(String layerName) {
		this(layerName, null);
	}

	LayerDefination(String layerName, Map<EntityType, Map<String, String>> entityDocuments) {
		this.layerName = layerName;
		this.entityDocuments = entityDocuments;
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
		if (entityDocuments != null)
			return entityDocuments.get(entityType);
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType).stream()
				.filter(entity -> layerName.equals(entity.getCreatedLayer()))
				.collect(Collectors.toMap(GOT_Entity::getId, GOT_Entity::getEntityXml));
	}

	/** The layer's entity files by id: this stand-in keeps a layer's model in documents, not entity files. */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		return Collections.emptyMap();
	}
}
