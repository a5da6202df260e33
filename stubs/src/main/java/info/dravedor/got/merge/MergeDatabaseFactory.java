// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.merge;

public class MergeDatabaseFactory {
	public static MergeDatabase getInstance() {
		return new MergeDatabase();
	}
}
