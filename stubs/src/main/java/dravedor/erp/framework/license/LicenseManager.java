// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.license;

/** Stands in for the licence server: it always refuses, whatever is asked. */
public class LicenseManager {
	public static final String UNLICENSED = "unlicensed";

	public static DravedorLicense getLicense(String name) {
		return new DravedorLicense(name, UNLICENSED);
	}
}
