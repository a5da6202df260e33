// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.merge;

/** Told of each table a merge step works on, and of its failure. */
public abstract class ProgressMonitorAdapter {

	public void onException(Throwable e) {
	}

	public void onWorked(String tableId, String tableName, String message) {
	}
}
