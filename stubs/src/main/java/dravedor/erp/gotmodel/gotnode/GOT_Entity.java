// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

/** An entity: an XML document whose root element is named by its entity type. */
public class GOT_Entity extends GOT_Node {

	GOT_Entity(Element element) {
		super(element);
	}

	public static GOT_Entity of(Element element) {
		switch (EntityType.valueOf(element.getName())) {
		case Enum:
			return new GOT_Enum(element);
		case Table:
			return new GOT_Table(element);
		case Class:
			return new GOT_Class(element);
		default:
			switch (element.attributeValue("type")) {
			case "String":
				return new GOT_DataTypeString(element);
			case "Decimal":
				return new GOT_DataTypeDecimal(element);
			case "Component":
				return new GOT_DataTypeComponent(element);
			default:
				return new GOT_DataType(element);
			}
		}
	}

	public EntityType getEntityType() {
		return EntityType.valueOf(element.getName());
	}

	public String getEntityXml() {
		return element.asXML();
	}
}
