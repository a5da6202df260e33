// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/** Entities of the layers: a solution's entity ids are prefixed with the solution's name. */
public class LayeredGOTEntityManager {

	public boolean isSolutionEntityId(String entityId) {
		return entityId.contains(".");
	}

	/** The layer that last modified the namespace's entity of that type and name (&lt;namespace&gt;.&lt;name&gt;). */
	public String getEntityHostingLayer(EntityType entityType, String qualifiedName) {
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType).stream()
				.filter(entity -> qualifiedName.equals(entity.getId().substring(0, entity.getId().lastIndexOf('.') + 1) + entity.getName()))
				.map(GOT_Entity::getModifiedLayer).findFirst().orElse("Dravedor_ERP_No_More_Layer");
	}

	public EntityType getEntityType(String entityId) {
		return GOTHelper.getEntityType(entityId);
	}
}
