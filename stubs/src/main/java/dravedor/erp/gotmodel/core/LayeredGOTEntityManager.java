// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.core;

/** Entities of the layers: a solution's entity ids are prefixed with the solution's name. */
public class LayeredGOTEntityManager {

	public boolean isSolutionEntityId(String entityId) {
		return entityId.contains(".");
	}

	public EntityType getEntityType(String entityId) {
		return GOTHelper.getEntityType(entityId);
	}
}
