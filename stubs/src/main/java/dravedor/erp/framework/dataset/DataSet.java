// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.List;

/** A data set: its tables, in order. */
public class DataSet {
	private final List<DataTable> dataTables = new ArrayList<>();

	public List<DataTable> getDataTables() {
		return dataTables;
	}

	public GeneralDataTable createSimpleDateTable(String name) {
		GeneralDataTable dataTable = new GeneralDataTable(name);
		dataTables.add(dataTable);
		return dataTable;
	}
}
