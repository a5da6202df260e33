/*
 * Extends the field item with an aggregation kind, a constant value and up to two HAVING
 * conditions joined by And or Or. copy makes a field-for-field duplicate, and init skips the field
 * lookup for kinds that carry no field.
 */
package dravedor.osclass.queryTable;

import java.io.Serializable;

/**
 * @Description: 设计器-表单设计-表格聚合字段配置 实体类
 * 
 */
public class QueryAggregationItem extends QueryAbstractItem implements Serializable {

	private static final long serialVersionUID = 1L;
    
    /**
     * @Field: 聚合函数的类型
     */
    public QueryAggregationType aggregationType;
    
    /**
     * @Field: 常量值
     */
    public Object constValue;

    /**
     * @Field: Having中的查询where
     */
    public String having;
    
    /**
     * @comment Having中的第二个查询where的连接符
     */
    public QueryConditionAndOr havingAndOr;
    
    /**
     * @comment Having中的第二个查询where
     */
    public String having2;
    
    public QueryAggregationItem copy() {
    	// This is a shallow copy: constValue is the same object in both items, and type stays at
    	// the new item's default.
    	QueryAggregationItem obj = new QueryAggregationItem();
    	obj.copyFrom(this);
    	obj.aggregationType = this.aggregationType;
    	obj.constValue = this.constValue;
    	obj.having = this.having;
    	obj.havingAndOr = this.havingAndOr;
    	obj.having2 = this.having2;
    	return obj;
    }
    
    /**
     * @Description: 常数项、count与关联字段不需要config的id
     */
    @Override
    public void init() {
    	// Count, Const and JoinField return early, so their fieldId and fieldType are not resolved
    	// even when a fieldName is set.
    	if (this.aggregationType == QueryAggregationType.Count
    		|| this.aggregationType == QueryAggregationType.Const
			|| this.aggregationType == QueryAggregationType.JoinField) {
    		return;
    	} else {
    		super.init();
    	}
    }

    public QueryAggregationItem setHaving(String having) {
    	this.having = having;
    	return this;
    }

    public QueryAggregationItem setHaving2(QueryConditionAndOr havingAndOr, String having) {
    	this.havingAndOr = havingAndOr;
    	this.having2 = having;
    	return this;
    }
}
