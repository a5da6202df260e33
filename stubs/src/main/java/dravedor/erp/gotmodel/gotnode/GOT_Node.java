// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A node of the model: an entity or an inner node (enum item, array item, table field), read from its XML element
 * (attributes id, name, label, createdLayer, modifiedLayer; settings under Properties/Property with Name and Value).
 */
public class GOT_Node {
	protected final Element element;

	GOT_Node(Element element) {
		this.element = element;
	}

	public String getId() {
		return element.attributeValue("id");
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public String getLabel() {
		return element.attributeValue("label");
	}

	public String getCreatedLayer() {
		return element.attributeValue("createdLayer");
	}

	public String getModifiedLayer() {
		return element.attributeValue("modifiedLayer");
	}

	/** The inner nodes at the given path, each made by the given constructor. */
	@SuppressWarnings("unchecked")
	<T> List<T> nodes(String xpath, Function<Element, T> constructor) {
		return ((List<Element>) element.selectNodes(xpath)).stream().map(constructor).collect(Collectors.toList());
	}

	String property(String name) {
		Node value = element.selectSingleNode("./Properties/Property[Name='" + name + "']/Value");
		return value == null ? null : value.getText().trim();
	}

	int intProperty(String name) {
		String value = property(name);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** The id of the entity that the named property refers to (its refentityid). */
	String refEntityId(String name) {
		Node property = element.selectSingleNode("./Properties/Property[Name='" + name + "']/@refentityid");
		return property == null ? null : property.getText();
	}
}
