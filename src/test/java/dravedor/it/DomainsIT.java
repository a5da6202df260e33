/*
 * Checks the domain setup of the shared topology: an OS instance and a master domain named alpha,
 * both registered in the stub Nacos server, and how each side finds the other. Tests read
 * registrations from Nacos and call each webapp's utility classes by reflection. They also send
 * HTTP requests to the domain's got endpoints, which answer only when the caller presents the
 * domain's access token. One test deploys its own instance with both OS and domain sections and
 * stops it itself.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.stubs.nacos.NacosNamingServer;

/** Digital domains: an OS instance and a master domain registered in Nacos, and the lookups from each side. */
public class DomainsIT {
	static NacosNamingServer nacos;
	static DravedorInstance os;
	static DravedorInstance domain;

	@BeforeClass
	public static void startTopology() throws Exception {
		Topology.start();
		nacos = Topology.nacos;
		os = Topology.os;
		domain = Topology.domain;
	}

	@Test
	public void instancesAreRegisteredWithTheirMetadata() throws Exception {
		JSONObject osInstance = Topology.registered("DravedorOS");
		assertEquals(os.port(), osInstance.getIntValue("port"));
		// Each registration carries a 36-character access token in its metadata, and the two
		// instances' tokens differ.
		assertEquals(36, osInstance.getJSONObject("metadata").getString("access_token").length());

		JSONObject domainInstance = Topology.registered("dravedor-boot-namespace-alpha");
		JSONObject metadata = domainInstance.getJSONObject("metadata");
		assertEquals(domain.port(), domainInstance.getIntValue("port"));
		assertEquals("127.0.0.1", domainInstance.getString("ip"));
		// Metadata values are strings, so the flags compare with "true".
		assertEquals("true", metadata.getString("master"));
		assertEquals("true", metadata.getString("domain"));
		assertEquals("alpha", metadata.getString("label"));
		assertNotEquals(osInstance.getJSONObject("metadata").getString("access_token"), metadata.getString("access_token"));
	}

	@Test
	public void domainsAreFoundFromEachSide() throws Exception {
		JSONObject current = (JSONObject) JSON.toJSON(domain.call("dravedor.os.utils.DomainUtils", "getCurrentDomain"));
		assertEquals("alpha", current.getString("name"));
		assertEquals(domain.port(), current.getIntValue("port"));
		assertEquals(Topology.registered("dravedor-boot-namespace-alpha").getJSONObject("metadata").getString("access_token"),
				current.getString("accessToken"));
		// The OS instance is no domain, so it has no current domain. From the OS side the master
		// domain, the named domain and the list of all domains are found, with alpha the only one.
		assertNull(os.call("dravedor.os.utils.DomainUtils", "getCurrentDomain"));

		JSONObject master = (JSONObject) JSON.toJSON(os.call("com.calvito.util.DomainUtils", "getMasterDomain"));
		assertEquals("alpha", master.getString("label"));
		assertTrue(master.getBooleanValue("master"));
		JSONObject named = (JSONObject) JSON.toJSON(os.call("dravedor.os.utils.DomainUtils", "getDomain", "dravedor-boot-namespace-alpha"));
		assertEquals(domain.port(), named.getIntValue("port"));
		assertNull(os.call("dravedor.os.utils.DomainUtils", "getDomain", "beta"));
		assertEquals(1, ((Collection<?>) os.call("dravedor.os.utils.DomainUtils", "getAllDomain")).size());

		// In the other direction the domain gets the OS service address, whose port is the OS
		// instance's.
		InetSocketAddress osAddress = (InetSocketAddress) domain.call("dravedor.os.utils.OSNamingUtils", "getOSServiceAddress");
		assertEquals(os.port(), osAddress.getPort());
	}

