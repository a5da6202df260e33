// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnString extends DataColumn {
	DataColumnString(String name, String label, int stringSize) {
		super(name, label, DravedorDataType.TypeString, stringSize, Alignment.Left);
	}

	@Override
	Object convert(Object value) {
		return value == null ? "" : value.toString();
	}
}
