// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravedor.erp.framework.exception.ERPException;

/**
 * Reads records. The HQL the callers pass is "from &lt;Table&gt; &lt;alias&gt; [where &lt;condition&gt;]" with the
 * fields as &lt;alias&gt;.&lt;Field&gt;, or null for all rows; the table is the record class's.
 */
public class DAOHelper {
	private static final Pattern HQL = Pattern.compile("(?is)\\s*from\\s+\\w+\\s+(\\w+)\\s*(?:where\\s+(.*))?");

	public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> recordClass, String hql, Object[] params,
			boolean forUpdate) {
		List<DravedorRecord> records = select(recordClass, where(hql), params, forUpdate);
		if (records.size() > 1)
			throw new ERPException(String.format("查询结果不唯一：%s", hql));
		return records.isEmpty() ? null : records.get(0);
	}

	public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> recordClass, String hql) {
		return getUniqueRecord(recordClass, hql, null, false);
	}

	public static DravedorRecord findByRecId(Class<? extends DravedorRecord> recordClass, long recId, boolean forUpdate) {
		List<DravedorRecord> records = select(recordClass, "`RecId` = ?", new Object[] { recId }, forUpdate);
		return records.isEmpty() ? null : records.get(0);
	}

	public static List<DravedorRecord> findList(Class<? extends DravedorRecord> recordClass, String hql) {
		return select(recordClass, where(hql), null, false);
	}

	/** The HQL's condition with its fields as columns; null for all rows. */
	private static String where(String hql) {
		if (hql == null)
			return null;
		Matcher matcher = HQL.matcher(hql);
		if (!matcher.matches())
			throw new ERPException(String.format("不支持的查询语句：%s", hql));
		return matcher.group(2) == null ? null : matcher.group(2).replaceAll("\\b" + matcher.group(1) + "\\.(\\w+)", "`$1`");
	}

	private static List<DravedorRecord> select(Class<? extends DravedorRecord> recordClass, String where, Object[] params,
			boolean forUpdate) {
		String table = newRecord(recordClass).table.getName();
		String sql = "SELECT * FROM `" + table + "`" + (where == null ? "" : " WHERE " + where) + (forUpdate ? " FOR UPDATE" : "");
		return DravedorRecord.session().execute(connection -> {
			List<DravedorRecord> records = new ArrayList<>();
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (int i = 0; params != null && i < params.length; i++)
					statement.setObject(i + 1, params[i]);
				ResultSet rows = statement.executeQuery();
				ResultSetMetaData columns = rows.getMetaData();
				while (rows.next()) {
					DravedorRecord record = newRecord(recordClass);
					for (int i = 1; i <= columns.getColumnCount(); i++) {
						if ("RecId".equals(columns.getColumnLabel(i)))
							record.recId = rows.getLong(i);
						else
							record.values.put(columns.getColumnLabel(i), rows.getObject(i));
					}
					records.add(record);
				}
			}
			return records;
		});
	}

	private static DravedorRecord newRecord(Class<? extends DravedorRecord> recordClass) {
		try {
			return recordClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("无法创建记录【%s】", recordClass.getName()), e);
		}
	}
}
