// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.util;

import org.dom4j.Node;
import org.dom4j.Element;

public class GOTDom4jUtils {

	public static String getPropertyRefEntityId(Element element, String propertyName) {
		Node refEntityId = element.selectSingleNode("./Properties/Property[Name='" + propertyName + "']/@refentityid");
		return refEntityId == null ? null : refEntityId.getText();
	}

	public static String getCreatedLayer(Element entity) {
		return entity.attributeValue("createdLayer");
	}

	public static String getModifiedLayer(Element entity) {
		return entity.attributeValue("modifiedLayer");
	}
}
