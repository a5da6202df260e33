/*
 * One WHERE condition: a field reference plus a string value, the And/Or link to the previous
 * condition, and bracket runs that open before it and close after it. Both brackets start as None.
 */
package dravedor.osclass.queryTable;

/**
 * @Description: 设计器-表单设计-查询字段配置 where条件
 * 
 */
public class QueryConditionItem extends QueryAbstractItem{
    /**
     * @Field: 值（对于变量类型，值应该为#(xxx)，对于常量，应该为去除引号后的原值，可为空）
     */
    private String value;
    /**
     * @Field: 间接关系（信赖上一个条件的关系，如果为该条件组首项，本字段为空字符串）（ And或Or）
     */
    private QueryConditionAndOr andOr;
    /**
     * @Field: 左括号（与当前项绑定，辅助html的样式做呈现）
     */
    private QueryConditionBracket leftBracket = QueryConditionBracket.None;
    /**
     * @Field: 右括号（与当前项绑定，辅助html的样式做呈现）
     */
    private QueryConditionBracket rightBracket = QueryConditionBracket.None;
       
    public String getValue() {
        return value;
    }

    /**
     * @Description: 处理值字段，自动trim去掉首尾空格，转换为字符串
     */
    public void setValue(Object value) {
    	// Null stays null, so an absent value stays distinct from an empty string. Any other
    	// object becomes its trimmed toString, so an Integer 5 and the string " 5 " both store
    	// "5".
    	if (value == null) {
    		this.value = null;
    	}
    	else {
    		this.value = value.toString().trim();
    	}
    }

	public QueryConditionAndOr getAndOr() {
		return andOr;
	}

	public void setAndOr(QueryConditionAndOr andOr) {
		this.andOr = andOr;
	}

	public QueryConditionBracket getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(QueryConditionBracket leftBracket) {
		this.leftBracket = leftBracket;
	}

	public QueryConditionBracket getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(QueryConditionBracket rightBracket) {
		this.rightBracket = rightBracket;
	}
}
