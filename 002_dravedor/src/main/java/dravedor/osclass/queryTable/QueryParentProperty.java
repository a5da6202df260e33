/*
 * Holds a table's id, name and alias taken from a QueryTable; a null table leaves all three fields
 * null.
 */
package dravedor.osclass.queryTable;

import java.io.Serializable;

/**
 * 父属性
 */
public class QueryParentProperty implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String tableId;
	public String tableName;
	public String aliasName;
	
	public QueryParentProperty(){}
	public QueryParentProperty(QueryTable qt){
		if(qt==null) return;
		tableId=qt.getTableId();
		tableName=qt.getTableName();
		aliasName=qt.getAliasName();
	}
}
