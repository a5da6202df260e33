// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

/** A table whose rows are kept in partitions elsewhere: it holds no columns or rows of its own. */
public class PartitionDataTable extends DataTable {
	public PartitionDataTable(String name) {
		super(name);
	}
}
