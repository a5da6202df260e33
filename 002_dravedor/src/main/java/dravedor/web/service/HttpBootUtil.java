/*
 * Wraps outbound HTTP calls: two GET helpers over Apache HttpClient return the body of 200 or 500
 * responses, and two POST helpers over Spring RestTemplate send a JSON body with short or longer
 * timeouts. The dataset methods read the bus URL from OSUtil and the token from the thread-local
 * "OSToken" property, so they must run on a thread where that property was set. Most of them load
 * a dataset definition with a GET, copy its first entry into a query body with paging fields, then
 * POST it to an execute endpoint and return the raw reply text.
 */
package dravedor.web.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.osclass.OSUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class HttpBootUtil {

	/* 带token的GET请求，返回200或500时的响应内容 */
	public static String httpGet(String url, String token) {
		// Fails fast with an ERPException before any client is built, so no connection is opened
		// for a blank URL.
		if (StringHelper.isBlank(url)) {
			throw new ERPException("认证中心url为空 认证失败");
		}
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("token", token);
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = HttpClients.createDefault();
		// Both timeouts are 3,600,000 ms, which is one hour, so a stalled server can hold the
		// calling thread that long.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(3600000).setConnectTimeout(3600000)
				.build();
		httpGet.setConfig(requestConfig);
		// Only status 200 and 500 yield a body; any other status, or a 200 with no entity, falls
		// through to the final return null.
		try {
			response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					// 服务器正常响应
					return EntityUtils.toString(httpEntity, "utf-8");
				}
			} else if (response.getStatusLine().getStatusCode() == 500) {
				// A 500 body is returned as-is, so a caller cannot tell it from a success by the
				// return value alone and must inspect the text.
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					return null;
				}
				String responseStr = EntityUtils.toString(httpEntity, "utf-8");
				return responseStr;
			}
		} catch (IOException io) {
			String msg = new StringBuilder("request url=").append(url).append(", exception, msg=")
					.append(io.getMessage()).toString();
			throw new ERPException(msg);
		} finally {
			// Cleanup runs on every path, including the early returns above; close errors are
			// swallowed so they never replace the result or the wrapped exception.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
			try {
				httpClient.close();
			} catch (IOException e) {
			}
		}
		return null;
	}
	//判断token是否有效
	public static String checkToken(String url, String token) {
		// Same request, status handling and cleanup as httpGet; LoginService calls this one to
		// validate a token.
		if (StringHelper.isBlank(url)) {
			throw new ERPException("认证中心url为空 认证失败");
		}
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("token", token);
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = HttpClients.createDefault();
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(3600000).setConnectTimeout(3600000)
				.build();
		httpGet.setConfig(requestConfig);
		try {
			response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					// 服务器正常响应
					return EntityUtils.toString(httpEntity, "utf-8");
				}
			} else if (response.getStatusLine().getStatusCode() == 500) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					return null;
				}
				String responseStr = EntityUtils.toString(httpEntity, "utf-8");
				return responseStr;
			}
		} catch (IOException io) {
			String msg = new StringBuilder("request url=").append(url).append(", exception, msg=")
					.append(io.getMessage()).toString();
			throw new ERPException(msg);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
			try {
				httpClient.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static String sendPostBody(String url, String token, String body) {
		// Posts the body as JSON with the token header and returns the reply body as a String,
		// with a 1 s connect timeout and 3 s read timeout. A new RestTemplate is built per call,
		// and its default error handling throws on 4xx and 5xx replies instead of returning the
		// body.
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/json;charset=utf-8");
		headers.set("token", token);
		org.springframework.http.HttpEntity<String> params = new org.springframework.http.HttpEntity<String>(body,
				headers);
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(1000);
		requestFactory.setReadTimeout(3000);
		RestTemplate osrestTemplate = new RestTemplate(requestFactory);
		String flag = osrestTemplate.postForObject(url, params, String.class);
		return flag;
	}
	
	public static String sendPostBody1(String url, String token, String body) {
		// Identical to sendPostBody except the timeouts are ten times longer: 10 s to connect, 30
		// s to read.
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/json;charset=utf-8");
		headers.set("token", token);
		org.springframework.http.HttpEntity<String> params = new org.springframework.http.HttpEntity<String>(body,
				headers);
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(10000);
		requestFactory.setReadTimeout(30000);
		RestTemplate osrestTemplate = new RestTemplate(requestFactory);
		String flag = osrestTemplate.postForObject(url, params, String.class);
		return flag;
	}
	
	/* 通过getdatasetNew获取数据表 */
	public static String getDataSet() {
		String busUrl = OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		// Posts an empty body to the getdatasetNew endpoint under the bus URL and returns the
		// reply text unchanged.
		String datasetinfo = sendPostBody(busUrl + "/manage/getdatasetNew", token, "");
		return datasetinfo;
	}

	/* 获取数据表信息 */
	public static String getDataSetInfo(String doMain, String dataSetId) {
		String busUrl = OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		// Both query values are URL-encoded as UTF-8, so a domain "a b" is sent as "a+b"; a null
		// doMain or dataSetId throws from URLEncoder.
		String datasetinfo = httpGet(busUrl + "/manage/getDataSetInfo?doMain=" + URLEncoder.encode(doMain, StandardCharsets.UTF_8) + "&dataSetId=" + URLEncoder.encode(dataSetId, StandardCharsets.UTF_8),
				token);
		return datasetinfo;
	}

	/* 执行数据表 */
	public static String excuteDataSet(String doMain, QueryTable info) {
		OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		// The request asks for the first page (stat 0) of at most 5000 rows, with init false.
		JSONObject obj = new JSONObject();
		obj.put("doMain", doMain);
		obj.put("queryTable", info);
		obj.put("stat", 0);
		obj.put("size", 5000);
		obj.put("init", false);
		DomainInfo masterDomain = DomainUtils.getMasterDomain();
		String ip = masterDomain.getIp();
		// The target port is the master domain's port plus 7, e.g. 8080 becomes 8087, and the host
		// comes from that domain rather than from the bus URL.
		int port = masterDomain.getPort() + 7;
		String postBody = sendPostBody("http://" + ip + ":" + port
				+ "/web/apps/dravedor.tool.datasetDesign/dsDesign/executeQuery", token, obj.toJSONString());
		// Only the "content" array of the reply is returned, re-serialized as JSON text.
		JSONObject result = JSONObject.parseObject(postBody);
		JSONArray resultobj = result.getJSONArray("content");

		return resultobj.toJSONString();
	}

	/* 通过dataSetLoadOne加载数据表后执行查询 */
	public static String getDataSetResult(String doMain, String dataSetId) {
		String busUrl = OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		// userId is sent as the literal two-quote value '' and dataSetName carries the dataSetId
		// argument.
		String datasetinfo = httpGet(busUrl + "/manage/dataSetLoadOne?domain=" + URLEncoder.encode(doMain, StandardCharsets.UTF_8) + "&userId=''&dataSetName="
				+ URLEncoder.encode(dataSetId, StandardCharsets.UTF_8), token);
		JSONObject obj = JSON.parseObject(datasetinfo);
		// A null load reply gives a null array here, which the check below treats as a failure.
		JSONArray parseArray = obj == null ? null : obj.getJSONArray("result");
		// Proceeds only when result is non-empty and code equals 0; comparing through
		// Integer.valueOf(0).equals avoids unboxing a missing code.
		if (parseArray != null && !parseArray.isEmpty() && Integer.valueOf(0).equals(obj.getInteger("code"))) {
			// Only the first loaded entry is used; it becomes the POST body once the fields below
			// are added or overwritten.
			JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
			// queryTable is written back through getString, so the body carries its string form.
			body.put("queryTable", body.getString("queryTable"));
			body.put("doMain", doMain);
			body.put("stat", 0);
			body.put("size", 5000);
			body.put("init", false);
			String postBody = sendPostBody(busUrl + "/manage/dataSetViewExcuteQuery", token, body.toJSONString());
			return postBody;
		} else {
			// An empty string, not null, signals that the dataset could not be loaded or had no
			// entry.
			return "";
		}
	}
	/* 通过dataSetLoadOne加载数据表后执行查询 */
	public static String getDataSetResultAll(String doMain, String dataSetId) {
		String busUrl = OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		String datasetinfo = httpGet(busUrl + "/manage/dataSetLoadOne?domain=" + URLEncoder.encode(doMain, StandardCharsets.UTF_8) + "&userId=''&dataSetName="
				+ URLEncoder.encode(dataSetId, StandardCharsets.UTF_8), token);
		JSONObject obj = JSON.parseObject(datasetinfo);
		JSONArray parseArray = obj == null ? null : obj.getJSONArray("result");
		if (parseArray != null && !parseArray.isEmpty() && Integer.valueOf(0).equals(obj.getInteger("code"))) {
			JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
			body.put("queryTable", body.getString("queryTable"));
			body.put("doMain", doMain);
			body.put("stat", 0);
			// Same flow as getDataSetResult but asks for up to 1,000,000 rows in one call, still
			// under sendPostBody's 3-second read timeout.
			body.put("size", 1000000);
			body.put("init", false);
			String postBody = sendPostBody(busUrl + "/manage/dataSetViewExcuteQuery", token, body.toJSONString());
			return postBody;
		} else {
			return "";
		}
	}

	public static String getDataSetResult(String doMain, String dataSetId, String opts, int startIndex, int pageSize) {
		String busUrl = OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		String datasetinfo = httpGet(busUrl + "/manage/dataSetLoadOne?domain=" + URLEncoder.encode(doMain, StandardCharsets.UTF_8) + "&userId=''&dataSetName="
				+ URLEncoder.encode(dataSetId, StandardCharsets.UTF_8), token);
		JSONObject obj = JSON.parseObject(datasetinfo);
		JSONArray parseArray = obj == null ? null : obj.getJSONArray("result");
		if (parseArray != null && !parseArray.isEmpty() && Integer.valueOf(0).equals(obj.getInteger("code"))) {
			JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
			body.put("queryTable", body.getString("queryTable"));
			body.put("doMain", doMain);
			// stat takes startIndex and size takes pageSize from the caller instead of the fixed 0
			// and 5000.
			body.put("stat", startIndex);
			body.put("size", pageSize);
			body.put("init", false);
			String postBody = sendPostBody(busUrl + "/manage/dataSetViewExcuteQuery", token, body.toJSONString());
			return postBody;
		} else {
			return "";
		}
	}

	public static String getDataSetPivoteResult(String doMain, String dataSetId, String opts, int startIndex,
			int pageSize) {
		String busUrl = OSUtil.getbusurl();
		String token = (String)ThreadLocalManager.getProperty("OSToken");
		String datasetinfo = httpGet(busUrl + "/manage/dataSetLoadOne?domain=" + URLEncoder.encode(doMain, StandardCharsets.UTF_8) + "&userId=''&dataSetName="
				+ URLEncoder.encode(dataSetId, StandardCharsets.UTF_8), token);
		JSONObject obj = JSON.parseObject(datasetinfo);
		JSONArray parseArray = obj == null ? null : obj.getJSONArray("result");
		if (parseArray != null && !parseArray.isEmpty() && Integer.valueOf(0).equals(obj.getInteger("code"))) {
			JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
			body.put("queryTable", body.getString("queryTable"));
			body.put("doMain", doMain);
			body.put("stat", startIndex);
			body.put("size", pageSize);
			body.put("init", false);
			// Unlike the other loaders, opts is forwarded in the body and the request goes to
			// pivotExcuteQuery.
			body.put("opts", opts);
			String postBody = sendPostBody(busUrl + "/manage/pivotExcuteQuery", token, body.toJSONString());
			return postBody;
		} else {
			return "";
		}
	}

	// 获取boot的端口号
	public static String getOSport() {
		String busUrl = OSUtil.getbusurl();
		if(StringHelper.isNotBlank(busUrl)) {
			String[] split = busUrl.split(":");
			String osport = split[split.length-1];
			int intp = Integer.parseInt(osport);
			intp = intp/10 *10;
			return String.valueOf(intp);
		}
		// Otherwise the first domain the iterator yields whose name contains "dravedor-boot-bus-"
		// supplies the port, rounded the same way; null is returned when none matches.
		Collection<DomainInfo> allDomain = DomainUtils.getAllDomain();
		Iterator<DomainInfo> iterator = allDomain.iterator();
		while (iterator.hasNext()) {
			DomainInfo oneDomain = iterator.next();
			String name = oneDomain.getName();
			if (name.contains("dravedor-boot-bus-")) {
				int port = oneDomain.getPort();
				port = port/10 *10;
				return String.valueOf(port);
			}
		}
		return null;
	}

	public static String loginByToken(String userId) throws UnsupportedEncodingException {
		String tokenurl = OSUtil.gettokenurl();
		// The token parameter sent is the MD5 hex of userId followed by a fixed suffix, hashed
		// over its UTF-8 bytes.
		String tohex = userId + "<TOKEN_SALT>";
		byte[] bytes = tohex.getBytes("utf-8");
		String md5Hex = MD5Helper.md5Hex(bytes);
		tokenurl = tokenurl + "/token/createToken?userId=" + userId + "&token=" + md5Hex;
		// httpGet is called with null as the token header value.
		String httpGet = HttpBootUtil.httpGet(tokenurl, null);
		JSONObject obj = JSONObject.parseObject(httpGet);
		// A null reply or missing code gives a null Integer, so only code 0 returns the "result"
		// string as the new token and every other outcome returns null.
		Integer integer = obj == null ? null : obj.getInteger("code");
		if (Integer.valueOf(0).equals(integer)) {
			String token = obj.getString("result");
			return token;
		}

		return null;
	}


}
