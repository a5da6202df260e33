/*
 * A sort entry that adds a direction; copy fills the parent fields through copyFrom and then
 * carries the direction over.
 */
package dravedor.osclass.queryTable;

import java.io.Serializable;

/**
 * 查询需要的排序项
 */
public class QueryOrderByItem extends QueryAbstractItem  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public QueryOrderByType orderBy;
	
	public QueryOrderByItem copy(){
		QueryOrderByItem obj = new QueryOrderByItem();
		obj.copyFrom(this);
		obj.orderBy=orderBy;
		return obj;
	}
}
