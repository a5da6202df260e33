// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

/** The model's entities, read from the layer model files (the platform's sys layer: layers/sys.xml, a GOT document). */
public class GOTManager {
	private final Map<String, GOT_Entity> entities = new LinkedHashMap<>();

	/** The sys layer, then the obj, iny and ent layer files of the Dravedor home (layers/layer_&lt;name&gt;.lyr). */
	public GOTManager() {
		addLayer(GOTManager.class.getResourceAsStream("/dravedor/erp/gotmodel/layers/sys.xml"));
		for (String layerName : new String[] { "obj", "iny", "ent" }) {
			File layerFile = new File(FrameworkEnvironment.getDravedorDir(), "layers/layer_" + layerName + ".lyr");
			if (layerFile.isFile()) {
				try (ZipFile zip = new ZipFile(layerFile)) {
					addLayer(zip.getInputStream(zip.getEntry("model/" + layerName + ".got")));
				} catch (IOException e) {
					throw new IllegalStateException("Layer file " + layerFile, e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	void addLayer(InputStream layer) {
		try (InputStream in = layer) {
			Element got = new SAXReader().read(in).getRootElement();
			for (EntityType entityType : EntityType.values()) {
				for (Element entity : (List<Element>) got.selectNodes(entityType.getEntityTypeXPath() + "/" + entityType.name()))
					entities.put(entity.attributeValue("id"), GOT_Entity.of(entity));
			}
		} catch (DocumentException | IOException e) {
			throw new IllegalStateException("Layer model file", e);
		}
	}

	/** Adds (or replaces) the entities of the documents, by type and id. */
	public synchronized void addEntities(Map<EntityType, Map<String, String>> documents) {
		documents.values().forEach(group -> group.values().forEach(document -> {
			GOT_Entity entity = GOT_Entity.of(FileUtils.parseStringToDocument(document).getRootElement());
			entities.put(entity.getId(), entity);
		}));
	}

	public synchronized void removeEntities(Map<EntityType, Map<String, String>> documents) {
		documents.values().forEach(group -> entities.keySet().removeAll(group.keySet()));
	}

	public GOT_Table getTable(String id) {
		GOT_Entity entity = getEntity(id);
		return entity instanceof GOT_Table ? (GOT_Table) entity : null;
	}

	public GOT_Class getClass(String id) {
		GOT_Entity entity = getEntity(id);
		return entity instanceof GOT_Class ? (GOT_Class) entity : null;
	}

	public GOT_DataType getDataType(String id) {
		GOT_Entity entity = getEntity(id);
		return entity instanceof GOT_DataType ? (GOT_DataType) entity : null;
	}

	public GOT_Entity getEntity(String id) {
		return entities.get(id);
	}

	public <T extends GOT_Entity> T getEntityByName(Class<T> type, String name) {
		return getEntitys(type).stream().filter(entity -> entity.getName().equals(name)).findFirst().orElse(null);
	}

	public List<GOT_Entity> getEntitys(EntityType entityType) {
		return entities.values().stream().filter(entity -> entity.getEntityType() == entityType).collect(Collectors.toList());
	}

	public <T extends GOT_Entity> List<T> getEntitys(Class<T> type) {
		return entities.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}
}
