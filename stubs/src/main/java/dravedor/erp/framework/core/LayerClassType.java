// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

/** The kinds of model entities that have classes. */
public enum LayerClassType {
	Table, Class
}
