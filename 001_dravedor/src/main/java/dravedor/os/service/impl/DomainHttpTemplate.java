/*
 * Sends JSON POST requests to a named domain's web endpoint and unwraps the code/message/data
 * envelope that comes back. The two public post overloads differ only in how the caller gives the
 * data type. Both call doPost, which looks the domain up, builds the URL from its IP and port,
 * attaches the domain's access token and returns the raw body text. Each overload then parses that
 * text as a DomainResponse whose generic argument is the caller's type, and turns a non-zero code
 * into an ERPException. All calls share one HTTP client built once in the static initializer.
 */
package dravedor.os.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.web.model.DomainResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 域访问接口模板类
 */
class DomainHttpTemplate {

	/**
	 * Shared by every request and never closed; it is built only once, when the class loads.
	 */
	private static CloseableHttpClient httpClient;

	static {
		// Both limits are 3000 ms: one for opening the connection and one for leasing it from the
		// pool. No socket timeout is set here, so how long a read may take follows the client
		// default.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(3000).setConnectionRequestTimeout(3000)
				.build();
		httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
	}

	/**
	 * Post请求域数据
	 *
	 * @param domainName   数字域名称
	 * @param uri          数字域接口URI
	 * @param requestBody  请求数据体
	 * @param responseType 响应数据类型信息
	 * @param <T>          返回数据类型
	 * @return 返回数据
	 */
	@SuppressWarnings("unchecked")
	public static <T> T post(String domainName, String uri, Object requestBody, TypeReference<T> responseType) {
		// 调用域接口
		String responseText = doPost(domainName, uri, requestBody);

		// 反序列化响应
		DomainResponse<T> domainResponse = JSONObject.parseObject(responseText,
				new TypeReference<DomainResponse<T>>(responseType.getType()) {
				});

		// 处理接口请求执行结果
		if (domainResponse.getCode() != 0) {
			// A code of 0 is the only success value; any other code raises an error carrying the
			// remote message, so the data field is read only on success.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("请求【%s】域接口【%s】错误：%s", domainName, uri, domainResponse.getMessage()));
		}
		return domainResponse.getData();
	}

	/**
	 * Post请求域数据
	 *
	 * @param domainName   数字域名称
	 * @param uri          数字域接口URI
	 * @param requestBody  请求数据体
	 * @param responseType 响应数据类型信息
	 * @param <T>          返回数据类型
	 * @return 返回数据
	 */
	public static <T> T post(String domainName, String uri, Object requestBody, Class<T> responseType) {
		// 调用域接口
		String responseText = doPost(domainName, uri, requestBody);

		// 反序列化响应
		DomainResponse<T> domainResponse = JSONObject.parseObject(responseText,
				new TypeReference<DomainResponse<T>>(responseType) {
				});

		// 处理接口请求执行结果
		if (domainResponse.getCode() != 0) {
			// Same envelope handling as the TypeReference overload; here the Class itself becomes
			// the actual type argument of DomainResponse.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("请求【%s】域接口【%s】错误：%s", domainName, uri, domainResponse.getMessage()));
		}
		return domainResponse.getData();
	}

	/**
	 * 执行域Post调用
	 *
	 * @param domainName  数字域名称
	 * @param uri         数字域接口URI
	 * @param requestBody 请求数据体
	 * @return DomainResponse<String>类型JSON字符串文本
	 */
	private static String doPost(String domainName, String uri, Object requestBody) {
		// 组织调用域接口所需信息
		DomainInfo domain = DomainUtils.getDomain(domainName);
		// The lookup result is null when the domain is unknown or offline, and the call stops
		// before any request is made.
		if (domain == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数字域【%s】不存在或离线", domainName));
		}
		if (!uri.startsWith("/")) {
			uri = "/" + uri;
		}
		String url = String.format("http://%s:%s/DravedorERP/web/os/domain%s", domain.getIp(), domain.getPort(), uri);

		// 构建Post请求
		HttpPost httpPost = new HttpPost(url);
		// The token comes from the target domain's info, not from the current user's session.
		httpPost.addHeader("access_token", domain.getAccessToken());

		// 序列化请求体
		if (requestBody != null) {
			// A null request body sends the POST with no entity at all, rather than a JSON "null".
			httpPost.setEntity(new StringEntity(JSONUtils.toJSONString(requestBody), ContentType.APPLICATION_JSON));
		}

		// 执行Post请求
		try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
			// 处理Http响应
			if (httpResponse.getStatusLine().getStatusCode() != org.apache.http.HttpStatus.SC_OK) {
				// Only status 200 counts as success; any other status, including other 2xx codes,
				// fails with the code in the message.
				throw new ERPException(ERPExceptionType.ERROR, String.format("域【%s】服务【%s】调用错误：httpStatusCode=%s",
						domainName, uri, httpResponse.getStatusLine().getStatusCode()));
			}
			// 返回域接口的JSON字符串响应报文
			return EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Network and read failures become an ERPException naming the domain and URI.
			throw new ERPException(ERPExceptionType.ERROR, String.format("请求【%s】域接口【%s】错误", domainName, uri));
		}
	}

	// ==================================================================================================

	/* ----- For Test ----- */
	public static void main(String[] args) {
		// Prints the full generic Type that an anonymous TypeReference subclass captures, i.e. the
		// parameterized DomainResponse of List of String.
		TypeReference<DomainResponse<List<String>>> typeReference = new TypeReference<DomainResponse<List<String>>>() {
		};
		Type type = typeReference.getType();
		System.out.println(type);
	}

}
