// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.data;

public class DataAreaHelper {
	/** The data area in use. */
	public static String getCurrentDataArea() {
		return "dynamic";
	}
}
