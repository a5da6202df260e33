// Stand-in for the OS form app (dravedor.os.form, /MIX/web/apps/dravedor.os.form on its own port): keeps form
// instances in memory (form name, head and detail values, an XLG document) and answers the Bill calls.
package dravedor.stubs.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FormApp {
	/** A form instance. */
	public static class Form {
		public final String formName;
		public final Map<String, String> head = new LinkedHashMap<>();
		public final Map<String, String> detail = new LinkedHashMap<>();
		public final String xlg;

		public Form(String formName, Map<String, String> head, Map<String, String> detail, String xlg) {
			this.formName = formName;
			this.head.putAll(head);
			this.detail.putAll(detail);
			this.xlg = xlg;
		}

		Map<String, String> values() {
			Map<String, String> values = new LinkedHashMap<>(head);
			values.putAll(detail);
			return values;
		}
	}

	private final Map<String, Form> forms = new ConcurrentHashMap<>();
	private HttpServer server;

	public void putForm(String instanceId, Form form) {
		forms.put(instanceId, form);
	}

	public Form getForm(String instanceId) {
		return forms.get(instanceId);
	}

	public FormApp start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/MIX/web/apps/dravedor.os.form/Bill/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** A data set of one table named after the form: a String column per value, a row per instance. */
	private static String dataSet(String name, List<Form> rows) {
		Map<String, String> columns = new LinkedHashMap<>();
		rows.forEach(form -> form.values().keySet().forEach(column -> columns.put(column, column)));
		JSONArray schemaColumns = new JSONArray();
		columns.keySet().forEach(column -> schemaColumns.add(new JSONObject().fluentPut("type", "String").fluentPut("name", column)
				.fluentPut("label", column).fluentPut("stringSize", 255)));
		JSONArray data = new JSONArray();
		rows.forEach(form -> data.add(new JSONObject(new LinkedHashMap<>(form.values()))));
		JSONObject table = new JSONObject().fluentPut("schema", new JSONObject().fluentPut("name", name).fluentPut("columns", schemaColumns))
				.fluentPut("data", data);
		return new JSONObject().fluentPut("dataTables", new JSONArray().fluentAdd(table)).toJSONString();
	}

	/** The request's query parameters, decoded. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new LinkedHashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		Map<String, String> query = query(exchange);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Form form = forms.get(String.valueOf(query.get("formInstanceId")));
		String response;
		switch (method) {
		case "BillData":
			response = form == null ? null : new JSONObject().fluentPut("content", dataSet(form.formName, List.of(form))).toJSONString();
			break;
		case "FormInstanceXlg":
			response = form == null ? null : new JSONObject().fluentPut("content", form.xlg).toJSONString();
			break;
		case "getFormBillData":
			JSONObject conditions = JSON.parseObject(body);
			List<Form> found = forms.values().stream().filter(each -> each.formName.equals(query.get("formName")))
					.filter(each -> conditions.entrySet().stream()
							.allMatch(condition -> String.valueOf(condition.getValue()).equals(each.values().get(condition.getKey()))))
					.collect(Collectors.toList());
			response = new JSONObject().fluentPut("content", dataSet(query.get("formName"), found)).toJSONString();
			break;
		case "updateBillHead":
		case "updateBillDetail":
			String part = "updateBillHead".equals(method) ? "head" : "detail";
			for (Object each : JSON.parseArray(body)) {
				JSONObject bill = (JSONObject) each;
				Form updated = forms.get(bill.getString("formInstanceId"));
				if (updated != null) {
					for (Object field : bill.getJSONArray(part))
						(part.equals("head") ? updated.head : updated.detail).put(((JSONObject) field).getString("id"),
								((JSONObject) field).getString("value"));
				}
			}
			response = new JSONObject().fluentPut("success", true).toJSONString();
			break;
		default:
			response = null;
		}
		byte[] bytes = (response == null ? "not found" : response).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(response == null ? 404 : 200, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
