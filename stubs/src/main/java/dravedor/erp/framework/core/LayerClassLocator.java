// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/** The classes of the model's entities: a table's record class is dravedor.erp.gotmodel.table.&lt;layer&gt;.&lt;name&gt;. */
public class LayerClassLocator {

	@SuppressWarnings("unchecked")
	public <T> Class<T> getLayerClassById(String id) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(id);
		if (entity == null)
			throw new ERPException(String.format("实体【%s】不存在", id));
		try {
			return (Class<T>) Class.forName("dravedor.erp.gotmodel.table." + entity.getCreatedLayer() + "." + entity.getName());
		} catch (ClassNotFoundException e) {
			throw new ERPException(String.format("实体【%s】没有类", id), e);
		}
	}
}
