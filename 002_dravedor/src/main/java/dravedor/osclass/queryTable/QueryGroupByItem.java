/*
 * A group-by entry that carries only the parent item's fields; copy returns a new one filled by
 * copyFrom.
 */
package dravedor.osclass.queryTable;

import java.io.Serializable;

/**
 * 分组查询条件
 */
public class QueryGroupByItem extends QueryAbstractItem  implements Serializable
{
	private static final long serialVersionUID = 1L;

	public QueryGroupByItem copy(){
		QueryGroupByItem obj = new QueryGroupByItem();
		obj.copyFrom(this);
		return obj;
	}
}
