package dravedor.osclass.queryTable;

/**
 * 排序顺序方向|进行查询时的排序方式，可以是递增或递减
 * @enum ASC-顺序
 * @enum DESC-逆序
 */
public enum QueryOrderByType{ASC,DESC}
