// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.core;

import java.io.File;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

public class GOTHelper {
	/** The table of a record class (named after it). */
	public static GOT_Table getTableEntity(Class<?> recordClass) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, recordClass.getSimpleName());
	}

	/**
	 * The type of an entity: the loaded entity's, else by its number (the id's last part): 1... Enum, 2... DataType,
	 * 3... Table, 4... Class.
	 */
	public static EntityType getEntityType(String entityId) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entity != null)
			return entity.getEntityType();
		String number = entityId.substring(entityId.lastIndexOf('.') + 1);
		return number.isEmpty() || number.charAt(0) < '1' || number.charAt(0) > '4' ? null
				: EntityType.values()[number.charAt(0) - '1'];
	}

	/** The entity documents of a GOT file (none when there is no such file), by type and id. */
	public static Map<EntityType, Map<String, String>> getEntityDocuments(File gotFile) {
		return getEntityDocuments(gotFile.isFile() ? FileUtils.readFileToDocument(gotFile).getRootElement() : null);
	}

	/** The entity documents of a GOT element (none for null), by type and id. */
	@SuppressWarnings("unchecked")
	public static Map<EntityType, Map<String, String>> getEntityDocuments(Element gotElement) {
		Map<EntityType, Map<String, String>> documents = new EnumMap<>(EntityType.class);
		EntityType.stream().forEach(entityType -> {
			Map<String, String> entities = new LinkedHashMap<>();
			if (gotElement != null) {
				for (Element entity : (List<Element>) gotElement.selectNodes(entityType.getEntityTypeXPath() + "/" + entityType.name()))
					entities.put(entity.attributeValue("id"), entity.asXML());
			}
			documents.put(entityType, entities);
		});
		return documents;
	}
}
