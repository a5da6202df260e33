// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.merge;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

/**
 * Brings a database to a model: creates missing tables, adds missing columns, changes column types. Nothing is
 * dropped: the source's tables and columns stay.
 */
public class MergeDatabase {

	private static Map<String, Table> tables(Datadictionary datadictionary) {
		return datadictionary.readerTables().stream().collect(Collectors.toMap(Table::getTableId, Function.identity()));
	}

	/** Creates the table, or adds the columns it lacks. */
	public void syncDatabaseTable(Table table, Database database) {
		Set<String> columns = database.getColumns(table.getTableName());
		if (columns == null) {
			database.execute(table.createTableSql());
			return;
		}
		table.getColumns().forEach((name, type) -> {
			if (!columns.contains(name))
				database.execute(String.format("ALTER TABLE `%s` ADD COLUMN `%s` %s", table.getTableName(), name, type));
		});
	}

	/** Each target table that is new, renamed or changed against the source. */
	public void compareGotDatabase(Datadictionary source, Datadictionary target, ProgressMonitorAdapter monitor) {
		Map<String, Table> sourceTables = tables(source);
		for (Table table : target.readerTables()) {
			Table sourceTable = sourceTables.get(table.getTableId());
			if (sourceTable == null || !sourceTable.getTableName().equals(table.getTableName())
					|| !sourceTable.getColumns().equals(table.getColumns()))
				monitor.onWorked(table.getTableId(), table.getTableName(), sourceTable == null ? "新增表" : "表结构变更");
		}
	}

	/** The changed tables of the target in the database: created, columns added, column types changed. */
	public void modifyDatabase(Set<String> diffTables, Datadictionary source, Datadictionary target, Database database,
			ProgressMonitorAdapter monitor) {
		Map<String, Table> sourceTables = tables(source);
		for (Table table : target.readerTables()) {
			if (!diffTables.contains(table.getTableId()))
				continue;
			try {
				syncDatabaseTable(table, database);
				Table sourceTable = sourceTables.get(table.getTableId());
				table.getColumns().forEach((name, type) -> {
					if (sourceTable != null && sourceTable.getTableName().equals(table.getTableName())
							&& sourceTable.getColumns().containsKey(name) && !type.equals(sourceTable.getColumns().get(name)))
						database.execute(String.format("ALTER TABLE `%s` MODIFY COLUMN `%s` %s", table.getTableName(), name, type));
				});
				monitor.onWorked(table.getTableId(), table.getTableName(), String.format("表%s结构已更新", table.getTableName()));
			} catch (RuntimeException e) {
				monitor.onException(e);
			}
		}
	}

	/** Each table of the model missing in the database, and each field with no column. */
	public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitorAdapter monitor) {
		for (Table table : datadictionary.readerTables()) {
			try {
				Set<String> columns = database.getColumns(table.getTableName());
				if (columns == null) {
					monitor.onWorked(table.getTableId(), table.getTableName(), String.format("数据库缺少表%s", table.getTableName()));
					continue;
				}
				table.getColumns().keySet().stream().filter(name -> !columns.contains(name)).forEach(name -> monitor
						.onWorked(table.getTableId(), table.getTableName(), String.format("表%s缺少字段%s", table.getTableName(), name)));
			} catch (RuntimeException e) {
				monitor.onException(e);
			}
		}
	}

	/** Each column whose type changes in a table that holds data. */
	public void validateDatabaseData(Datadictionary source, Datadictionary target, Database database, ProgressMonitorAdapter monitor) {
		Map<String, Table> sourceTables = tables(source);
		for (Table table : target.readerTables()) {
			Table sourceTable = sourceTables.get(table.getTableId());
			if (sourceTable == null || database.getColumns(table.getTableName()) == null || !database.hasRows(table.getTableName()))
				continue;
			table.getColumns().forEach((name, type) -> {
				String sourceType = sourceTable.getColumns().get(name);
				if (sourceType != null && !sourceType.equals(type))
					monitor.onWorked(table.getTableId(), table.getTableName(), String.format("字段%s类型由%s变更为%s，表中已有数据", name, sourceType, type));
			});
		}
	}
}
