/*
 * Holds one query-configuration item that points at a table field, and resolves the field's id and
 * runtime data type from the table model. Callers set tableId and fieldName, then call init, which
 * looks the field up through GOTManager and fills in fieldId and fieldType. Subclasses reuse the
 * same fields and call copyFrom to carry them into copies.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 设计器-表单设计-查询字段配置 抽象类
 * 
 */
public class QueryAbstractItem{
	// 表单Field，值为 Field
	public static final String ITEM_TYPE_FIELD = "Field";
	// 表达式，值为 Expression
	public static final String ITEM_TYPE_EXPRESSION = "Expression";

    /**
     * @Field: 查询配置项类型 Field表单字段 Expression表达式
     */
    private String type = ITEM_TYPE_FIELD;
    /**
     * @Field: 查询配置项所属表ID
     */
    public String tableId;
    /**
     * @Field: 查询配置项字段ID
     */
    public String fieldId;
    /**
     * @Field: 查询配置项字段名称
     */
    protected String fieldName;
    /**
     * @Field: 运行时类型，默认与Field类型相同
     */
    public DravedorDataType fieldType;

    /**
     * @Description: 根据table，field名称，获取相应的id以及类型等信息
     */
    public void init() {
		// With no table there is nothing to look up, so fieldId and fieldType keep whatever values
		// they already hold.
		if (StringUtils.isBlank(this.tableId)) {
			return;
		}
		
    	GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
    	GOT_Table tableInfo = gotManager.getTable(this.tableId);

		// 支持在 Field 中以 字段.组件 的写法直接取组件值，此时按字符串类型处理
		boolean isComponent = false;
		String fn = this.fieldName;
		// A name such as amount.label is looked up as amount and typed as a string, because the
		// part after the dot selects a component value rather than the field itself.
		if(this.fieldName.contains(".")) {
			isComponent = true;
			String[] parts = this.fieldName.split("[.]");
			fn = parts[0];
		}
		
		GOT_Table.TableField tableFieldInfo = tableInfo.getTableFieldByName(fn);
    	if (tableFieldInfo == null) {
    		throw new ERPException(ERPExceptionType.WARN, "Field不存在:" + tableInfo.getName() + "." + this.fieldName);
    	}
    	this.fieldId = tableFieldInfo.getId();
		if(isComponent) {
			this.fieldType = DravedorDataType.TypeString;
		}else {
			// The stored type is converted through its value, so the runtime type mirrors the
			// field's declared type.
			this.fieldType = DravedorDataType.getEnum(tableFieldInfo.getDravedorDataType().getValue());
		}
    }

    /**
     * @Description: 子类携带数据与父类对齐
     */
    protected void copyFrom(QueryAbstractItem item) {
    	if (item == null) {
    		return;
    	}
    	// type is not copied, so the target keeps its own item type.
    	this.tableId = item.tableId;
    	this.fieldId = item.fieldId;
    	this.fieldName = item.fieldName;
    	this.fieldType = item.fieldType;
    }

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
