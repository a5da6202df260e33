/*
 * Contract for applying a business model file with upgrade, rollback and extra module files, and
 * for checking and syncing the database schema.
 */
package com.calvito.core;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface BusinessModelManager {

	void updateModel(File businessModel, Collection<File> upgradePluginList, Collection<File> rollbackPluginList,
			Collection<File> extraModules);

	/**
	 * 检查业务模型的数据定义版本差异和结构差异，如有差异返回差异信息列表
	 * @return key为差异描述信息，value为差异相关详细数据信息
	 */
	Map<String, List<String>> checkDatabaseSchema();

	void syncDatabaseSchema();

}
