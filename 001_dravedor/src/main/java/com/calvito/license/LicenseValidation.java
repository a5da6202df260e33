/*
 * Contract for license checkers, each claiming one license format version through supported.
 */
package com.calvito.license;

import com.calvito.Application;

/**
 * 授权信息校验器：一个校验器支持一个授权信息版本
 */
public interface LicenseValidation {

	boolean supported(String version);

	void validate(Application application, String licenseKey);
}
