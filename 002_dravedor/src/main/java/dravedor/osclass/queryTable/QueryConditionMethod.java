package dravedor.osclass.queryTable;

/**
 * @Description: 设计器-表单设计-查询字段配置 Where值函数所用接口
 * 
 */
public interface QueryConditionMethod {
}
