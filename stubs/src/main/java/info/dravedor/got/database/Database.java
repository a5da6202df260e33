// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import dravedor.erp.framework.exception.ERPException;

/** A data area's database, on one connection. */
public class Database {
	private final Connection connection;

	Database(Connection connection) {
		this.connection = connection;
	}

	/** The table's column names; null when there is no such table. */
	public Set<String> getColumns(String tableName) {
		try (ResultSet columns = connection.getMetaData().getColumns(connection.getCatalog(), null, tableName, null)) {
			Set<String> names = new LinkedHashSet<>();
			while (columns.next())
				names.add(columns.getString("COLUMN_NAME"));
			return names.isEmpty() ? null : names;
		} catch (SQLException e) {
			throw new ERPException(String.format("读取表结构失败：%s", tableName), e);
		}
	}

	public boolean hasRows(String tableName) {
		try (Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT 1 FROM `" + tableName + "` LIMIT 1")) {
			return rows.next();
		} catch (SQLException e) {
			throw new ERPException(String.format("读取表数据失败：%s", tableName), e);
		}
	}

	public void execute(String sql) {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new ERPException(String.format("执行失败：%s", sql), e);
		}
	}

	public void beginTransaction() {
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	public void commitTransaction() {
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	public void rollbackTransaction() {
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}
}
