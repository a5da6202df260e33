/*
 * Declares the registry of installed applications: callers register, update and remove entries;
 * query them by id, by Application.Type or all at once; read and change each license key; enable
 * or disable entries; and resolve an application's local package file.
 */
package com.calvito.core;

import com.calvito.Application;

import java.io.File;
import java.util.List;

/**
 * 应用注册中心：已安装应用的注册信息
 */
public interface ApplicationRegistry {

	void registerApplication(Application application);

	void updateApplication(Application application);

	void removeApplication(String appId);

	boolean isRegistered(String appId);

	boolean isRuning(String appId);

	List<Application> loadApplications();

	List<Application> loadApplication(Application.Type type);

	Application loadApplication(String appId);

	String getLicenseKey(String appId);

	void changeLicenseKey(String appId, String licenseKey);

	void enableApplication(String appId);

	void disableApplication(String appId);

	File getLocalAppPackagePath(String appId);
}
