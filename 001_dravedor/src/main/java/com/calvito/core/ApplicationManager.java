/*
 * Contract for managing application lifecycle: listing and lookup by id, installing from a file
 * with a license key, adding and removing plugins and extensions, updating an application together
 * with its plugin and extension files, enabling, disabling and changing the license key.
 */
package com.calvito.core;

import com.calvito.Application;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface ApplicationManager {

	List<Application> getApplicationList();

	Application getApplication(String applicationId);

	String installApplication(File applicationFile, String licenseKey);

	void installApplicationPlugin(String applicationId, File applicationPluginFile);

	void installApplicationExtension(String applicationId, File applicationExtensionFile);

	void updateApplication(String applicationId, File applicationFile, Collection<File> pluginFiles,
			File applicationExtensionFile);

	void uninstallApplication(String applicationId);

	void uninstallApplicationPlugin(String applicationPluginId, String licenseKey);

	void uninstallApplicationExtension(String applicationId);

	void disableApplication(String applicationId);
	
	void enableApplication(String applicationId);

	void changeLicenseKey(String applicationId, String licenseKey);

}
