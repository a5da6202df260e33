// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class GOT_Class extends GOT_Entity {

	GOT_Class(Element element) {
		super(element);
	}
}
