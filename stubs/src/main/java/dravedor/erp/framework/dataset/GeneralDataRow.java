// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A row of a table: a cell per column, its value of the column's type. */
public class GeneralDataRow {
	private final GeneralDataTable dataTable;
	private final Map<String, Object> values = new LinkedHashMap<>();

	GeneralDataRow(GeneralDataTable dataTable) {
		this.dataTable = dataTable;
	}

	public void setCellValue(String columnName, Object value) {
		values.put(columnName, dataTable.getDataColumn(columnName).convert(value));
	}

	/** The row's cells in column order. */
	public List<DataCell> getDataCells() {
		return dataTable.getDataColumns().stream()
				.map(column -> new DataCell(column, values.containsKey(column.getName()) ? values.get(column.getName()) : column.convert(null)))
				.collect(Collectors.toList());
	}

	public static class DataCell {
		private final DataColumn dataColumn;
		private final Object value;

		DataCell(DataColumn dataColumn, Object value) {
			this.dataColumn = dataColumn;
			this.value = value;
		}

		public DataColumn getDataColumn() {
			return dataColumn;
		}

		public Object getValue() {
			return value;
		}
	}
}
