package dravedor.osclass.queryTable;

/**
 * 查询中Having的解析项
 */
public class QueryHavingItem extends QueryConditionItem
{
}
