// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.license;

import java.util.Collections;
import java.util.Map;

/** A licence as the licence server answered it. */
public class DravedorLicense {
	private final String project;
	private final String licenseStatus;

	public DravedorLicense(String project, String licenseStatus) {
		this.project = project;
		this.licenseStatus = licenseStatus;
	}

	public String getCustomer() {
		return null;
	}

	public String getDoc() {
		return null;
	}

	public String getId() {
		return null;
	}

	public String getLicenseStatus() {
		return licenseStatus;
	}

	public String getLicenseType() {
		return null;
	}

	public Map<String, String> getLicensingItems() {
		return Collections.emptyMap();
	}

	public String getProject() {
		return project;
	}

	public String getSignature() {
		return null;
	}
}
