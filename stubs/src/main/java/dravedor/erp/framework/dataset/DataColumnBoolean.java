// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnBoolean extends DataColumn {
	DataColumnBoolean(String name, String label) {
		super(name, label, DravedorDataType.TypeBoolean, 6, Alignment.Center);
	}

	@Override
	Object convert(Object value) {
		return value == null ? false : value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
	}

	public String getTextTrue() {
		return "";
	}

	public String getTextFalse() {
		return "";
	}
}
