// Stand-in for the bus service (dravedor-boot-bus-*, /manage/...) and the data-set design app
// (/web/apps/dravedor.tool.datasetDesign/dsDesign/executeQuery): keeps data sets (name, domain, query table, rows) in
// memory and answers with their rows, paged by stat/size. The bus registers itself in Nacos.
package dravedor.stubs.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DataSetApps {
	/** A data set: its query table (JSON, with the tableName it reads) and its rows. */
	public static class DataSet {
		public final String name;
		public final String doMain;
		public final JSONObject queryTable;
		public final List<Map<String, Object>> rows;

		public DataSet(String name, String doMain, JSONObject queryTable, List<Map<String, Object>> rows) {
			this.name = name;
			this.doMain = doMain;
			this.queryTable = queryTable;
			this.rows = rows;
		}

		JSONObject info() {
			return new JSONObject(true).fluentPut("dataSetName", name).fluentPut("doMain", doMain)
					.fluentPut("queryTable", queryTable.toJSONString());
		}
	}

	private final List<DataSet> dataSets = new CopyOnWriteArrayList<>();
	private HttpServer bus;
	private HttpServer design;

	public void putDataSet(DataSet dataSet) {
		dataSets.add(dataSet);
	}

	/** The bus on a free port, registered in Nacos as dravedor-boot-bus-stand-in; the design app on its port. */
	public DataSetApps start(String nacosServerAddr, int designPort) throws Exception {
		bus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bus.createContext("/manage/", this::handle);
		bus.start();
		design = HttpServer.create(new InetSocketAddress("127.0.0.1", designPort), 0);
		design.createContext("/web/apps/dravedor.tool.datasetDesign/dsDesign/executeQuery", this::handle);
		design.start();
		NamingFactory.createNamingService(nacosServerAddr).registerInstance("dravedor-boot-bus-stand-in", "127.0.0.1",
				bus.getAddress().getPort());
		return this;
	}

	public int getBusPort() {
		return bus.getAddress().getPort();
	}

	public void stop() {
		bus.stop(0);
		design.stop(0);
	}

	private DataSet find(String name) {
		return dataSets.stream().filter(dataSet -> dataSet.name.equals(name)).findFirst().orElse(null);
	}

	/** The rows of the data set reading the query's table, from stat, at most size. */
	private JSONArray page(JSONObject request) {
		String tableName = JSON.parseObject(request.getString("queryTable")).getString("tableName");
		JSONArray rows = new JSONArray();
		dataSets.stream().filter(dataSet -> tableName.equals(dataSet.queryTable.getString("tableName"))).findFirst()
				.ifPresent(dataSet -> dataSet.rows.stream().skip(request.getIntValue("stat")).limit(request.getIntValue("size"))
						.forEach(row -> rows.add(new JSONObject(new LinkedHashMap<>(row)))));
		return rows;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = FormApp.query(exchange);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject request = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
		JSONObject response = new JSONObject(true).fluentPut("code", 0);
		String method = path.substring(path.lastIndexOf('/') + 1);
		DataSet dataSet;
		switch (method) {
		case "getdatasetNew":
			response.put("result", dataSets.stream().map(DataSet::info).collect(Collectors.toList()));
			break;
		case "getDataSetInfo":
			dataSet = find(query.get("dataSetId"));
			response.put("result", dataSet == null ? null : dataSet.info());
			break;
		case "dataSetLoadOne":
			dataSet = find(query.get("dataSetName"));
			response.put("code", dataSet == null ? 1 : 0);
			response.put("result", dataSet == null ? new JSONArray() : new JSONArray().fluentAdd(dataSet.info()));
			break;
		case "dataSetViewExcuteQuery":
			response.put("result", page(request));
			break;
		case "pivotExcuteQuery":
			response.fluentPut("result", page(request)).fluentPut("opts", request.get("opts"));
			break;
		case "executeQuery":
			response.put("content", page(request));
			break;
		default:
			response = null;
		}
		byte[] bytes = (response == null ? "not found" : response.toJSONString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(response == null ? 404 : 200, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
