// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.util.List;

import org.dom4j.Element;

/**
 * Combines an increment into an entity: each inner node of the increment (an element with an id) replaces the
 * entity's node of that id, or is added under the entity's element of the same path.
 */
public class SolutionEntityCombiner {

	@SuppressWarnings("unchecked")
	public void combineEntity(Element entity, Element increment) {
		for (Element node : (List<Element>) increment.selectNodes(".//*[@id]")) {
			if (node.getParent().attribute("id") != null && node.getParent() != increment)
				continue;
			Element existing = (Element) entity.selectSingleNode(String.format(".//*[@id='%s']", node.attributeValue("id")));
			Element parent = existing != null ? existing.getParent() : path(entity, increment, node.getParent());
			if (existing != null)
				parent.remove(existing);
			parent.add(node.createCopy());
		}
	}

	/** The entity's element at the increment element's path (created where missing). */
	private Element path(Element entity, Element increment, Element element) {
		if (element == increment)
			return entity;
		Element parent = path(entity, increment, element.getParent());
		Element child = parent.element(element.getName());
		return child != null ? child : parent.addElement(element.getName());
	}
}
