// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

import dravedor.erp.framework.core.ObjectContainer;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/** A table: properties TableType and Temporary; TableFields/TableField with attribute type (a DravedorDataType value). */
public class GOT_Table extends GOT_Entity {

	public enum TableType {
		Main, Transaction, Parameter, Group, Worksheet
	}

	GOT_Table(Element element) {
		super(element);
	}

	public TableType getTableType() {
		String tableType = property("TableType");
		return tableType == null ? TableType.Main : TableType.valueOf(tableType);
	}

	public boolean isTemporary() {
		return Boolean.parseBoolean(property("Temporary"));
	}

	public List<TableField> getTableFields() {
		return nodes("./TableFields/TableField", TableField::of);
	}

	public TableField getTableFieldByName(String name) {
		return getTableFields().stream().filter(field -> field.getName().equals(name)).findFirst().orElse(null);
	}

	public static class TableField extends GOT_Node {
		TableField(Element element) {
			super(element);
		}

		static TableField of(Element element) {
			switch (element.attributeValue("type")) {
			case "String":
				return new TableFieldString(element);
			case "Decimal":
				return new TableFieldDecimal(element);
			case "Enum":
				return new TableFieldEnum(element);
			default:
				return new TableField(element);
			}
		}

		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.getEnum(element.attributeValue("type"));
		}

		/** The data type or enum the field extends (property Extends). */
		public String getExtendsEntityId() {
			return refEntityId("Extends");
		}
	}

	public static class TableFieldString extends TableField {
		TableFieldString(Element element) {
			super(element);
		}

		public int getStringSize() {
			return intProperty("StringSize");
		}
	}

	public static class TableFieldDecimal extends TableField {
		TableFieldDecimal(Element element) {
			super(element);
		}

		public int getNumOfDecimals() {
			return intProperty("NumOfDecimals");
		}
	}

	public static class TableFieldEnum extends TableField {
		TableFieldEnum(Element element) {
			super(element);
		}

		/** The enum the field extends. */
		public GOT_Entity getExtendsEntity() {
			return ObjectContainer.getInstance(GOTManager.class).getEntity(getExtendsEntityId());
		}
	}
}
