// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

import dravedor.erp.framework.core.ObjectContainer;

public class GOT_DataTypeComponent extends GOT_DataType {

	GOT_DataTypeComponent(Element element) {
		super(element);
	}

	/** DataTypeArray/DataTypeArrayItem, each referring to its data type through the DataType property. */
	public List<ArrayItem> getArrayItems() {
		return nodes("./DataTypeArray/DataTypeArrayItem", ArrayItem::new);
	}

	public static class ArrayItem extends GOT_Node {
		ArrayItem(Element element) {
			super(element);
		}

		public GOT_DataType getRefDataType() {
			return (GOT_DataType) ObjectContainer.getInstance(GOTManager.class).getEntity(refEntityId("DataType"));
		}
	}
}
