/*
 * Checks HttpBootUtil's data-set calls from the shared topology's master domain against a stub
 * that plays both the bus service and the design app, found through the topology's Nacos stub.
 * Setup loads one data set, ds-orders in domain alpha with rows whose no is 1, 2 and 3, and gives
 * the calling thread an OS token. Each test parses the JSON strings HttpBootUtil returns.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.stubs.servers.DataSetApps;

/** HttpBootUtil's data-set calls from the master domain to the bus service and the data-set design app. */
public class DataSetsIT {
	static DravedorInstance domain;
	static DataSetApps apps;

	@BeforeClass
	public static void start() throws Exception {
		Topology.start();
		domain = Topology.domain;
		apps = new DataSetApps().start("127.0.0.1:" + Topology.nacos.getPort(), domain.port() + 7);
		List<Map<String, Object>> rows = List.of(Map.of("no", 1), Map.of("no", 2), Map.of("no", 3));
		apps.putDataSet(new DataSetApps.DataSet("ds-orders", "alpha", new JSONObject().fluentPut("tableName", "Orders"), rows));
		// The token is set as a thread-local property, so it holds for the later boot calls made
		// on this same thread.
		domain.call("dravedor.erp.framework.core.ThreadLocalManager", "setProperty", "OSToken",
				domain.call("dravedor.os.utils.DravedorOSUtils", "generateToken", "admin"));
	}

	@AfterClass
	public static void stop() {
		apps.stop();
	}

	static Object boot(String method, Object... args) throws Exception {
		return domain.call("dravedor.web.service.HttpBootUtil", method, args);
	}

	static List<Object> numbers(JSONArray rows) {
		return rows.stream().map(row -> ((JSONObject) row).get("no")).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void dataSetsAreListedAndDescribed() throws Exception {
		JSONArray dataSets = JSON.parseObject((String) boot("getDataSet")).getJSONArray("result");
		assertEquals("ds-orders", dataSets.getJSONObject(0).getString("dataSetName"));
		assertEquals("alpha", JSON.parseObject((String) boot("getDataSetInfo", "alpha", "ds-orders")).getJSONObject("result").getString("doMain"));
		// getOSport reports the bus port rounded down to a multiple of ten, so a bus port of 8127
		// gives "8120".
		assertEquals(String.valueOf(apps.getBusPort() / 10 * 10), boot("getOSport"));
	}

	@Test
	public void aDataSetsRowsComePagedByTheBus() throws Exception {
		assertEquals(List.of(1, 2, 3), numbers(JSON.parseObject((String) boot("getDataSetResult", "alpha", "ds-orders")).getJSONArray("result")));
		assertEquals(List.of(1, 2, 3), numbers(JSON.parseObject((String) boot("getDataSetResultAll", "alpha", "ds-orders")).getJSONArray("result")));
		// The last two arguments pick the rows: 1 and 2 skip the first row and return rows 2 and
		// 3, and 0 and 1 on the pivot call return row 1, with the options string echoed back.
		assertEquals(List.of(2, 3), numbers(JSON.parseObject((String) boot("getDataSetResult", "alpha", "ds-orders", "", 1, 2)).getJSONArray("result")));
		JSONObject pivot = JSON.parseObject((String) boot("getDataSetPivoteResult", "alpha", "ds-orders", "{\"indexs\":[]}", 0, 1));
		assertEquals(List.of(1), numbers(pivot.getJSONArray("result")));
		assertEquals("{\"indexs\":[]}", pivot.getString("opts"));
	}

	@Test
	public void aQueryRunsOnTheDesignApp() throws Exception {
		// The query object is made from the webapp's class loader so that it is an instance of the
		// type HttpBootUtil expects; a class from the test's own loader would not match.
		Object queryTable = domain.webappClassLoader().loadClass("dravedor.erp.gotmodel.sqlquery.QueryTable").getConstructor().newInstance();
		domain.invoke(queryTable, "setTableName", "Orders");
		assertEquals(List.of(1, 2, 3), numbers(JSON.parseArray((String) boot("excuteDataSet", "alpha", queryTable))));
	}
}
