/*
 * Border styles, each mapped to a fixed string value returned by getValue.
 */
package dravedor.os.xlg;

public enum BorderType {
	ALL("border-all"),
	NONE("border-none"),
	OUTSIDE("border-outside"),
	INSIDE("border-inside");
	
	private String value;
	
	private BorderType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
}
