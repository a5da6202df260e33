/*
 * Resolves the record classes of system tables by passing a fixed id string to the
 * LayerClassLocator held in ObjectContainer, with one static getter per table, and can build an
 * empty record from such a class by reflection. Each getter does a fresh lookup on every call and
 * returns whatever the locator yields for its id; nothing is cached here. Callers pair a getter
 * with DAOHelper queries. For example, SendMessage passes SysMessage() to
 * DAOHelper.getUniqueRecord together with an HQL string.
 */
package dravedor.osclass;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.table.DravedorRecord;

public class LoadClass {
	/*
	* 登录用户组
	*/
	public static Class<? extends DravedorRecord> SysUserGroup(){
		// The getters below all follow this pattern and differ only in the id string. Adding a
		// table therefore means copying a getter with a new id, and a wrong id only shows up in
		// whatever the locator returns for it.
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000003");
		return recordClass;
	}
	/*
	* 登录用户
	*/
	public static Class<? extends DravedorRecord> SysUser(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000002");
		return recordClass;
	}
	/*
	 * 用户权限
	 * */
	public static Class<? extends DravedorRecord> SysUserAuthority(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000038");
		return recordClass;
	}
	/*
	 * 用户组权限
	 * */
	public static Class<? extends DravedorRecord> SysUserGroupAuthority(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000004");
		return recordClass;
	}
	/*
	 * 用户用户组关联
	 * */
	public static Class<? extends DravedorRecord> SysUserGroupRelation(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000005");
		return recordClass;
	}
	/*
	 * 系统消息已读
	 * 
	 * */
	public static Class<? extends DravedorRecord> SysMessageRead(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000017");
		return recordClass;
	}
	///系统消息表
	public static Class<? extends DravedorRecord> SysMessage(){
		// SendMessage queries the class returned here with an HQL string that names
		// SysMessageTable and filters on SysMessageId, so the two must refer to the same table.
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000018");
		return recordClass;
	}
		//数据集视图设计
	public static Class<? extends DravedorRecord> SysDataSetSetting(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000039");
		return recordClass;
	}
	//数据集视图设计用户关联
		public static Class<? extends DravedorRecord> SysDataSetSettingUser(){
			Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
					LayerClassLocator.class).getLayerClassById("30000040");
			return recordClass;
		}
	//视图登录的用户关联数据表
	public static Class<? extends DravedorRecord> SysUserSetForm(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("30000007");
		return recordClass;
	}
	
	/*
	 * 获得数据库实体类
	 * */
	public static Class<? extends DravedorRecord> DirectDataBase(){
		// Unlike the numeric ids above, this id and the one in DataSetView carry a package-style
		// prefix before the number, and they must be passed to the locator in exactly that form.
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("dravedor.tool.datasetDesign.30400001");
		return recordClass;
	}
	/*
	 * 获得视图的字段信息*/
	public static Class<? extends DravedorRecord> DataSetView(){
		Class<? extends DravedorRecord> recordClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClassById("dravedor.tool.datasetDesign.30400004");
		return recordClass;
	}
	/**
	 * Passes the Class object itself as the target and newInstance as the method name, with null
	 * for the other three arguments, then casts the result. A result of another type fails with
	 * ClassCastException, while a null result is returned as null.
	 */
	public static DravedorRecord NewInstance( Class<? extends DravedorRecord> obj){
		@SuppressWarnings({ "unchecked" })
		DravedorRecord record = (DravedorRecord)ReflectUtils.invokeMethod(obj, "newInstance", null, null, null);
		return record;		
	}

}
