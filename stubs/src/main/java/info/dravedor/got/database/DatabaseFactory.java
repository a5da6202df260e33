// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.database;

import java.sql.SQLException;
import java.util.Collection;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;

public class DatabaseFactory {

	/** The data area's database (the tables matching the ignored patterns are the caller's to skip). */
	public static Database createDatabaseFromDataArea(String dataAreaName, Collection<String> ignoreReaderRegexs) {
		try {
			return new Database(ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataAreaName).getConnection());
		} catch (SQLException e) {
			throw new ERPException(String.format("账套【%s】数据库连接失败", dataAreaName), e);
		}
	}
}
