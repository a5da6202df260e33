/*
 * Tests an OS instance and a domain instance that are started once and shared by every test:
 * messages published over HTTP, listeners run on the domain, multicasts, and the chat push that
 * follows when a message is read. Requests go in through each instance's HTTP endpoints or through
 * reflective calls into its webapp. Results come back either as JSON replies or by reading state
 * inside the instance: the OS's MQ message list, the domain's log file, or the OS chat stub's
 * messages. osMessages and its two lookups turn the MQ state into JSON, so assertions can read
 * fields by name.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Messages: publish to the OS's MQ, listeners run on a domain, multicast, and the chat push when a message is read. */
public class MessagesIT {
	/**
	 * Set once in startTopology and read by every test; both point at instances the shared
	 * Topology owns.
	 */
	static DravedorInstance os;
	static DravedorInstance domain;

	@BeforeClass
	public static void startTopology() throws Exception {
		// Must run before the fields are read, because Topology.os and Topology.domain are only
		// filled by start.
		Topology.start();
		os = Topology.os;
		domain = Topology.domain;
	}

	/** The messages the OS's MQ received, as JSON. */
	static List<JSONObject> osMessages() throws Exception {
		// The OSMQ class is loaded through the webapp's class loader so the container is asked for
		// the same class object the webapp registered. The MQ is then read reflectively.
		Object mq = os.call("dravedor.erp.framework.core.ObjectContainer", "getInstance",
				os.webappClassLoader().loadClass("dravedor.os.mq.OSMQ"));
		// Serializing to a JSON string and parsing it back turns whatever objects getMessages
		// returns into plain JSONObjects, free of the webapp's types.
		return JSON.parseArray(JSON.toJSONString(os.invoke(mq, "getMessages")), JSONObject.class);
	}

	/**
	 * Returns the first message whose id matches, or null. A null makes the caller's next
	 * getString throw, which fails the test.
	 */
	static JSONObject osMessage(String id) throws Exception {
		return osMessages().stream().filter(message -> id.equals(message.getString("id"))).findFirst().orElse(null);
	}

	/**
	 * Same as osMessage but matches on the body. The tests put a random UUID in the body so that
	 * only one message can match.
	 */
	static JSONObject osMessageWithBody(String body) throws Exception {
		return osMessages().stream().filter(message -> body.equals(message.getString("body"))).findFirst().orElse(null);
	}

	@Test
	public void publishReachesTheMQWithTheOsToken() throws Exception {
		// A valid token for the OS namespace. It is reused below on the domain instance to show
		// that the rejection there comes from the instance role and not from the token.
		String osToken = Topology.accessToken("DravedorOS");
		String message = new JSONObject().fluentPut("id", "m-1").fluentPut("topic", "orders").fluentPut("tag", "new")
				.fluentPut("body", "{\"no\":1}").fluentPut("source", "beta").fluentPut("domain", "beta").fluentPut("timestamp", 42).toJSONString();
		// errcode 200 in the JSON body marks success. The message must then appear in the MQ with
		// every field kept as sent, including the numeric timestamp 42.
		JSONObject published = JSON.parseObject(os.send("os/mq/publish", "application/json", message, "access_token", osToken).body());
		assertEquals(200, published.getIntValue("errcode"));
		JSONObject received = osMessage("m-1");
		assertEquals("orders", received.getString("topic"));
		assertEquals("new", received.getString("tag"));
		assertEquals("beta", received.getString("domain"));
		assertEquals(42, received.getLongValue("timestamp"));

		// An invalid token is rejected with the token error message.
		JSONObject wrongToken = JSON.parseObject(os.send("os/mq/publish", "application/json", message, "access_token", "x").body());
		assertEquals("访问令牌错误", wrongToken.getString("errmsg"));
		// The same valid OS token sent to the domain instance gets the not-an-OS-instance error
		// instead.
		JSONObject notOs = JSON.parseObject(domain.send("os/mq/publish", "application/json", message, "access_token", osToken).body());
		assertEquals("当前环境非OS实例，不支持此操作", notOs.getString("errmsg"));
	}

	@Test
	public void executeRunsTheListenerOnTheDomain() throws Exception {
		// A token for the domain's own namespace, which the execute endpoint accepts.
		String token = Topology.accessToken("dravedor-boot-namespace-alpha");
		// A random body makes the log line found below belong to this call and not to an earlier
		// run that wrote to the same log.
		String body = UUID.randomUUID().toString();
		JSONObject executed = JSON.parseObject(domain.send("os/mq/execute", "application/x-www-form-urlencoded", DravedorInstance.form(
				"listenerClass", "dravedor.os.mq.LogMessageConsumer", "topic", "orders", "tag", "paid", "body", body), "access_token", token).body());
		assertEquals(200, executed.getIntValue("errcode"));
		// The listener writes topic, tag and body into the domain's log with full-width
		// punctuation, so the expected text must use the same characters.
		assertTrue(Files.readString(domain.home.resolve("logs/dravedor.log")).contains("topic：orders，tag：paid，body：" + body));

		JSONObject unknown = JSON.parseObject(domain.send("os/mq/execute", "application/x-www-form-urlencoded",
				DravedorInstance.form("listenerClass", "dravedor.os.mq.Missing", "topic", "t"), "access_token", token).body());
		// A listener class that cannot be loaded gives errcode 500, and the error message names
		// the class.
		assertEquals(500, unknown.getIntValue("errcode"));
		assertTrue(unknown.getString("errmsg").contains("处理程序【dravedor.os.mq.Missing】类不存在"));
		JSONObject notAListener = JSON.parseObject(domain.send("os/mq/execute", "application/x-www-form-urlencoded",
				DravedorInstance.form("listenerClass", "java.lang.Object", "topic", "t"), "access_token", token).body());
		// A class that exists but is not a listener still answers 200. The failure shows up only
		// as a log line naming the class.
		assertEquals(200, notAListener.getIntValue("errcode"));
		assertTrue(Files.readString(domain.home.resolve("logs/dravedor.log")).contains("无效的消息处理程序java.lang.Object"));
		JSONObject wrongToken = JSON.parseObject(domain.send("os/mq/execute", "application/x-www-form-urlencoded",
				DravedorInstance.form("listenerClass", "dravedor.os.mq.LogMessageConsumer"), "access_token", "x").body());
		assertEquals("访问令牌错误", wrongToken.getString("errmsg"));
	}

