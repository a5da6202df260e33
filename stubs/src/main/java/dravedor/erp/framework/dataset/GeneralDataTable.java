// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dravedor.erp.framework.exception.ERPException;

/** A table of typed columns and rows. */
public class GeneralDataTable extends DataTable {
	private final List<DataColumn> dataColumns = new ArrayList<>();
	private final List<GeneralDataRow> dataRows = new ArrayList<>();

	GeneralDataTable(String name) {
		super(name);
	}

	public List<DataColumn> getDataColumns() {
		return dataColumns;
	}

	public List<GeneralDataRow> getDataRows() {
		return dataRows;
	}

	DataColumn getDataColumn(String name) {
		return dataColumns.stream().filter(column -> column.getName().equals(name)).findFirst()
				.orElseThrow(() -> new ERPException(String.format("数据表【%s】没有列【%s】", getLabel(), name)));
	}

	private <T extends DataColumn> T add(T column) {
		dataColumns.add(column);
		return column;
	}

	public DataColumnString createStringDataColumn(String name, String label, int stringSize) {
		return add(new DataColumnString(name, label, stringSize));
	}

	public DataColumnLong createLongDataColumn(String name, String label) {
		return add(new DataColumnLong(name, label));
	}

	public DataColumnDecimal createDecimalDataColumn(String name, String label, int numOfDecimals) {
		return add(new DataColumnDecimal(name, label, numOfDecimals));
	}

	public DataColumnBoolean createBooleanDataColumn(String name, String label) {
		return add(new DataColumnBoolean(name, label));
	}

	public DataColumnDate createDateDataColumn(String name, String label) {
		return add(new DataColumnDate(name, label));
	}

	public DataColumnTime createTimeDataColumn(String name, String label) {
		return add(new DataColumnTime(name, label));
	}

	public DataColumnDateTime createDateTimeDataColumn(String name, String label) {
		return add(new DataColumnDateTime(name, label));
	}

	public DataColumnEnum createEnumDataColumn(String name, String label, Map<String, Integer> enumItems) {
		return add(new DataColumnEnum(name, label, new LinkedHashMap<>(enumItems)));
	}

	/** A new row, each cell holding its column's empty value. */
	public GeneralDataRow createDataRow() {
		GeneralDataRow dataRow = new GeneralDataRow(this);
		dataRows.add(dataRow);
		return dataRow;
	}
}
