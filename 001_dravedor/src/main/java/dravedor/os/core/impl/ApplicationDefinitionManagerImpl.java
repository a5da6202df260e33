/*
 * Widens the solution check so that solutions count as present when the superclass finds any, or
 * otherwise when the ApplicationRegistry has at least one local application.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;

import java.util.List;

/**
 * 应用定义注册表实现
 */
public class ApplicationDefinitionManagerImpl extends SolutionDefinitionManagerImpl {


	/**
	 * 是否存在方案：存在方案或本地应用时为true
	 * @return true 存在方案
	 */
	@Override
	public boolean haveSolutions() {
		
		if (super.haveSolutions()){
			return true;
		}

		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		List<Application> localApplications = registryManager.loadApplication(Application.Type.Local);
		return localApplications.size()>0;
	}
}
