// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

/** A table of a data set: its id and label are its name. */
public abstract class DataTable {
	private final String name;

	protected DataTable(String name) {
		this.name = name;
	}

	public String getId() {
		return name;
	}

	public String getLabel() {
		return name;
	}
}
