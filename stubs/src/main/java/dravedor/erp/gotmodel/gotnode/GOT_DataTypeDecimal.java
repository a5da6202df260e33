// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class GOT_DataTypeDecimal extends GOT_DataType {

	GOT_DataTypeDecimal(Element element) {
		super(element);
	}

	public int getNumOfDecimals() {
		return intProperty("NumOfDecimals");
	}

	public int getDisplayDecimals() {
		return intProperty("DisplayDecimals");
	}
}
