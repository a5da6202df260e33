// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.sql.Timestamp;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;

public class DataColumnDateTime extends DataColumn {
	DataColumnDateTime(String name, String label) {
		super(name, label, DravedorDataType.TypeDateTime, 19, Alignment.Center);
	}

	@Override
	Object convert(Object value) {
		if (value == null)
			return SysDateTimeHelper.dateTimeNull();
		if (value instanceof Timestamp)
			return value;
		return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(value.toString());
	}

	public String getDisplayFormat() {
		return "yyyy-MM-dd HH:mm:ss";
	}
}
