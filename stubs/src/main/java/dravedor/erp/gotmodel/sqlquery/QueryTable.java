// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.sqlquery;

/** A query over a model table, as a data set sends it (JSON). */
public class QueryTable {
}
