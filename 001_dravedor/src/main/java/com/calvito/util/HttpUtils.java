/*
 * Blocking HTTP helpers that return the response body as a string. sendGet copies headers onto a
 * GET; sendPost also form-encodes params in UTF-8. Both end in execute, which returns the body
 * whatever the status code, so error responses come back as ordinary strings.
 */
package com.calvito.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HttpUtils<br/>
 * HTTP请求工具类
 */
public class HttpUtils {

	public static String sendGet(String url) throws IOException {
		return sendGet(url, Collections.emptyMap());
	}

	public static String sendGet(String url, Map<String, String> headers) throws IOException {
		HttpGet get = new HttpGet(url);
		// setHeader replaces any earlier header of the same name, and a null headers map throws
		// NullPointerException.
		headers.forEach(get::setHeader);
		return execute(get);
	}

	/** 以表单方式提交参数 */
	public static String sendPost(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
		HttpPost post = new HttpPost(url);
		headers.forEach(post::setHeader);
		// Each map entry becomes one form field; a null params map throws NullPointerException.
		List<NameValuePair> form = params.entrySet().stream()
				.map(param -> new BasicNameValuePair(param.getKey(), param.getValue())).collect(Collectors.toList());
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		return execute(post);
	}

	private static String execute(HttpUriRequest request) throws IOException {
		// A fresh client is created and closed for every request, so no connections are reused
		// between calls. Try-with-resources closes the response before the client.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			// UTF-8 is used only when the response declares no charset. A response without an
			// entity makes EntityUtils throw IllegalArgumentException.
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}
}
