/*
 * Lists three states for a query condition: open, locked, hidden.
 */
package dravedor.osclass.queryTable;

public enum  QueryWhereStatus {
	//状态：0-开放，1-锁死，2-不可见
	Open, Lock, Hide;
}
