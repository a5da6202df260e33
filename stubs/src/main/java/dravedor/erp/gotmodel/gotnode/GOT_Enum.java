// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

public class GOT_Enum extends GOT_Entity {

	GOT_Enum(Element element) {
		super(element);
	}

	/** EnumItems/EnumItem, each with its int attribute value. */
	public List<EnumItem> getEnumItems() {
		return nodes("./EnumItems/EnumItem", EnumItem::new);
	}

	public EnumItem getEnumItemByLabel(String label) {
		return getEnumItems().stream().filter(item -> label.equals(item.getLabel())).findFirst().orElse(null);
	}

	public static class EnumItem extends GOT_Node {
		EnumItem(Element element) {
			super(element);
		}

		public int getValue() {
			return Integer.parseInt(element.attributeValue("value"));
		}
	}
}
