/*
 * Resolves a solution name to its package file: the registry's local package path if that exists
 * as a regular file, otherwise the inherited lookup in debug mode, otherwise null.
 */
package dravedor.os.core.impl;

import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;

import java.io.File;

/**
 * 应用包定位器
 */
public class ApplicationLocatorImpl extends SolutionLocatorImpl {

    @Override
    public File getSolutionFile(String solutionName) {
        // 本地安装包路径
        // 默认在应用注册文件所在目录下，以应用ID命名，后缀名.gpk
        File applicationPackagePath = ObjectContainer.getInstance(ApplicationRegistry.class)
                .getLocalAppPackagePath(solutionName);
        // A directory at that path does not count as a package.
        if (applicationPackagePath.exists() && applicationPackagePath.isFile()) {
            return applicationPackagePath;
        } else if (FrameworkEnvironment.isDebug()) { // 调试模式下回退到默认的solution定位
            return super.getSolutionFile(solutionName);
        }
        return null;
    }
}
