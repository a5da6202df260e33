// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.sql.Time;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysTimeHelper;

public class DataColumnTime extends DataColumn {
	DataColumnTime(String name, String label) {
		super(name, label, DravedorDataType.TypeTime, 8, Alignment.Center);
	}

	@Override
	Object convert(Object value) {
		if (value == null)
			return SysTimeHelper.timeNull();
		if (value instanceof Time)
			return value;
		return value instanceof java.util.Date ? new Time(((java.util.Date) value).getTime()) : Time.valueOf(value.toString());
	}

	public String getDisplayFormat() {
		return "HH:mm:ss";
	}
}
