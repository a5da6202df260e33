// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The model's entity types. In a GOT document (root element GOT) the entities of one type stand under one element:
 * GOT/Enums/Enum, GOT/DataTypes/DataType, GOT/Tables/Table, GOT/Classes/Class.
 */
public enum EntityType {
	Enum("Enums"), DataType("DataTypes"), Table("Tables"), Class("Classes");

	private final String containerName;

	EntityType(String containerName) {
		this.containerName = containerName;
	}

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}

	/** The element holding the entities of this type, relative to the GOT element. */
	public String getEntityTypeXPath() {
		return "./" + containerName;
	}

	public String getEntityXPathById(String id) {
		return String.format("%s/%s[@id='%s']", getEntityTypeXPath(), name(), id);
	}
}
