/*
 * Decides whether an application may run under a given license key, signalling refusal by throwing
 * LicenseException. System and Elink applications pass without checks. A blank key is accepted
 * only while the free trial, counted from the install date, lasts. Any other key is Base64-decoded
 * to XML and its licenseVersion text is read. Every registered validator that supports that
 * version then validates the key.
 */
package com.calvito.license;

import com.calvito.Application;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class LicenseManager {

	private static List<LicenseValidation> validations;

	static {
		validations = new ArrayList<>();
		// Validators are registered once at class load. A key whose version none of them supports
		// is rejected with an Error status.
		validations.add(new LicenseVlidationV1Impl());
	}

	public static void validateLicense(Application application, String licenseKey) {
		if (application.isSystemApp()) {
			return;
		}
		if(application.getType() == Application.Type.Elink){
			return;
		}
		if (StringUtils.isBlank(licenseKey)) {

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(application.getInstallDate());
			// Trial end is install date plus free days. For example, installed on the 1st with 30
			// free days, the trial ends on the 31st at the same time of day. With zero free days
			// the trial ends at install time.
			calendar.add(Calendar.DATE, application.getFreeDay());
			if(calendar.getTimeInMillis() < System.currentTimeMillis()){
				throw new LicenseException(LicenseException.LicenseExceptionStatus.NotFound,
						String.format("应用%s免费试用已到期（%s天），缺少有效授权信息", application.getId(), application.getFreeDay()));
			}
			return;

		} else {

			try {
				// The decoded bytes are read as UTF-8 only to find the version. Validators receive
				// the original encoded key, not the XML.
				String xmlString = new String(Base64.decodeBase64(licenseKey), "UTF-8");
				// 授权信息来自外部输入，禁止DOCTYPE以防外部实体注入
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Element licenseElement = reader.read(new StringReader(xmlString)).getRootElement();
				Element versionElement = licenseElement.element("licenseVersion");
				String version = versionElement.getText();
				boolean validated = false;
				// The loop does not stop at the first match, so every validator that supports the
				// version runs and any of them may throw.
				for (LicenseValidation validation : validations) {
					if (validation.supported(version)) {
						validated = true;
						validation.validate(application, licenseKey);
					}
				}
				if (!validated) {
					throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
							String.format("应用%s授权信息版本错误，无法找到合适的授权校验器", application.getId()));
				}
			} catch (UnsupportedEncodingException | DocumentException | SAXException e) {
				// Decoding and parse failures become an Error LicenseException that keeps the
				// cause.
				throw new LicenseException(LicenseException.LicenseExceptionStatus.Error,
						String.format("应用%s授权信息无法识别", application.getId()), e);
			}

		}
	}

}
