/*
 * Starts its own instance, drives the art/userinfo endpoints with form POSTs, and checks each
 * effect by reading SysUser rows over a JDBC connection to that instance's database. Every user a
 * test creates has an id starting with "it-". Setup deletes such rows first, so leftovers from an
 * earlier run cause no duplicate-id refusals. Tests use disjoint ids, so their order does not
 * matter; only admin is shared.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** System users over HTTP (art/userinfo) on the data area's database, checked in the database itself. */
public class UsersIT {
	private static DravedorInstance instance;
	private static Connection database;

	@BeforeClass
	public static void start() throws Exception {
		// This instance is separate from the shared topology and is stopped in stop().
		instance = new DravedorInstance("users", "").start();
		database = instance.database();
		try (Statement statement = database.createStatement()) {
			// The pattern matches only test-created ids, so admin and other users are left alone.
			statement.executeUpdate("DELETE FROM SysUser WHERE UserId LIKE 'it-%'");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// The connection is closed before the instance stops.
		database.close();
		instance.stop();
	}

	/** The user's row, column name to value; null when there is none. */
	private static Map<String, Object> user(String userId) throws Exception {
		// Keys are the database's column labels, such as UserName or Password. Finding a second
		// row for one id fails the test.
		try (PreparedStatement statement = database.prepareStatement("SELECT * FROM SysUser WHERE UserId = ?")) {
			statement.setString(1, userId);
			ResultSet row = statement.executeQuery();
			if (!row.next())
				return null;
			Map<String, Object> user = new HashMap<>();
			for (int i = 1; i <= row.getMetaData().getColumnCount(); i++)
				user.put(row.getMetaData().getColumnLabel(i), row.getObject(i));
			assertFalse("one row per user", row.next());
			return user;
		}
	}

	private static void assertDone(HttpResponse<String> response) {
		// The response body is the failure message, so a refused request shows the server's own
		// error.
		assertEquals(response.body(), 200, response.statusCode());
	}

	@Test
	public void addUserCreatesOnceAndRefusesBlankIdOrName() throws Exception {
		// Only userId and userName are required; the other fields are optional, and a new user
		// comes out active.
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-add1", "userName", "张三", "passWord", "p1", "email", "a@x"));
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-add2", "userName", "李四", "phone", "123"));
		assertEquals("张三", user("it-add1").get("UserName"));
		assertEquals("p1", user("it-add1").get("Password"));
		assertEquals(true, user("it-add1").get("SysActive"));
		assertEquals("123", user("it-add2").get("Phone"));

		// A duplicate id is refused with 500, and the existing row keeps its name.
		HttpResponse<String> again = instance.post("art/userinfo/adduser", "userId", "it-add1", "userName", "王五");
		assertEquals(500, again.statusCode());
		assertTrue(again.body().contains("员工编号it-add1已存在"));
		assertEquals("张三", user("it-add1").get("UserName"));

		HttpResponse<String> blankId = instance.post("art/userinfo/adduser", "userId", "", "userName", "无编号");
		assertEquals(500, blankId.statusCode());
		assertTrue(blankId.body().contains("员工编号不能为空"));
		// Leaving out userName is refused just as a blank id is, and no row is created.
		HttpResponse<String> blankName = instance.post("art/userinfo/adduser", "userId", "it-add3");
		assertEquals(500, blankName.statusCode());
		assertTrue(blankName.body().contains("员工姓名不能为空"));
		assertNull(user("it-add3"));
	}

	@Test
	public void updateUserChangesOrCreatesAndKeepsABlankPassword() throws Exception {
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-upd1", "userName", "甲", "passWord", "old"));
		// An empty passWord keeps the stored password, while the name and the active flag change.
		assertDone(instance.post("art/userinfo/updateuser", "userId", "it-upd1", "userName", "乙", "passWord", "", "sysActive", "false"));
		Map<String, Object> updated = user("it-upd1");
		assertEquals("乙", updated.get("UserName"));
		assertEquals("old", updated.get("Password"));
		assertEquals(false, updated.get("SysActive"));

		// Updating an id that does not exist creates the user.
		assertDone(instance.post("art/userinfo/updateuser", "userId", "it-upd2", "userName", "丙", "passWord", "new"));
		assertEquals("丙", user("it-upd2").get("UserName"));
		assertEquals("new", user("it-upd2").get("Password"));

		// updPassword changes only the password and keeps the name.
		assertDone(instance.post("art/userinfo/updPassword", "userId", "it-upd1", "passWord", "changed"));
		assertEquals("changed", user("it-upd1").get("Password"));
		assertEquals("乙", user("it-upd1").get("UserName"));
	}

	@Test
	public void stopAndActivateUser() throws Exception {
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-act1", "userName", "丁"));
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-act2", "userName", "戊"));
		// Stopping one user leaves the others active.
		assertDone(instance.post("art/userinfo/stopuser", "userId", "it-act1"));
		assertEquals(false, user("it-act1").get("SysActive"));
		assertEquals(true, user("it-act2").get("SysActive"));
		assertDone(instance.post("art/userinfo/activeuser", "userId", "it-act1"));
		assertEquals(true, user("it-act1").get("SysActive"));
	}

	@Test
	public void deleteUsersButNeverAdmin() throws Exception {
		// Admin is created when absent, so the delete request below really names an existing
		// admin.
		if (user("admin") == null)
			assertDone(instance.post("art/userinfo/adduser", "userId", "admin", "userName", "管理员"));
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-del1", "userName", "己"));
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-del2", "userName", "庚"));
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-del3", "userName", "辛"));
		// Repeating userId lists several ids in one request; admin is skipped while the others are
		// deleted.
		assertDone(instance.post("art/userinfo/deleteuser", "userId", "it-del1", "userId", "admin", "userId", "it-del2"));
		assertNull(user("it-del1"));
		assertNull(user("it-del2"));
		assertEquals("辛", user("it-del3").get("UserName"));
		assertTrue(user("admin") != null);
	}

	@Test
	public void synchronizeMembersInsertsAndUpdatesThenPullListsThem() throws Exception {
		assertDone(instance.post("art/userinfo/adduser", "userId", "it-syn1", "userName", "壬", "passWord", "keep"));
		JSONArray members = new JSONArray();
		// This member has no passWord, so its stored password stays, and weixinCode lands in the
		// Weixin column.
		members.add(new JSONObject().fluentPut("userId", "it-syn1").fluentPut("userName", "壬二").fluentPut("email", "r@x"));
		members.add(new JSONObject().fluentPut("userId", "it-syn2").fluentPut("userName", "癸").fluentPut("passWord", "s2")
				.fluentPut("weixinCode", "wx-syn2"));
		// The members travel as JSON text in the data parameter; existing ids are updated and new
		// ones inserted.
		assertDone(instance.post("art/userinfo/Membersynchronize", "data", members.toJSONString()));
		assertEquals("壬二", user("it-syn1").get("UserName"));
		assertEquals("keep", user("it-syn1").get("Password"));
		assertEquals("r@x", user("it-syn1").get("Email"));
		assertEquals("wx-syn2", user("it-syn2").get("Weixin"));

		HttpResponse<String> pulled = instance.post("art/userinfo/pullMember");
		assertDone(pulled);
		Map<String, JSONObject> byId = new HashMap<>();
		// Pulled members are indexed by userId. They carry no password field, and sysActive is
		// true for a synchronized member.
		JSONArray.parseArray(pulled.body()).forEach(member -> byId.put(((JSONObject) member).getString("userId"), (JSONObject) member));
		assertEquals("癸", byId.get("it-syn2").getString("userName"));
		assertFalse(byId.get("it-syn2").containsKey("password"));
		assertEquals("wx-syn2", byId.get("it-syn2").getString("weixin"));
		assertTrue(byId.get("it-syn2").getBoolean("sysActive"));
		assertEquals("壬二", byId.get("it-syn1").getString("userName"));
	}
}
