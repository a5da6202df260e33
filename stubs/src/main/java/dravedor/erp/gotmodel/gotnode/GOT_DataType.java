// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataType extends GOT_Entity {

	GOT_DataType(Element element) {
		super(element);
	}

	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.getEnum(element.attributeValue("type"));
	}
}
