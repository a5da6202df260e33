/*
 * Bracket runs of up to five opening or closing parentheses attached to a condition item, with
 * next stepping one level deeper in the same direction.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.exception.ERPException;

/**
 * @Description: 设计器-表单设计-查询字段配置 之 括号枚举类型
 * 
 */
public enum QueryConditionBracket {
	None(""), 
	LeftBracket1("("), 
	LeftBracket2("(("),
	LeftBracket3("((("),
	LeftBracket4("(((("),
	LeftBracket5("((((("),
	RightBracket1(")"), 
	RightBracket2("))"),
	RightBracket3(")))"),
	RightBracket4("))))"),
	RightBracket5(")))))");
	
	/**
	 * Literal text emitted for this bracket level, empty for None.
	 */
	private String bracketsText;
	
	private QueryConditionBracket(String bracketsText) {
		this.bracketsText = bracketsText;
	}
	
	public String getBracketsText() {
		return this.bracketsText;
	}
	
	/**
	 * next adds one bracket of the same kind, so LeftBracket2 becomes LeftBracket3. None and both
	 * five-level values have no successor and throw ERPException.
	 */
	public QueryConditionBracket next() {
		switch(this) {
		case LeftBracket1:
			return QueryConditionBracket.LeftBracket2;
		case LeftBracket2:
			return QueryConditionBracket.LeftBracket3;
		case LeftBracket3:
			return QueryConditionBracket.LeftBracket4;
		case LeftBracket4:
			return QueryConditionBracket.LeftBracket5;
		case RightBracket1:
			return QueryConditionBracket.RightBracket2;
		case RightBracket2:
			return QueryConditionBracket.RightBracket3;
		case RightBracket3:
			return QueryConditionBracket.RightBracket4;
		case RightBracket4:
			return QueryConditionBracket.RightBracket5;
		default:
				if (this == None) {
					throw new ERPException("未指定括号类型，不支持next操作");
				} else {
					// Reached only by LeftBracket5 and RightBracket5.
					throw new ERPException("已超过括号最大支持层数");
				}
		}
	}
}
