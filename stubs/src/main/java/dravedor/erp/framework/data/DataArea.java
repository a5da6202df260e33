// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.data;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.merge.MergeDatabaseFactory;

/**
 * A data area: one database, set in the webapp's WEB-INF/config/dataArea/dataArea.&lt;name&gt;.xml (Hibernate-style
 * session-factory properties), reached through a Druid pool. A model table is a table of the same name with a
 * column per field and the record id RecId as key.
 */
public class DataArea {
	private final String name;
	private final DruidDataSource dataSource = new DruidDataSource();

	DataArea(File file) {
		name = file.getName().replaceAll("^dataArea\\.|\\.xml$", "");
		try {
			Element sessionFactory = (Element) new SAXReader().read(file).getRootElement()
					.selectSingleNode("./hibernate-configuration/session-factory");
			dataSource.setUrl(property(sessionFactory, "url"));
			dataSource.setUsername(property(sessionFactory, "username"));
			dataSource.setPassword(property(sessionFactory, "password"));
			dataSource.setMaxWait(10000);
		} catch (DocumentException e) {
			throw new IllegalStateException("Data area file " + file, e);
		}
	}

	private static String property(Element sessionFactory, String name) {
		return sessionFactory.selectSingleNode("./property[@name='hibernate.connection." + name + "']").getText().trim();
	}

	public String getName() {
		return name;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	void close() {
		dataSource.close();
	}

	/** The platform's install step: brings the database to its own sys layer (missing tables and columns added). */
	void install() {
		Database database = DatabaseFactory.createDatabaseFromDataArea(name, Collections.emptyList());
		try {
			for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
				if ("sys".equals(table.getCreatedLayer()))
					MergeDatabaseFactory.getInstance().syncDatabaseTable(new Table(table), database);
			}
		} finally {
			database.close();
		}
	}
}
