// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnLong extends DataColumn {
	DataColumnLong(String name, String label) {
		super(name, label, DravedorDataType.TypeLong, 12, Alignment.Right);
	}

	@Override
	Object convert(Object value) {
		return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public boolean isShowZero() {
		return true;
	}

	public boolean isThousandSeperator() {
		return false;
	}
}
