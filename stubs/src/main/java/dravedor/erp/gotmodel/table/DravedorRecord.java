// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.table;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;

/**
 * A record of a model table. Each table's record class is named after the table; the values are kept by field
 * name and stored in the data area's table of that name, keyed by RecId.
 */
public class DravedorRecord {
	final GOT_Table table;
	final Map<String, Object> values = new LinkedHashMap<>();
	long recId;

	protected DravedorRecord() {
		table = GOTHelper.getTableEntity(getClass());
		if (table == null)
			throw new ERPException(String.format("表【%s】不存在", getClass().getSimpleName()));
	}

	static DravedorSession session() {
		return ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
	}

	/** Every field set to its data type's empty value. */
	public void init() {
		for (TableField field : table.getTableFields()) {
			switch (field.getDravedorDataType()) {
			case TypeString:
				values.put(field.getName(), "");
				break;
			case TypeLong:
				values.put(field.getName(), 0L);
				break;
			case TypeDecimal:
				values.put(field.getName(), BigDecimal.ZERO);
				break;
			case TypeBoolean:
				values.put(field.getName(), false);
				break;
			case TypeEnum:
				values.put(field.getName(), 0);
				break;
			default:
				values.put(field.getName(), null);
			}
		}
	}

	private String fieldName(String name) {
		return table.getTableFields().stream().map(TableField::getName).filter(name::equals).findFirst()
				.orElseThrow(() -> new ERPException(String.format("表【%s】没有字段【%s】", table.getName(), name)));
	}

	public void setFieldValue(String name, Object value) {
		values.put(fieldName(name), value);
	}

	public Object getFieldValue(String name) {
		return values.get(fieldName(name));
	}

	public long getRecId() {
		return recId;
	}

	public Map<String, Object> castToMap() {
		Map<String, Object> map = new LinkedHashMap<>(values);
		map.put("RecId", recId);
		return map;
	}

	/** Inserts the record, then publishes DravedorRecordAfterInsertEvent. */
	public void insert() {
		doInsert();
		ApplicationEventHelper.publishEvent(new DravedorRecordAfterInsertEvent(this));
	}

	public void doInsert() {
		List<String> names = new ArrayList<>(values.keySet());
		String sql = String.format("INSERT INTO `%s` (%s) VALUES (%s)", table.getName(),
				names.stream().map(name -> "`" + name + "`").collect(Collectors.joining(", ")),
				names.stream().map(name -> "?").collect(Collectors.joining(", ")));
		recId = session().execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
				execute(statement, new ArrayList<>(values.values()));
				ResultSet keys = statement.getGeneratedKeys();
				keys.next();
				return keys.getLong(1);
			}
		});
	}

	public void update() {
		List<Object> parameters = new ArrayList<>(values.values());
		parameters.add(recId);
		execute(String.format("UPDATE `%s` SET %s WHERE `RecId` = ?", table.getName(),
				values.keySet().stream().map(name -> "`" + name + "` = ?").collect(Collectors.joining(", "))), parameters);
	}

	public void doDelete() {
		List<Object> parameters = new ArrayList<>();
		parameters.add(recId);
		execute(String.format("DELETE FROM `%s` WHERE `RecId` = ?", table.getName()), parameters);
	}

	private static void execute(String sql, List<Object> parameters) {
		session().execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				return execute(statement, parameters);
			}
		});
	}

	static int execute(PreparedStatement statement, List<Object> parameters) throws SQLException {
		for (int i = 0; i < parameters.size(); i++)
			statement.setObject(i + 1, parameters.get(i));
		return statement.executeUpdate();
	}
}
