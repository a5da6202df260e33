/*
 * A query item that links to a related table through a reference field. init runs the parent
 * setup, fetches the related table from GOTManager by relatedTableId, and finds the field named by
 * the part of relatedFieldName before any dot. It then stores that field's id and copies the
 * item's own field type into relatedFieldType; if the field is missing, it throws a warning-level
 * ERPException. copy duplicates the parent fields and every related value except relatedFieldType.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;

/**
 * 进行查询时,2个表之间的关联项
 *
 */
public class QueryRelationItem extends QueryAbstractItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * 字段值
	 */
	public String fieldValue;
	
	/**
	 * 一表引用型字段所引用的相关表
	 */
	public String relatedTableId;
	
	/**
	 * 一表引用型字段所引用的相关表的显示字段
	 */
	public String relatedFieldId;
	public String relatedFieldName;
	@Deprecated
	public DravedorDataType relatedFieldType;
	
	/**
	 * 一表引用型字段所引用的相关表的字段值
	 */
	public String relatedFieldValue;
	
	/**
	 * 当dataField区别于fieldName时，设置正确的dateField属性名称
	 */
	public String dataField;

	@Override
	public void init() {
		super.init();

		//还原查询项
		GOTManager gotman = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table eTable = gotman.getTable(relatedTableId);
		
		//检查关联字段是否存在
		String fn;
		if(relatedFieldName.contains(".")){ //关联字段定义，有可能再包含开窗的dataField设计，比如说：year.concat(month.NN)
			// split takes a regular expression, so the dot is bracketed to match it literally;
			// only the first segment is looked up.
			String[] ss = relatedFieldName.split("[.]");
			fn = ss[0];
		}else{
			fn = relatedFieldName;
		}

		GOT_Table.TableField eField = eTable.getTableFieldByName(fn);
		if (eField == null)
			throw new ERPException(ERPExceptionType.WARN, "Field不存在:" + eTable.getName() + "." + relatedFieldName);
		
		//设置ID字段
		this.relatedFieldId = eField.getId();
		this.relatedFieldType=this.fieldType;
		
	}

	public QueryRelationItem copy(){
		QueryRelationItem obj = new QueryRelationItem();
		obj.copyFrom(this);
		obj.fieldValue=fieldValue;
		obj.relatedTableId=relatedTableId;
		obj.relatedFieldId=relatedFieldId;
		obj.relatedFieldName=relatedFieldName;
		obj.relatedFieldValue=relatedFieldValue;
		obj.dataField=dataField;
		return obj;
	}
}
