// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.gotnode.property;

public enum Alignment {
	Left, Right, Center
}
