/*
 * Contract for signing an application package with a private key plus its metadata, and for
 * verifying a signed package file.
 */
package com.calvito.tools.core;

import java.io.File;
import java.util.Map;

/**
 * 应用程序包签名：加签与验签
 */
public interface ApplicationSignature {

	void signature(String appId, String appName, String appVersion, boolean systemApplication, int freeDay,
			byte[] logoImageData, Map<String, String> extendedProperties, File applicationFile, String privateKey);

	boolean verify(File applicationFile);
}