	@Test
	public void multicastGoesToTheOsMQFromADomainAndOnTheOs() throws Exception {
		String fromDomain = UUID.randomUUID().toString();
		// Three arguments are topic, tag and body. From a domain, the message reaches the OS's MQ
		// with both domain and source set to the sending domain's name.
		domain.call("com.calvito.tools.message.MessageHelper", "multicastMessage", "stock", "low", fromDomain);
		JSONObject received = osMessageWithBody(fromDomain);
		assertEquals("alpha", received.getString("domain"));
		assertEquals("alpha", received.getString("source"));
		assertEquals("low", received.getString("tag"));

		String onOs = UUID.randomUUID().toString();
		// On the OS itself the two-argument form (topic, body) is used. The message carries an
		// empty domain rather than a domain name.
		os.call("com.calvito.tools.message.MessageHelper", "multicastMessage", "stock", onOs);
		assertEquals("stock", osMessageWithBody(onOs).getString("topic"));
		assertEquals("", osMessageWithBody(onOs).getString("domain"));
	}

	/** ServerListenerImpl, the project's ServerListener, registered HttpBootFilter at start; a request's backUrl is its own. */
	@Test
	public void serverListenerRegisteredHttpBootFilter() throws Exception {
		// Fetches the servlet context from the platform's ServletContextManager singleton. A
		// non-null registration for HttpBootFilter shows that the filter was added at start.
		Object servletContext = domain.invoke(Packages.platform(domain, "dravedor.erp.framework.core.ServletContextManager"), "getServletContext");
		assertNotNull(domain.invoke(servletContext, "getFilterRegistration", "HttpBootFilter"));
		// After a request that carries a backUrl, the filter's static url field is still null, so
		// the parameter is not kept in shared static state.
		domain.get("art/market/licenseInfo", "backUrl", "http://back.example/");
		assertNull(domain.webappClassLoader().loadClass("dravedor.web.service.HttpBootFilter").getField("url").get(null));
	}

	/** ServerListenerImpl registered the SendMessage listener at start. */
	@Test
	public void readingAMessagePushesItToOsChat() throws Exception {
		String messageId = UUID.randomUUID().toString();
		// LoadClass resolves the model class SysMessage, NewInstance creates a record of it, and
		// init must run before any setFieldValue.
		Object message = domain.call("dravedor.osclass.LoadClass", "NewInstance", domain.call("dravedor.osclass.LoadClass", "SysMessage"));
		domain.invoke(message, "init");
		domain.invoke(message, "setFieldValue", "SysMessageId", messageId);
		domain.invoke(message, "setFieldValue", "FromUserId", "zhao");
		domain.invoke(message, "setFieldValue", "FromUserName", "赵");
		domain.invoke(message, "setFieldValue", "Content", "开会");
		domain.invoke(message, "insert");
		// Inserting the read record, not the message itself, is what triggers the push to the OS
		// chat.
		Object read = domain.call("dravedor.osclass.LoadClass", "NewInstance", domain.call("dravedor.osclass.LoadClass", "SysMessageRead"));
		domain.invoke(read, "init");
		domain.invoke(read, "setFieldValue", "SysMessageId", messageId);
		domain.invoke(read, "setFieldValue", "ToUserId", "qian");
		domain.invoke(read, "insert");

		JSONObject pushed = null;
		// The push arrives asynchronously, so this polls up to 50 times with a 100 ms sleep after
		// each pass, about 5 seconds in all. If nothing arrives, pushed stays null and the first
		// assertion below throws.
		for (int i = 0; i < 50 && pushed == null; i++, Thread.sleep(100)) {
			for (Object each : (List<?>) os.call("dravedor.stubs.chat.ChatController", "getMessages")) {
				// If several chat messages carry the id, the last one seen wins.
				if (messageId.equals(((Map<?, ?>) each).get("messageId")))
					pushed = (JSONObject) JSON.toJSON(each);
			}
		}
		assertEquals("zhao", pushed.getString("fromUserId"));
		assertEquals("赵", pushed.getString("fromUserName"));
		assertEquals("开会", pushed.getString("content"));
		assertEquals("qian", pushed.getString("toUserId"));
		// The push also identifies the sending domain by name, IP and the port its instance
		// listens on.
		assertEquals("alpha", pushed.getString("domain"));
		assertEquals("127.0.0.1", pushed.getString("domainIp"));
		assertEquals(domain.port(), pushed.getIntValue("domainPort"));
	}
}
