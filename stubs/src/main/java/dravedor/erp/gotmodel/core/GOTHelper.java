// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

public class GOTHelper {
	/** The table of a record class (named after it). */
	public static GOT_Table getTableEntity(Class<?> recordClass) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, recordClass.getSimpleName());
	}
}
