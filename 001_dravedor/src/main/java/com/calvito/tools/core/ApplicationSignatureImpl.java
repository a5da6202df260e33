/*
 * Signs an application package archive in place and later checks that signature. signature unpacks
 * the archive into a random temporary directory and checks the descriptor's id and version against
 * the arguments. It then AES-encrypts the .app and webpage.zip entries, writes a 100x100 PNG logo,
 * rebuilds Application.xml with a signature element and zips the directory back over the original
 * file. verify reads the same entries straight from the zip. Both paths build their digest through
 * generateSignatureData, so field and salt order must stay identical, while subclasses supply only
 * the key-based sign and check step.
 */
package com.calvito.tools.core;

import com.calvito.tools.util.AESUtils;
import com.calvito.tools.util.ImageUtils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The two public methods are final, so subclasses cannot change the package layout or the digested
 * data, only the cryptographic step on the 32-byte digest.
 */
public abstract class ApplicationSignatureImpl implements ApplicationSignature {

	/**
	 * appId and appVersion must be non-null because equals is called on them; the package file is
	 * overwritten with the signed result.
	 */
	@Override
	public final void signature(String appId, String appName, String appVersion, boolean systemApplication, int freeDay,
			byte[] logoImageData, Map<String, String> extendedProperties, File applicationFile, String privateKey) {
		if (applicationFile == null) {
			throw new NullPointerException("应用程序包文件不允许为空");
		}
		// Rejects directories as well as missing paths.
		if (!applicationFile.isFile() || !applicationFile.exists()) {
			throw new ERPException(String.format("应用程序包文件不存在：%s", applicationFile.getAbsolutePath()));
		}
		// 创建临时解压目录
		File tmpDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		tmpDir.mkdirs();
		// The finally block removes tmpDir whether signing succeeds or fails.
		try {
			// 解压应用程序安装包
			ZipUtil.unZipFiles(applicationFile.getAbsolutePath(), tmpDir.getAbsolutePath());
			// 解析Application.xml文件，校验应用信息是否与传入的应用信息一致
			final File appDescriptorFile = new File(tmpDir, "Application.xml");
			if (!appDescriptorFile.exists()) {
				throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件：%s", applicationFile.getName()));
			}
			try (InputStream inputStream = new FileInputStream(appDescriptorFile)) {
				SAXReader saxReader = new SAXReader();
				// With DOCTYPE declarations disallowed, any descriptor containing a DTD fails to
				// parse and ends up wrapped as a signing failure.
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxReader.setEncoding("UTF-8");
				Document applicationDocument = saxReader.read(inputStream);
				Element applicationElement = applicationDocument.getRootElement();
				// A missing id element yields null, which never equals appId, so it is reported as
				// a mismatch.
				if (!appId.equals(applicationElement.elementTextTrim("id"))) {
					throw new ERPException(
							String.format("应用程序编号不匹配:%s %s", appId, applicationFile.getName()));
				}
				if (!appVersion.equals(applicationElement.elementTextTrim("version"))) {
					throw new ERPException(String.format("应用程序版本不匹配:%s %s %s", appId, appVersion, applicationFile.getName()));
				}
			}
			// 计算秘钥
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(appId);
			stringBuilder.append("&");
			stringBuilder.append(appName);
			stringBuilder.append("&");
			stringBuilder.append(appVersion);
			// The AES key is the SHA-256 hex of the MD5 hex of "id&name&version", for example
			// "crm&CRM&1.0", giving a 64-character hex string.
			String secretKey = DigestUtils.sha256Hex(DigestUtils.md5Hex(stringBuilder.toString()));
			// 对*.app加密
			final File solutionPackage = new File(tmpDir, appId + ".app");
			// solutionBinary keeps the ciphertext, so the later digest covers the encrypted bytes
			// that verify reads back from the zip.
			byte[] solutionBinary = AESUtils.encrypt(FileUtils.readFileToByteArray(solutionPackage), secretKey);
			FileUtils.writeByteArrayToFile(solutionPackage, solutionBinary, false);
			// 对webpage.zip加密
			final File webPage = new File(tmpDir, "webpage.zip");
			byte[] webPageBinary = AESUtils.encrypt(FileUtils.readFileToByteArray(webPage), secretKey);
			FileUtils.writeByteArrayToFile(webPage, webPageBinary, false);
			// 写入logo图标
			final File logoImageFile = new File(tmpDir, "logo.png");
			// Both branches rescale to a 100x100 PNG, so the digested logo bytes are exactly what
			// is written to logo.png.
			if (logoImageData == null || logoImageData.length == 0) {
				try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("logo.jpg")) {
					byte[] imageData = new byte[inputStream.available()];
					IOUtils.read(inputStream, imageData);
					logoImageData = ImageUtils.zoomToPNGImage(imageData, 100, 100);
				}
			} else {
				logoImageData = ImageUtils.zoomToPNGImage(logoImageData, 100, 100);
			}
			FileUtils.writeByteArrayToFile(logoImageFile, logoImageData);

			// 重写Application.xml文件
			Document applicationDocument = DocumentHelper.createDocument();
			Element applicationElement = applicationDocument
					.addElement("application");
			applicationElement.addElement("id").setText(appId);
			applicationElement.addElement("name").setText(appName);
			applicationElement.addElement("version").setText(appVersion);
			applicationElement.addElement("system")
					.setText(Boolean.toString(systemApplication));
			applicationElement.addElement("freeDay")
					.setText(Integer.toString(freeDay));
			Element extendedPropertiesElement = applicationElement
					.addElement("extendProperties");
			// A null map still leaves an empty extendProperties element, which
			// generateSignatureData needs to exist. Properties are written in the map's iteration
			// order, and verify reads them back in document order.
			if (extendedProperties != null) {
				Iterator<Map.Entry<String, String>> iterator = extendedProperties.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					Element propertyElement = extendedPropertiesElement.addElement("property");
					propertyElement.addAttribute("name", entry.getKey());
					propertyElement.setText(entry.getValue());
				}
			}
			// 计算扩展数据
			StringBuffer saltBuffer = new StringBuffer();
			saltBuffer.append(DigestUtils.sha256Hex(solutionBinary));
			saltBuffer.append(DigestUtils.sha256Hex(webPageBinary));
			saltBuffer.append(DigestUtils.sha256Hex(logoImageData));
			// 生成签名
			String signature = generateSignature(generateSignatureData(applicationElement, saltBuffer.toString()), privateKey);
			applicationElement.addElement("signature").setText(signature);
			FileUtils.write(appDescriptorFile, applicationDocument.asXML(),
					"UTF-8");
			// 重新压缩解压后的所有文件
			ZipUtil.zipFiles(applicationFile, "",
					tmpDir.listFiles());
		} catch (Exception e) {
			// ERPExceptions pass through unchanged; anything else is wrapped with the package
			// name.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else {
				throw new ERPException(String.format("应用加签失败：%s", applicationFile.getName()), e);
			}
		} finally {
			// 删除临时目录
			try {
				// Deletion failures are ignored so they do not replace the signing result or its
				// exception.
				FileUtils.deleteDirectory(tmpDir);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Checks the package without extracting it. A missing descriptor or entry raises ERPException
	 * instead of returning false; otherwise the subclass's verdict is returned.
	 */
	@Override
	public final boolean verify(File applicationFile) {
		if (applicationFile == null) {
			throw new NullPointerException("应用程序包文件不允许为空");
		}
		if (!applicationFile.isFile() || !applicationFile.exists()) {
			throw new ERPException(String.format("应用程序包文件不存在：%s", applicationFile.getAbsolutePath()));
		}
		Document applicationDocument;
		try (ZipFile zipFile = new ZipFile(applicationFile)) {
			ZipEntry appDescriptorEntry = zipFile
					.getEntry("Application.xml");
			if (appDescriptorEntry == null) {
				throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件：%s", applicationFile.getName()));
			}
			try (InputStream inputStream = zipFile.getInputStream(appDescriptorEntry)) {
				SAXReader saxReader = new SAXReader();
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxReader.setEncoding("UTF-8");
				applicationDocument = saxReader.read(inputStream);
				// 获取描述文件对象
				Element applicationElement = applicationDocument.getRootElement();
				StringBuffer saltBuffer = new StringBuffer();
				// 获取应用包文件
				ZipEntry solutionPackageEntry = zipFile.getEntry(
						applicationElement.elementText("id") + ".app");
				// The entry name comes from the descriptor's id, so id "crm" looks for "crm.app".
				if (solutionPackageEntry == null) {
					throw new ERPException(String.format("应用安装包结构错误：%s", applicationFile.getName()));
				}
				// 读取应用包数据
				byte[] solutionBinary = IOUtils.toByteArray(zipFile.getInputStream(solutionPackageEntry));
				// 计算应用包摘要数据
				saltBuffer.append(DigestUtils.sha256Hex(solutionBinary));
				// 获取WEB资源文件
				ZipEntry webpageEntry = zipFile.getEntry("webpage.zip");
				if (webpageEntry == null) {
					throw new ERPException(String.format("应用安装包结构错误：%s", applicationFile.getName()));
				}
				// 读取WEB资源文件
				byte[] webpageBinary = IOUtils.toByteArray(zipFile.getInputStream(webpageEntry));
				// 计算WEB资源文件摘要数据
				saltBuffer.append(DigestUtils.sha256Hex(webpageBinary));
				// 获取logo文件
				ZipEntry logoImageEntry = zipFile.getEntry("logo.png");
				if (logoImageEntry == null) {
					throw new ERPException(String.format("应用安装包结构错误：%s", applicationFile.getName()));
				}
				// 读取Logo图片
				byte[] logoImageData = IOUtils.toByteArray(zipFile.getInputStream(logoImageEntry));
				// 计算logo文件摘要数据
				saltBuffer.append(DigestUtils.sha256Hex(logoImageData));
				// 生成签名数据
				byte[] signatureData = generateSignatureData(applicationElement, saltBuffer.toString());
				// The stored signature is read separately because generateSignatureData reads only
				// named fields and never the signature element.
				String signature = applicationElement
						.elementTextTrim("signature");
				// 校验签名
				return verifySignature(signatureData, signature);
			} catch (DocumentException | SAXException e) {
				throw new ERPException(String.format("无效的应用程，应用描述信息文件格式错误", applicationFile.getName()));
			}
		} catch (IOException e) {
			throw new ERPException(String.format("解析应用程序包文件异常：%s", applicationFile.getName()), e);
		}
	}

	/**
	 * Builds "id&name&version&system&freeDay", adds "&name=value" for each property in document
	 * order, then appends "&SALT" and the salt. It returns the raw 32-byte SHA-256 of the UTF-8
	 * text. Example: id a, name b, version 1, system false, freeDay 30 and one property k=v give
	 * "a&b&1&false&30&k=v&SALT" followed by the 192 hex characters.
	 */
	@SuppressWarnings("unchecked")
	private byte[] generateSignatureData(Element applicationElement, String salt) {
		try {
			StringBuilder signatureTextBuilder = new StringBuilder();
			signatureTextBuilder.append(applicationElement.elementTextTrim("id"))
					.append("&")
					.append(applicationElement.elementTextTrim("name"))
					.append("&").append(
							applicationElement.elementTextTrim("version"))
					.append("&")
					.append(applicationElement.elementTextTrim("system"))
					.append("&")
					.append(applicationElement.elementTextTrim("freeDay"));
			// A descriptor without an extendProperties element makes element() return null, so
			// this line throws NullPointerException.
			List<Element> propertyElements = applicationElement
					.element("extendProperties").elements("property");
			for (Element propertyElement : propertyElements) {
				signatureTextBuilder.append("&").append(String.format("%s=%s",
						propertyElement.attributeValue("name"), propertyElement.getTextTrim()));
			}
			signatureTextBuilder.append("&SALT").append(salt);
			return DigestUtils.sha256(signatureTextBuilder.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new ERPException("构造应用签名数据失败", e);
		}
	}

	/**
	 * Receives the digest from generateSignatureData and returns the text stored in the signature
	 * element.
	 */
	protected abstract String generateSignature(byte[] signatureData, String privateKey);

	/**
	 * Must accept the text produced by generateSignature for the same digest.
	 */
	protected abstract boolean verifySignature(byte[] signatureData, String signature);
}
