// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.sql.Date;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateHelper;

public class DataColumnDate extends DataColumn {
	DataColumnDate(String name, String label) {
		super(name, label, DravedorDataType.TypeDate, 10, Alignment.Center);
	}

	@Override
	Object convert(Object value) {
		if (value == null)
			return SysDateHelper.dateNull();
		if (value instanceof Date)
			return value;
		return value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : Date.valueOf(value.toString());
	}

	public String getDisplayFormat() {
		return "yyyy-MM-dd";
	}
}
