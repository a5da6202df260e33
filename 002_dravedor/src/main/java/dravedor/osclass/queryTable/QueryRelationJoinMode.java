/*
 * Join modes between two query tables. toKeyText gives the SQL keyword text for each mode: INNER
 * JOIN, LEFT JOIN, EXISTS or NOT EXISTS, and the plain word None for None.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.exception.ERPException;

/**
 * 关联关系
 */
public enum QueryRelationJoinMode
{
	None,
	/**
	 * 内部链接[左然连接]
	 */
	InnerJoin,
	/**
	 * 外部链接
	 */
	LeftJoin,
	/** 
	 * 存在[join]
	 */
	ExistJoin,
	/**
	 * 不存在[left join]
	 */
	NotExistJoin;
	
	/**
	 * 返回以文字标记的关联关系
	 */
	String toKeyText() {
		if(this==None) return "None";
		if(this==QueryRelationJoinMode.InnerJoin) return "INNER JOIN";
		if(this==QueryRelationJoinMode.LeftJoin) return "LEFT JOIN";
		if(this==QueryRelationJoinMode.ExistJoin) return "EXISTS";
		if(this==QueryRelationJoinMode.NotExistJoin) return "NOT EXISTS";
		throw new ERPException(String.format("无效的查询关联关系：%s", this.name()));
	}
}
