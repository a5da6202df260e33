// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.datatype;

/** The model's base data types; the value is how entity XML names them (attribute type). */
public enum DravedorDataType {
	TypeString("String"), TypeLong("Long"), TypeDecimal("Decimal"), TypeDate("Date"), TypeTime("Time"),
	TypeDateTime("DateTime"), TypeBoolean("Boolean"), TypeEnum("Enum"), TypeComponent("Component");

	private final String value;

	DravedorDataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static DravedorDataType getEnum(String value) {
		for (DravedorDataType type : values()) {
			if (type.value.equals(value))
				return type;
		}
		throw new IllegalArgumentException("Unknown data type: " + value);
	}
}
