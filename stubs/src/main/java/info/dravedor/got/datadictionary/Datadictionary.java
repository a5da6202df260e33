// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.datadictionary;

import java.util.Collection;

import info.dravedor.got.Table;

/** The model's enums, data types and tables as documents; its tables as database tables. */
public interface Datadictionary {
	Collection<Table> readerTables();

	/** The table of that name. */
	Table readerTable(String tableName);
}
