/*
 * Drives the OS tech-app clients from the domain as a signed-in user. The setup starts a form-app
 * server on a port derived from the domain's port and sets a current user session on the domain;
 * teardown clears that session and stops the server. One test stores forms in that server, then
 * queries, reads and updates them through DigitalTableAPP. The other test sends each message kind
 * through MessageNotifyAPP's nested classes and looks for it among the messages recorded on the
 * OS.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.xlg.Xlg;
import dravedor.os.xlg.XlgFactory;
import dravedor.stubs.servers.FormApp;

/** The OS apps' clients on the master domain, as a signed-in user: the form app and the message-notify app. */
public class TechAppsIT {
	static DravedorInstance domain;
	static FormApp formApp;

	@BeforeClass
	public static void start() throws Exception {
		Topology.start();
		domain = Topology.domain;
		// The form-app port is the domain port's first two digits followed by "000": for a domain
		// port of 55208, "55" + "000" gives 55000.
		formApp = new FormApp().start(Integer.parseInt(String.valueOf(domain.port()).substring(0, 2) + "000"));
		// The session is built through the webapp loader from two strings and set as current, so
		// the tech-app calls run as that user.
		Object session = domain.webappClassLoader().loadClass("dravedor.erp.framework.security.UserSession")
				.getConstructor(String.class, String.class).newInstance("sun", "dynamic");
		domain.call("dravedor.erp.framework.security.UserSession", "setCurrent", session);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The (Object) cast passes null as the single varargs element rather than as a null
		// argument array.
		domain.call("dravedor.erp.framework.security.UserSession", "setCurrent", (Object) null);
		formApp.stop();
	}

	/** The data set's first table's rows: column name to the cell's value. */
	static List<Map<String, Object>> rows(Object dataSet) throws Exception {
		// Only the first table is read. Each row maps column name to cell value in cell order,
		// though equality with Map.of ignores that order.
		List<?> tables = (List<?>) domain.invoke(dataSet, "getDataTables");
		List<Map<String, Object>> rows = new java.util.ArrayList<>();
		for (Object row : (List<?>) domain.invoke(tables.get(0), "getDataRows")) {
			Map<String, Object> values = new java.util.LinkedHashMap<>();
			for (Object cell : (List<?>) domain.invoke(row, "getDataCells"))
				values.put((String) domain.invoke(domain.invoke(cell, "getDataColumn"), "getName"), domain.invoke(cell, "getValue"));
			rows.add(values);
		}
		return rows;
	}

	@Test
	public void formDataIsQueriedAndUpdated() throws Exception {
		Xlg sheet = XlgFactory.createXlg();
		sheet.createSheet("采购单", 2, 2).getCell("A1").setCellValue("供应商");
		String xlg = new String(sheet.getBytes(), StandardCharsets.UTF_8);
		// Two forms share a name but differ in Supplier, so the query by name and head filter must
		// pick only the second.
		formApp.putForm("f-1", new FormApp.Form("采购单", Map.of("Supplier", "甲公司"), Map.of("Qty", "3"), xlg));
		formApp.putForm("f-2", new FormApp.Form("采购单", Map.of("Supplier", "乙公司"), Map.of("Qty", "5"), xlg));

		String app = "dravedor.os.techapp.DigitalTableAPP";
		assertEquals(List.of(Map.of("Supplier", "甲公司", "Qty", "3")), rows(domain.call(app, "queryFormData", "f-1")));
		assertEquals(List.of(Map.of("Supplier", "乙公司", "Qty", "5")),
				rows(domain.call(app, "queryFormData", "采购单", Map.of("Supplier", "乙公司"))));
		// A form name containing a space, queried with an empty filter, returns its single form.
		formApp.putForm("f-3", new FormApp.Form("采购 单", Map.of("Supplier", "丁公司"), Map.of("Qty", "1"), xlg));
		assertEquals(List.of(Map.of("Supplier", "丁公司", "Qty", "1")), rows(domain.call(app, "queryFormData", "采购 单", Map.of())));
		// The XLG read back still holds the text written into cell A1 of the sheet.
		Object read = domain.call(app, "loadFormInstanceXlg", "f-1");
		assertEquals("供应商", domain.invoke(domain.invoke(domain.invoke(read, "getSheet", "采购单"), "getCell", "A1"), "getStringCellValue"));

		// The update passes head and detail maps separately, and the stored form reflects both.
		domain.call(app, "updateFormData", "f-1", Map.of("Supplier", "丙公司"), Map.of("Qty", "7"));
		assertEquals("丙公司", formApp.getForm("f-1").head.get("Supplier"));
		assertEquals("7", formApp.getForm("f-1").detail.get("Qty"));
	}

