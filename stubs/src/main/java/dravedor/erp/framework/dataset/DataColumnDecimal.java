// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.dataset;

import java.math.BigDecimal;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnDecimal extends DataColumn {
	public enum CurrencyType {
		None, Currency, Account
	}

	public enum CurrencySymbol {
		None, RMB, Dollar
	}

	private final int numOfDecimals;

	DataColumnDecimal(String name, String label, int numOfDecimals) {
		super(name, label, DravedorDataType.TypeDecimal, 16, Alignment.Right);
		this.numOfDecimals = numOfDecimals;
	}

	@Override
	Object convert(Object value) {
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	public boolean isShowZero() {
		return true;
	}

	public boolean isThousandSeperator() {
		return false;
	}

	public int getDisplayDecimals() {
		return numOfDecimals;
	}

	public CurrencyType getCurrencyType() {
		return CurrencyType.None;
	}

	public CurrencySymbol getCurrencySymbol() {
		return CurrencySymbol.None;
	}

	public boolean isPercentage() {
		return false;
	}
}
