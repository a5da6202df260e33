// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

/** A typed column: name, label and display settings; convert gives a value of its type (null: the empty value). */
public abstract class DataColumn {
	private final String name;
	private final String label;
	private final DravedorDataType dataType;
	private final int displayLength;
	private final Alignment alignment;
	private boolean visible = true;

	DataColumn(String name, String label, DravedorDataType dataType, int displayLength, Alignment alignment) {
		this.name = name;
		this.label = label;
		this.dataType = dataType;
		this.displayLength = displayLength;
		this.alignment = alignment;
	}

	abstract Object convert(Object value);

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public DravedorDataType getDataType() {
		return dataType;
	}

	public int getDisplayLength() {
		return displayLength;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
