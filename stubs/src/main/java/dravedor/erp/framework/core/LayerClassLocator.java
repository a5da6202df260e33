// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/**
 * The classes of the model's entities. A platform table's record class is dravedor.erp.gotmodel.table.&lt;layer&gt;.&lt;name&gt;;
 * a solution entity's (id &lt;namespace&gt;.&lt;number&gt;) is &lt;namespace&gt;.layers.&lt;layer&gt;.tables|classes.&lt;name&gt;, loaded
 * by the class loader of the layer that last modified it.
 */
public class LayerClassLocator {

	@SuppressWarnings("unchecked")
	public <T> Class<T> getLayerClassById(String id) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(id);
		if (entity == null)
			throw new ERPException(String.format("实体【%s】不存在", id));
		try {
			if (!id.contains("."))
				return (Class<T>) Class.forName("dravedor.erp.gotmodel.table." + entity.getCreatedLayer() + "." + entity.getName());
			return (Class<T>) Class.forName(String.format("%s.layers.%s.%s.%s", id.substring(0, id.lastIndexOf('.')),
					entity.getModifiedLayer(), entity.getEntityType() == EntityType.Table ? "tables" : "classes", entity.getName()),
					true, ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(entity.getModifiedLayer()));
		} catch (ClassNotFoundException e) {
			throw new ERPException(String.format("实体【%s】没有类", id), e);
		}
	}

	/** The class of the entity of that kind and name. */
	public Class<?> getLayerClass(LayerClassType type, String name) {
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.valueOf(type.name())).stream()
				.filter(entity -> entity.getName().equals(name)).findFirst().map(entity -> getLayerClassById(entity.getId()))
				.orElseThrow(() -> new ERPException(String.format("%s实体【%s】不存在", type, name)));
	}
}
