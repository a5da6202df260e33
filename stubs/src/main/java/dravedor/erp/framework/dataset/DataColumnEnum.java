// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

/** An enum column: its items by label and value; a cell holds the value (a label is taken as its item's). */
public class DataColumnEnum extends DataColumn {
	private final Map<String, Integer> items;

	DataColumnEnum(String name, String label, Map<String, Integer> items) {
		super(name, label, DravedorDataType.TypeEnum, 10, Alignment.Left);
		this.items = items;
	}

	public static class EnumItem {
		private final String label;
		private final int value;

		EnumItem(String label, int value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public int getValue() {
			return value;
		}
	}

	public List<EnumItem> getEnumItems() {
		return items.entrySet().stream().map(item -> new EnumItem(item.getKey(), item.getValue())).collect(Collectors.toList());
	}

	public String getItemLabel(int value) {
		return items.entrySet().stream().filter(item -> item.getValue() == value).map(Map.Entry::getKey).findFirst().orElse("");
	}

	@Override
	Object convert(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		return items.containsKey(value.toString()) ? items.get(value.toString()) : Integer.parseInt(value.toString());
	}
}
