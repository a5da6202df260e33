/*
 * Read-only view of an installed application: identity, type, enable state, free trial days,
 * license key with its start and expiry dates, install date, extension properties, plugins and
 * icon bytes.
 */
package com.calvito;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface Application {

	String getId();

	String getName();

	String getVersion();

	Type getType();

	State getStatus();
	
	/** 应用免费试用天数 */
	int getFreeDay();
	
	boolean isSystemApp();

	String getUrl();

	String getExtendProperty(String propertyName);

	Map<String, String> getExtendProperties();

	Date getInstallDate();

	String getLicenseKey();

	boolean isValidLicense();

	boolean isRuning();
	
	boolean hasExtension();
	
	List<String> getPlugins();
	
	Date getLicenseStartDate();

	Date getLicenseExpireDate();
	
	/** 应用图标 */
	byte[] getIconImage();

	/**
	 * LicenseManager skips license validation for Elink applications.
	 */
	enum Type {
		Local, Elink
	}

	enum State {
		Enable, Disable
	}
}
