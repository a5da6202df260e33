package dravedor.osclass.queryTable;

/**
 * @Description: 设计器-表单设计-查询字段配置 之 间接关系枚举类型
 * 
 */
public enum QueryConditionAndOr {
	/**
	 * 值为 And
	 */
	And, 
	/**
	 * 值为 Or
	 */
	Or
}
