/*
 * Checks a license key of version "1.0" in three steps. It Base64-decodes the key into UTF-8 XML
 * and parses the root element. It then requires applicationId to equal the application's id, and
 * the current time to fall between startDate and expiringDate. Every failure raises
 * LicenseException with status Error. Because the final step always throws, validate never returns
 * normally.
 */
package com.calvito.license;

import com.calvito.Application;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 1.0版授权信息校验：应用编号、授权期限（yyyy/MM/dd）及厂商签名。
 * 厂商签名需以厂商公钥校验，本程序不持有厂商公钥，因此签名一律校验不通过。
 */
class LicenseVlidationV1Impl implements LicenseValidation {

	@Override
	public boolean supported(String version) {
		return "1.0".equals(version);
	}

	@Override
	public void validate(Application application, String licenseKey) {
		Element license;
		try {
			SAXReader reader = new SAXReader();
			// When the XML declares a DOCTYPE, parsing fails and the failure surfaces as
			// DocumentException. If this parser does not support the feature, SAXException is
			// thrown. Both are mapped to an unreadable-license error below.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			license = reader.read(new StringReader(new String(Base64.decodeBase64(licenseKey), StandardCharsets.UTF_8)))
					.getRootElement();
		} catch (DocumentException | SAXException e) {
			throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
					String.format("应用%s授权信息无法识别", application.getId()), e);
		}
		// elementTextTrim gives null for a missing applicationId, and equals treats null as a
		// mismatch.
		if (!application.getId().equals(license.elementTextTrim("applicationId"))) {
			throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
					String.format("授权信息与应用%s不匹配", application.getId()));
		}
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date now = new Date();
			// Parsed dates are midnight values, so a license is already rejected on its
			// expiringDate day itself, at any moment after midnight. A missing date element gives
			// null, and parse then throws the NullPointerException caught below.
			if (now.before(dateFormat.parse(license.elementTextTrim("startDate")))
					|| now.after(dateFormat.parse(license.elementTextTrim("expiringDate")))) {
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
						String.format("应用%s不在授权期限内", application.getId()));
			}
		} catch (ParseException | NullPointerException e) {
			throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
					String.format("应用%s授权期限无法识别", application.getId()), e);
		}
		throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
				String.format("应用%s授权签名无法校验：缺少厂商公钥", application.getId()));
	}
}
