// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package info.dravedor.got.datadictionary;

import java.util.Collection;
import java.util.stream.Collectors;

import org.dom4j.Element;

import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import info.dravedor.got.Table;

public abstract class AbstractDatadictionary implements Datadictionary {

	public abstract Element getTableElement(String tableName);

	public abstract Collection<Element> getTableElements();

	public abstract Element getDataTypeElement(String dataTypeName);

	public abstract Element getEnumElement(String enumName);

	public abstract Element getDataTypeElementById(String dataTypeId);

	@Override
	public Table readerTable(String tableName) {
		Element element = getTableElement(tableName);
		return element == null ? null : new Table((GOT_Table) GOT_Entity.of(element));
	}

	@Override
	public Collection<Table> readerTables() {
		return getTableElements().stream().map(element -> new Table((GOT_Table) GOT_Entity.of(element))).collect(Collectors.toList());
	}
}
