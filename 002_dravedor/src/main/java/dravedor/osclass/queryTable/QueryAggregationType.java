/*
 * Aggregation kinds; Count, Const and JoinField need no field lookup.
 */
package dravedor.osclass.queryTable;

public enum QueryAggregationType {
	Sum,
	Avg,
	Max,
    Min,
	Count,
	@Deprecated
	Distinct,
    Const,
	JoinField
}
