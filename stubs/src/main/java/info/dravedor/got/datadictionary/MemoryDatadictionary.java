// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.datadictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.util.FileUtils;

/** A data dictionary of the documents added to it, by name. */
public class MemoryDatadictionary extends AbstractDatadictionary {
	private final Map<String, Element> enums = new LinkedHashMap<>();
	private final Map<String, Element> dataTypes = new LinkedHashMap<>();
	private final Map<String, Element> tables = new LinkedHashMap<>();

	private static void add(Map<String, Element> elements, String... documents) {
		for (String document : documents) {
			Element element = FileUtils.parseStringToDocument(document).getRootElement();
			elements.put(element.attributeValue("name"), element);
		}
	}

	public void addEnumDocuments(String... documents) {
		add(enums, documents);
	}

	public void addDataTypeDocuments(String... documents) {
		add(dataTypes, documents);
	}

	public void addTableDocuments(String... documents) {
		add(tables, documents);
	}

	@Override
	public Element getTableElement(String tableName) {
		return tables.get(tableName);
	}

	@Override
	public Collection<Element> getTableElements() {
		return new ArrayList<>(tables.values());
	}

	@Override
	public Element getDataTypeElement(String dataTypeName) {
		return dataTypes.get(dataTypeName);
	}

	@Override
	public Element getEnumElement(String enumName) {
		return enums.get(enumName);
	}

	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		return dataTypes.values().stream().filter(element -> dataTypeId.equals(element.attributeValue("id"))).findFirst().orElse(null);
	}
}