	static JSONObject notified(String path, String account) throws Exception {
		// Finds the first recorded message with this path and account, converting each through
		// fastjson so its fields can be read by name. Because the first match wins and messages
		// accumulate, each path and account pair is sent only once in this class. When nothing
		// matches, it throws an AssertionError naming both.
		return ((List<?>) Topology.os.call("dravedor.stubs.msgnotify.MessageNotifyController", "getMessages")).stream()
				.map(message -> (JSONObject) JSON.toJSON(message))
				.filter(message -> path.equals(message.getString("path")) && account.equals(message.getString("account"))).findFirst()
				.orElseThrow(() -> new AssertionError(path + " " + account));
	}

	@Test
	public void messagesReachTheMessageNotifyApp() throws Exception {
		// The trailing "$" is the nested-class separator, so app + "Wechart" names a class nested
		// in MessageNotifyAPP.
		String app = "dravedor.os.techapp.MessageNotifyAPP$";
		List<String> users = List.of("u1", "u2");
		domain.call(app + "Wechart", "sendTextMsg", "wx", "你好", users);
		assertEquals("你好", notified("WorkWeChat/sendTextMessage", "wx").getString("content"));
		assertEquals(users, notified("WorkWeChat/sendTextMessage", "wx").getJSONArray("userList"));
		domain.call(app + "Wechart", "sendTemplateMsg", "wx", "m1", Map.of("k", "v"), users);
		assertEquals("v", notified("WorkWeChat/sendModelMessage", "wx").getJSONObject("params").getString("k"));
		domain.call(app + "DingTalk", "sendOSImageMsg", "ding", List.of("/img/a.png"), users);
		assertEquals(List.of("/img/a.png"), notified("DingTalk/sendImagesMessage", "ding").getJSONArray("filePaths"));
		domain.call(app + "Wechart", "sendImageMsg", "wx", "a.png", new byte[] { 1, 2 }, users);
		JSONObject image = notified("WorkWeChat/sendImage", "wx");
		assertEquals(users, image.getJSONArray("userList"));
		// Byte contents arrive Base64-encoded per file name; the single byte 3 below encodes to
		// "Aw==".
		assertEquals(Base64.getEncoder().encodeToString(new byte[] { 1, 2 }), image.getJSONObject("files").getString("a.png"));
		domain.call(app + "DingTalk", "sendFileMsg", "ding", Map.of("b.txt", new byte[] { 3 }), users);
		assertEquals("Aw==", notified("DingTalk/sendFiles", "ding").getJSONObject("files").getString("b.txt"));
		// The last list holds the cc users, which arrive as ccUserList.
		domain.call(app + "Email", "sendEmail", "mail", "周报", "见附件", Map.of("c.txt", new byte[] { 4 }), users, List.of("u3"));
		JSONObject mail = notified("Mail/sendFileMessage", "mail");
		assertEquals("周报", mail.getString("title"));
		assertEquals(List.of("u3"), mail.getJSONArray("ccUserList"));
		domain.call(app + "ShortMsg", "sendAliyunShortMsg", "sms", Map.of("code", "1234"), users);
		assertEquals("1234", notified("AliMessage/sendTextMessage", "sms").getJSONObject("templateParams").getString("code"));
		domain.call(app + "VoiceMsg", "sendAliyunVoiceMsg", "vms", Map.of("code", "5678"), users);
		assertEquals("5678", notified("AliVMS/sendTextMessage", "vms").getJSONObject("templateParams").getString("code"));
		domain.call(app + "ChatTools", "sendMsg", "chat", "通知", "开会", users);
		assertEquals("开会", notified("SysMessage/sendMessage", "chat").getString("content"));
	}
}