	@Test
	public void bothSectionsStopTheStart() throws Exception {
		// A configuration with both an OS section and a domain section leaves the webapp
		// unavailable, and afterwards no service for domain gamma is listed in Nacos.
		DravedorInstance both = new DravedorInstance("both", Topology.osConfiguration() + Topology.domainConfiguration("gamma", 1)).start();
		try {
			assertFalse(both.isAvailable());
		} finally {
			both.stop();
		}
		assertEquals(0, JSON.parseObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + nacos.getPort() + "/nacos/v1/ns/service/list?pageNo=1&pageSize=10&groupName=DEFAULT_GROUP"))
				.build(), HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("doms").stream()
				.filter("dravedor-boot-namespace-gamma"::equals).count());
	}

	/**
	 * Throws NoSuchElementException when no item has that name, which fails the test.
	 */
	static JSONObject find(JSONArray items, String name) {
		return items.stream().map(JSONObject.class::cast).filter(item -> name.equals(item.getString("name"))).findFirst().get();
	}

	@Test
	public void domainServesItsModelEntitiesToItsToken() throws Exception {
		String token = Topology.accessToken("dravedor-boot-namespace-alpha");
		// Each got request sends the domain's registered token as the access_token header, and
		// code 0 marks success.
		JSONObject tables = JSON.parseObject(domain.get("os/domain/got/list/Table", "access_token", token).body());
		assertEquals(0, tables.getIntValue("code"));
		JSONObject sysUser = find(tables.getJSONArray("data"), "SysUser");
		assertEquals("30000002", sysUser.getString("id"));
		assertEquals("Main", sysUser.getString("tableType"));
		assertEquals("false", sysUser.getString("temporary"));
		JSONArray dataTypes = JSON.parseObject(domain.get("os/domain/got/list/DataType", "access_token", token).body())
				.getJSONArray("data");
		assertEquals("50", find(dataTypes, "UserId").getString("stringSize"));
		assertEquals("6", find(dataTypes, "Amount").getString("numOfDecimals"));
		assertEquals("2", find(dataTypes, "Amount").getString("displayDecimals"));

		// For these three entity ids the detail payload holds enumItems, arrayItems or
		// tableFields, with every value given as a string.
		JSONArray enumItems = JSON.parseObject(domain.get("os/domain/got/10000001/detail", "access_token", token).body())
				.getJSONObject("data").getJSONArray("enumItems");
		assertEquals("1", find(enumItems, "Chat").getString("value"));
		JSONArray arrayItems = JSON.parseObject(domain.get("os/domain/got/20000004/detail", "access_token", token).body())
				.getJSONObject("data").getJSONArray("arrayItems");
		assertEquals("20000002", find(arrayItems, "UserName").getString("refDataType"));
		JSONArray fields = JSON.parseObject(domain.get("os/domain/got/30000018/detail", "access_token", token).body())
				.getJSONObject("data").getJSONArray("tableFields");
		assertEquals("2000", find(fields, "Content").getString("stringSize"));
		assertEquals("20000002", find(fields, "Content").getString("extends"));
		assertEquals("6", find(fields, "Amount").getString("numOfDecimals"));
		assertEquals("Enum", find(fields, "MessageType").getString("type"));

		// An unknown id gives a non-zero code and a message naming the id.
		JSONObject unknown = JSON.parseObject(domain.get("os/domain/got/99999999/detail", "access_token", token).body());
		assertNotEquals(0, unknown.getIntValue("code"));
		assertTrue(unknown.getString("message").contains("99999999"));
	}

	@Test
	public void domainPathsRefuseWithoutTheDomainsToken() throws Exception {
		String token = Topology.accessToken("dravedor-boot-namespace-alpha");
		// Three refusals: no header, a token changed by a leading x, and the right token sent to
		// the OS instance, which is not a domain; the wrong-token reply carries no data.
		JSONObject noHeader = JSON.parseObject(domain.get("os/domain/got/list/Table").body());
		assertEquals("拒绝访问：access_token无效", noHeader.getString("errmsg"));
		JSONObject wrongToken = JSON.parseObject(domain.get("os/domain/got/list/Table", "access_token", "x" + token).body());
		assertEquals("拒绝访问：access_token无效", wrongToken.getString("errmsg"));
		assertNull(wrongToken.get("data"));
		JSONObject notADomain = JSON.parseObject(os.get("os/domain/got/list/Table", "access_token", token).body());
		assertEquals("拒绝访问：当前环境非OS数字域", notADomain.getString("errmsg"));
	}

	@Test
	public void osFetchesEntitiesFromTheDomain() throws Exception {
		// The EntityType constant is read through the webapp's class loader so the argument
		// matches the parameter type of getDomainEntitys.
		Object table = os.webappClassLoader().loadClass("dravedor.erp.gotmodel.core.EntityType").getField("Table").get(null);
		List<?> tables = (List<?>) os.call("dravedor.os.utils.DomainUtils", "getDomainEntitys", "alpha", table);
		assertTrue(tables.stream().anyMatch(entity -> "SysMessageRead".equals(((Map<?, ?>) entity).get("name"))));
		// From the OS, entity lists and details come back from domain alpha as maps, and entity
		// 30000017 has three table fields.
		Map<?, ?> detail = (Map<?, ?>) os.call("dravedor.os.utils.DomainUtils", "getDomainEntityDetail", "alpha", "30000017");
		assertEquals(3, ((List<?>) detail.get("tableFields")).size());
	}
}
