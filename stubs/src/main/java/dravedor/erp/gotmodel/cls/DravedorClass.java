// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.cls;

/** The base of a model class's code. */
public abstract class DravedorClass {
}
