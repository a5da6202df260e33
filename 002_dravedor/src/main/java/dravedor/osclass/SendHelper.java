/*
 * Posts multipart forms over HTTP with Spring's RestTemplate. send copies a local file into a
 * commons-fileupload item, wraps the item's bytes as a named resource under the form's file key,
 * and then calls sendPost. sendPost sets the multipart/form-data content type and short timeouts,
 * and returns the response body as a string.
 */
package dravedor.osclass;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class SendHelper {
	public static String send(String url, MultiValueMap<String, Object> form,File one) {
		// 构造fileitem对象
		FileItemFactory factory = new DiskFileItemFactory(16, null);
		String textFieldName = "textField";
		String filename = one.getName();
		// The item is created as a form field named textField, and the file's own name becomes the
		// uploaded filename. Because the factory's threshold is 16 bytes, larger content is
		// spooled to a temporary file in the default temp directory.
		FileItem item = factory.createItem(textFieldName, null, true, filename);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		// Copies the file in 8192-byte chunks, and both streams are closed before the item is read
		// back. Any read or write failure becomes an ERPException that names the file.
		try (FileInputStream fis = new FileInputStream(one); OutputStream os = item.getOutputStream()) {
			while ((bytesRead = fis.read(buffer, 0, 8192)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			throw new ERPException(String.format("读取上传文件错误：%s", filename), e);
		}
		MultipartFile mfile = new CommonsMultipartFile(item);
		try {
			// The getFilename override is needed because a plain ByteArrayResource has no
			// filename, and without one the part is not sent as a file upload.
			ByteArrayResource byteArrayResource = new ByteArrayResource(mfile.getBytes()) {
				@Override
				public String getFilename() {
					return mfile.getOriginalFilename();
				}
			};
			// The caller's form is changed in place and gains this file entry.
			form.add("file", byteArrayResource);
		} catch (Exception e) {
			throw new ERPException(String.format("读取上传文件错误：%s", filename), e);
		}
		return sendPost(url, form);
	}
	// 加入请求头
	public static String sendPost(final String url, final MultiValueMap<String, Object> param) {
		HttpHeaders headers = new HttpHeaders();
		MediaType type = MediaType.parseMediaType("multipart/form-data");
		headers.setContentType(type);

		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		if (param != null) {
			form.addAll(param);
		}

		HttpEntity<MultiValueMap<String, Object>> params = new HttpEntity<MultiValueMap<String, Object>>(param,
				headers);

		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(1000);// 设置超时
		// The connection may take one second and the read three seconds. A slower server makes
		// postForObject throw a ResourceAccessException, and under the default error handler a
		// non-2xx reply also throws instead of returning.
		requestFactory.setReadTimeout(3000);
		RestTemplate osrestTemplate = new RestTemplate(requestFactory);
		String flag = osrestTemplate.postForObject(url, params, String.class);
		return flag;
	}
}
