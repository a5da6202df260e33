/*
 * Checks the SQL that SQLQueryBuilder makes from QueryTable definitions and runs that SQL on the
 * data area's database, against fixed rows prefixed qt- and qm- that are seeded once. platform
 * sets up the environment and data area in process, seeds SysUser, SysMessage and SysMessageRead,
 * and sets the current session that currentUser conditions resolve against. rows is how each query
 * is executed: it rewrites the builder's named parameters into JDBC placeholders, binds them and
 * returns every column of every row. users and messages build single-table queries that are
 * limited to the seeded rows and ordered by id, so the expected lists are deterministic.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.security.UserSession;
import dravedor.osclass.queryTable.QueryOrderByType;
import dravedor.osclass.queryTable.QueryRelation1N;
import dravedor.osclass.queryTable.QueryRelationJoinMode;
import dravedor.osclass.queryTable.QueryTable;
import dravedor.osclass.queryTable.QueryTableHandleDataBase;
import dravedor.osclass.queryTable.SQLQueryBuilder;
import dravedor.osclass.queryTable.SQLQueryObject;

/** Query tables on the model's sys tables: the SQL the builder makes, run on the data area's database. */
public class QueryTablesIT {
	/**
	 * Opened in platform and closed in close. Every test runs its queries on this single
	 * connection.
	 */
	static Connection database;

	/** The platform as the deployed webapp has it: its folder, and the data area's database with the sys tables. */
	@BeforeClass
	public static void platform() throws Exception {
		// init is invoked reflectively, bypassing Java access checks, to point the environment at
		// the deployed webapp folder. It must run before install, which sets up the data areas.
		Method init = DravedorEnvironment.class.getDeclaredMethod("init", File.class);
		init.setAccessible(true);
		init.invoke(ObjectContainer.getInstance(DravedorEnvironment.class), new File("target/DravedorERP").getAbsoluteFile());
		ObjectContainer.getInstance(DataAreaManager.class).install();
		database = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dynamic").getConnection();
		try (Statement statement = database.createStatement()) {
			// Deleting by prefix first lets the inserts below succeed on a rerun against the same
			// database, and leaves other rows alone.
			statement.execute("DELETE FROM SysUser WHERE UserId LIKE 'qt-%'");
			statement.execute("DELETE FROM SysMessage WHERE SysMessageId LIKE 'qm-%'");
			statement.execute("DELETE FROM SysMessageRead WHERE SysMessageId LIKE 'qm-%'");
			// Seed data the expected results are traced from: qt-1 is active with an email, qt-2
			// is inactive with no email, and qt-3 is active with an email.
			statement.execute("INSERT INTO SysUser (UserId, UserName, Email, SysActive) VALUES ('qt-1', '张一', 'a@x', true), "
					+ "('qt-2', '张二', NULL, false), ('qt-3', '李三', 'c@x', true)");
			// qm-1 (from qt-1, type 1, amount 10) is dated today. qm-2 (from qt-1, type 0, amount
			// 5) is dated 2024-01-15. qm-3 (from qt-2, type 0, amount 20) is dated 2023-12-31.
			statement.execute("INSERT INTO SysMessage (SysMessageId, FromUserId, MessageType, Amount, SendDate) VALUES "
					+ "('qm-1', 'qt-1', 1, 10, '" + LocalDate.now() + "'), ('qm-2', 'qt-1', 0, 5, '2024-01-15'), "
					+ "('qm-3', 'qt-2', 0, 20, '2023-12-31')");
			// qm-1 is read by qt-2 and qt-3, and qm-3 by qt-1. qm-2 has no reads, so an inner join
			// to the reads drops it.
			statement.execute("INSERT INTO SysMessageRead (SysMessageId, ToUserId, Readed) VALUES ('qm-1', 'qt-2', true), "
					+ "('qm-1', 'qt-3', false), ('qm-3', 'qt-1', true)");
		}
		// Makes qt-3 the current user in the dynamic data area, which is what #(currentUser)
		// resolves to below.
		UserSession.setCurrent(new UserSession("qt-3", "dynamic"));
	}

	@AfterClass
	public static void close() throws Exception {
		// Clears the session first, then closes the connection, then closes the data area manager
		// that supplied it.
		UserSession.setCurrent(null);
		database.close();
		ObjectContainer.getInstance(DataAreaManager.class).close();
	}

