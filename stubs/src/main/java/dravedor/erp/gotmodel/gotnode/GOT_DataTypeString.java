// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class GOT_DataTypeString extends GOT_DataType {

	GOT_DataTypeString(Element element) {
		super(element);
	}

	public int getStringSize() {
		return intProperty("StringSize");
	}
}
