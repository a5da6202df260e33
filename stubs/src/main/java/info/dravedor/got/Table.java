// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;

/** A model table as a database table: same name, a column per field, the record id RecId as key. */
public class Table {
	private final GOT_Table table;

	public Table(GOT_Table table) {
		this.table = table;
	}

	public String getTableId() {
		return table.getId();
	}

	public String getTableName() {
		return table.getName();
	}

	/** Column name to column type. */
	public Map<String, String> getColumns() {
		Map<String, String> columns = new LinkedHashMap<>();
		table.getTableFields().forEach(field -> columns.put(field.getName(), columnType(field)));
		return columns;
	}

	public String createTableSql() {
		return String.format("CREATE TABLE IF NOT EXISTS `%s` (`RecId` BIGINT AUTO_INCREMENT PRIMARY KEY%s)", getTableName(),
				getColumns().entrySet().stream().map(column -> ", `" + column.getKey() + "` " + column.getValue())
						.collect(Collectors.joining()));
	}

	private static String columnType(TableField field) {
		switch (field.getDravedorDataType()) {
		case TypeString:
			int size = ((TableFieldString) field).getStringSize();
			return "VARCHAR(" + (size > 0 ? size : 255) + ")";
		case TypeLong:
			return "BIGINT";
		case TypeDecimal:
			return "DECIMAL(32," + ((TableFieldDecimal) field).getNumOfDecimals() + ")";
		case TypeDate:
			return "DATE";
		case TypeTime:
			return "TIME";
		case TypeDateTime:
			return "DATETIME";
		case TypeBoolean:
			return "BOOLEAN";
		default:
			return "INT";
		}
	}
}