	/** The query's rows, its named parameters bound in order. */
	static List<List<Object>> rows(SQLQueryObject query) throws Exception {
		// Collects parameter names in the order they appear in the statement, because JDBC binds
		// by position. A name used twice is bound twice.
		Matcher names = Pattern.compile(":(autoFlag\\d+)").matcher(query.getQueryStatement());
		List<Object> parameters = new ArrayList<>();
		while (names.find())
			parameters.add(query.getQueryParams().get(names.group(1)));
		List<List<Object>> rows = new ArrayList<>();
		// Each :autoFlagN becomes ?. The greedy \d+ replaces :autoFlag12 as one name rather than
		// leaving a stray 2. For example, the statement in the first test binds qt-% and then
		// true.
		try (PreparedStatement statement = database.prepareStatement(query.getQueryStatement().replaceAll(":autoFlag\\d+", "?"))) {
			for (int i = 0; i < parameters.size(); i++)
				statement.setObject(i + 1, parameters.get(i));
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				List<Object> row = new ArrayList<>();
				// Keeps every selected column in order, so callers compare whole rows.
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
					row.add(result.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	static QueryTable users(String field, String condition) {
		// The builder resolves table id 30000002 to SysUser, as the statement in the first test
		// shows.
		QueryTable users = new QueryTable("30000002");
		users.addQueryField("UserId");
		// The * wildcard becomes LIKE with %, which limits every query to the seeded qt- rows. The
		// second condition is the one under test.
		users.createWhereItem("UserId").setValue("qt-*");
		users.createWhereItem(field).setValue(condition);
		// Sorting by id makes the expected lists fixed in order.
		users.createOrderByItem("UserId").orderBy = QueryOrderByType.ASC;
		return users;
	}

	static QueryTable messages(String field, String condition) {
		// Same pattern as users for SysMessage, limited to the qm- rows.
		QueryTable messages = new QueryTable("30000018");
		messages.addQueryField("SysMessageId");
		messages.createWhereItem("SysMessageId").setValue("qm-*");
		messages.createWhereItem(field).setValue(condition);
		messages.createOrderByItem("SysMessageId").orderBy = QueryOrderByType.ASC;
		return messages;
	}

	static List<Object> column(QueryTable query) throws Exception {
		List<Object> values = new ArrayList<>();
		// Returns only the first column, which is the id in every query built by users and
		// messages.
		rows(SQLQueryBuilder.createSQLQueryObject(query, null)).forEach(row -> values.add(row.get(0)));
		return values;
	}

	@Test
	public void aQueryTableRunsOnTheDatabase() throws Exception {
		QueryTable users = users("SysActive", "1");
		users.addQueryField("UserName");
		// Flips the existing sort to descending, so the active users come back as qt-3 and then
		// qt-1.
		users.getQueryOrderBy().get(0).orderBy = QueryOrderByType.DESC;
		SQLQueryObject query = SQLQueryBuilder.createSQLQueryObject(users, null);
		assertEquals("SELECT UserId AS userId, UserName AS userName FROM  SysUser AS sysUser WHERE (( sysUser.UserId LIKE :autoFlag1 ) "
				+ "And (sysUser.SysActive=:autoFlag2)) ORDER BY sysUser.UserId DESC", query.getQueryStatement());
		// The condition "1" on the boolean SysActive field is bound as true, and qt-* is bound as
		// qt-%.
		assertEquals(Map.of("autoFlag1", "qt-%", "autoFlag2", true), query.getQueryParams());
		assertEquals(List.of(List.of("qt-3", "李三"), List.of("qt-1", "张一")), rows(query));
	}

	@Test
	public void conditionSyntax() throws Exception {
		// Each line is one condition form checked against the seed rows. #null matches only qt-2,
		// the user with no email, and #notNull matches the others.
		assertEquals(List.of("qt-2", "qt-3"), column(users("UserId", "#not(qt-1)")));
		assertEquals(List.of("qt-2"), column(users("Email", "#null")));
		assertEquals(List.of("qt-1", "qt-3"), column(users("Email", "#notNull")));
		assertEquals(List.of("qt-1", "qt-3"), column(users("UserId", "#in(qt-1,qt-3)")));
		assertEquals(List.of("qt-2", "qt-3"), column(users("UserId", "#notIn(qt-1)")));
		assertEquals(List.of("qt-1", "qt-2"), column(users("UserName", "#like(张%)")));
		assertEquals(List.of("qt-3"), column(users("UserName", "#notLike(张%)")));
		assertEquals(List.of("qt-2", "qt-3"), column(users("UserId", ">=qt-2")));
		assertEquals(List.of("qt-1", "qt-3"), column(users("UserId", "!=qt-2")));
		// a..b is an inclusive range, so qt-1..qt-2 keeps both ends. !( ) negates the range.
		assertEquals(List.of("qt-1", "qt-2"), column(users("UserId", "qt-1..qt-2")));
		assertEquals(List.of("qt-3"), column(users("UserId", "!(qt-1..qt-2)")));
		// ? matches a single character, here the digit after qt-.
		assertEquals(List.of("qt-1", "qt-2", "qt-3"), column(users("UserId", "qt-?")));
		assertEquals(List.of("qt-3"), column(users("UserName", "!(张*)")));
		// A comma-separated list matches any item, with or without quotes around it.
		assertEquals(List.of("qt-1", "qt-3"), column(users("UserId", "qt-1, 'qt-3'")));
		// #(currentUser) resolves to qt-3 from the session set in platform. #(concat,qt-,2) builds
		// qt-2.
		assertEquals(List.of("qt-3"), column(users("UserId", "#(currentUser)")));
		assertEquals(List.of("qt-2"), column(users("UserId", "#(concat,qt-,2)")));

		// The label given for MessageType selects only qm-1, the row with stored value 1, while
		// the raw value 0 selects the other two.
		assertEquals(List.of("qm-1"), column(messages("MessageType", "聊天消息")));
		assertEquals(List.of("qm-2", "qm-3"), column(messages("MessageType", "0")));
		assertEquals(List.of("qm-3"), column(messages("Amount", ">10")));
		// #(today) matches qm-1, which was seeded with the current date. A compact date such as
		// 20240115 matches the row dated 2024-01-15.
		assertEquals(List.of("qm-1"), column(messages("SendDate", "#(today)")));
		assertEquals(List.of("qm-2"), column(messages("SendDate", "20240115")));
		// beginMth of 2024-01-20 is 2024-01-01, so >= keeps qm-2 and qm-1. endYear of 2023-06-01
		// is 2023-12-31, and <= keeps only qm-3.
		assertEquals(List.of("qm-1", "qm-2"), column(messages("SendDate", ">=#(beginMth,2024-01-20)")));
		assertEquals(List.of("qm-3"), column(messages("SendDate", "<=#(endYear,2023-06-01)")));
	}

	/** SysMessage joined 1:N with its reads. */
	static QueryTable messagesWithReads() {
		QueryTable messages = new QueryTable("30000018");
		// Fields are given with explicit aliases (fromUserId, amount) and field ids. The pivot
		// options refer to them as sysMessage.fromUserId and sysMessage.amount.
		messages.addQueryField("FromUserId", "Field", "fromUserId", "30000018", "30000018.2", null);
		messages.addQueryField("Amount", "Field", "amount", "30000018", "30000018.6", null);
		messages.createWhereItem("SysMessageId").setValue("qm-*");
		// An inner one-to-many join. The relation item matches the reads' SysMessageId to the
		// message's SysMessageId.
		QueryTable reads = messages.joinQueryTable("SysMessageRead", QueryRelation1N.OneToMany, QueryRelationJoinMode.InnerJoin);
		reads.createRelationItem("SysMessageId", "SysMessageId");
		return messages;
	}

	@Test
	public void joinsGroupByAndHavingOfSeveralTables() throws Exception {
		QueryTable messages = messagesWithReads();
		QueryTable reads = messages.getQueryJoins().get(0);
		// Replaces the field list so that only the grouped column and the count are selected.
		messages.setQueryFields(new ArrayList<>());
		messages.addQueryField("FromUserId", "Field", "fromUserId", null, null, null);
		messages.addQueryField("COUNT(*)", "Expression", "readers", null, null, null);
		messages.createGroupByItem("FromUserId");
		messages.addHavingItem("COUNT(*)").setType("Expression");
		messages.getQueryHaving().get(0).setValue(">=2");
		// A having item can sit on the joined table as well. The reads' alias is asked for and not
		// written out, because the builder assigns it.
		reads.addHavingItem("COUNT(DISTINCT " + reads.getAliasName() + ".ToUserId)").setType("Expression");
		reads.getQueryHaving().get(0).setValue(">=1");
		SQLQueryObject query = SQLQueryBuilder.createSQLQueryObject(messages, null);
		// Building from a copy must give the identical statement, so copy carries the joins,
		// groups and havings.
		assertEquals(query.getQueryStatement(), SQLQueryBuilder.createSQLQueryObject(messages.copy(), null).getQueryStatement());
		assertTrue(query.getQueryStatement(), query.getQueryStatement().contains(
				" HAVING (COUNT(DISTINCT " + reads.getAliasName() + ".ToUserId)>=:autoFlag2) AND (COUNT(*)>=:autoFlag3)"));
		// After the join, qt-1 has two rows (qm-1 read twice) and qt-2 has one (qm-3), so only
		// qt-1 passes COUNT(*) >= 2.
		assertEquals(List.of(List.of("qt-1", 2L)), rows(query));
	}

	@Test
	public void tablesAndPivotOfAQuery() throws Exception {
		QueryTable messages = messagesWithReads();
		messages.setDoMain("alpha");
		// Lists the main table first, together with the domain set on the query, then the joined
		// table.
		JSONArray tables = new QueryTableHandleDataBase().getQueryTableTables(messages);
		assertEquals("SysMessage", tables.getJSONObject(0).getString("tableName"));
		assertEquals("alpha", tables.getJSONObject(0).getString("mainDoMain"));
		assertEquals("SysMessageRead", tables.getJSONObject(1).getString("tableName"));

		JSONObject opts = JSONObject.parseObject("{\"indexs\":[{\"id\":\"sysMessage.fromUserId\"}],"
				+ "\"values\":[{\"id\":\"sysMessage.amount\",\"aggtype\":\"合计\"}]}");
		// Builds the pivot from an index on fromUserId and a total of amount. The returned map
		// holds query lists under keys such as rowKeys and rowTotals.
		Map<String, List<QueryTable>> pivot = new QueryTableHandleDataBase().pivotQueryTable(messages, opts);
		// Clears the domain set for the tables check. with clears it again on each pivot query, so
		// the SQL runs without a schema prefix on this connection.
		messages.setDoMain(null);
		assertEquals(List.of(List.of("qt-1"), List.of("qt-2")), rows(SQLQueryBuilder.createSQLQueryObject(
				with(pivot.get("rowKeys").get(0), "FromUserId"), null)));
		// Totals follow the inner join: qt-1 gets 10 from qm-1 counted twice, which is 20, while
		// qm-2 has no reads. qt-2 gets 20 from qm-3.
		assertEquals(List.of(List.of("qt-1", new java.math.BigDecimal("20.000000")), List.of("qt-2", new java.math.BigDecimal("20.000000"))),
				rows(SQLQueryBuilder.createSQLQueryObject(with(pivot.get("rowTotals").get(0), "FromUserId"), null)));
	}

	/** The pivot query, without a domain, ordered by the field. */
	static QueryTable with(QueryTable query, String orderBy) {
		// Changes the given query in place and returns it, so the caller can build from it
		// directly.
		query.setDoMain(null);
		query.createOrderByItem(orderBy).orderBy = QueryOrderByType.ASC;
		return query;
	}

	@Test
	public void domainsPrefixTheTables() throws Exception {
		QueryTable users = users("UserId", "qt-1");
		users.setDoMain("alpha");
		// With the query's domain equal to the current one, the table gets the dravedor. schema
		// prefix and a g-prefixed alias. The statement still runs on the test connection.
		SQLQueryObject main = SQLQueryBuilder.createSQLQueryObject(users, "alpha");
		assertTrue(main.getQueryStatement(), main.getQueryStatement().contains(" FROM  dravedor.SysUser AS gsysUser WHERE"));
		assertEquals(List.of(List.of("qt-1")), rows(main));
		QueryTable other = users("UserId", "qt-1");
		other.setDoMain("beta");
		// A different domain gives a different schema prefix and alias letter.
		assertTrue(SQLQueryBuilder.createSQLQueryObject(other, "alpha").getQueryStatement().contains(" FROM  gongqiconnect.SysUser AS csysUser"));
		// An exist join is written as a SELECT * subquery on the joined table, prefixed by that
		// table's own domain.
		QueryTable read = users.joinQueryTable("SysMessageRead", QueryRelation1N.OneToMany, QueryRelationJoinMode.ExistJoin);
		read.createRelationItem("ToUserId", "UserId");
		read.setDoMain("alpha");
		String exists = SQLQueryBuilder.createSQLQueryObject(users, "alpha").getQueryStatement();
		assertTrue(exists, exists.contains("SELECT * FROM dravedor.SysMessageRead AS"));
	}
}
