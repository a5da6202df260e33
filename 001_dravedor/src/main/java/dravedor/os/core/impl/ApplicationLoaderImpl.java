/*
 * Decides which solution packages to load and loads each one after checking its registry entry.
 * loadSolutions takes every registered application from the ApplicationRegistry and keeps those
 * enabled with a valid license. In debug mode it also adds unregistered packages found under the
 * solutions root. It then calls loadSolution for each name, which repeats the registry checks
 * before handing off to the inherited loader. Outside debug mode a failing package is logged and
 * skipped; in debug mode the first failure aborts the run.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ApplicationLoaderImpl extends SolutionLoaderManagerImpl {
    private static Logger log = Logger.getLogger(ApplicationLoaderImpl.class);

    public void loadSolutions() {
        // Keyed by application id; Collectors.toMap throws IllegalStateException if the registry
        // returns two applications with the same id.
        Map<String, Application> applications = ObjectContainer.getInstance(ApplicationRegistry.class)
                .loadApplications().stream()
                .collect(Collectors.toMap(application -> application.getId(), application -> application));

        // 仅加载已启用、且版权有效的应用
        List<String> loadSolutions = applications.values().stream()
                .filter(application -> application.getStatus() == Application.State.Enable)
                .filter(application -> application.isValidLicense())
                .map(application -> application.getId())
                .collect(Collectors.toList());

        // 调试模式下，将额外加载solutions目录下未注册的应用包
        if (FrameworkEnvironment.isDebug()) {
            // 模拟未注册的应用
            File solutionsRootDir
                    = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
            // listFiles returns null when the root is not a readable directory, which is why the
            // result is checked before use.
            File[] solutionFiles = solutionsRootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
                    if (file.isFile()) {
                        return solutionResolver.isSolutionFile(file);
                    } else if (file.isDirectory()) {
                        return solutionResolver.isSolutionDir(file);
                    }
                    return false;
                }
            });
            if (solutionFiles != null) {
                // A directory is dropped when a sibling file has the same base name, ignoring
                // case, so a package present both as directory crm and as file crm.<ext> yields
                // only one name. Names already in the registry map are then excluded, so a
                // registered but disabled application never comes in through this debug path.
                Arrays.stream(solutionFiles)
                        .filter(solutionFile -> {
                            if (solutionFile.isFile()) {
                                return true;
                            }
                            for (File file : solutionFiles) {
                                if (solutionFile == file) {
                                    continue;
                                }
                                if (file.isFile() && FilenameUtils.getBaseName(file.getName()).equalsIgnoreCase(solutionFile.getName())) {
                                    return false;
                                }
                            }
                            return true;
                        })
                        .map(solutionFile -> {
                            // Files contribute their name without extension; directories
                            // contribute their full name.
                            if (solutionFile.isFile()) {
                                return FilenameUtils.getBaseName(solutionFile.getName());
                            }
                            return solutionFile.getName();
                        })
                        .filter(solutionName -> !applications.containsKey(solutionName))
                        .forEach(solutionName -> loadSolutions.add(solutionName));
            }
        }

        // Registered names come first, followed by any debug extras, in directory listing order.
        for (String solutionName : loadSolutions) {
            try {
                // 加载应用
                loadSolution(solutionName);
            } catch (Throwable e) {
                // Throwable is caught so that, outside debug mode, even an Error from one package
                // does not stop the others.
                if (FrameworkEnvironment.isDebug()) {
                    throw new ERPException(String.format("加载【%s】应用错误", solutionName), e);
                }
                log.warn(String.format("加载【%s】应用错误", solutionName), e);
            }
        }
    }

    @Override
    public void loadSolution(String solutionName) {
        Application application = null;
        // In debug mode a missing or unreadable registry entry is tolerated and application stays
        // null, so the package loads without status or license checks; outside debug mode both
        // cases throw.
        try {
            application = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(solutionName);
        } catch (Exception e) {
            if (!FrameworkEnvironment.isDebug()) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("读取应用注册信息错误：%s", solutionName), e);
            }
        }
        if (!FrameworkEnvironment.isDebug() && application == null) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("应用【%s】注册信息未找到，无法执行加载", solutionName));
        }
        // A null application reaches this point only in debug mode.
        if (application != null) {
            if (application.getStatus() == Application.State.Disable) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("应用【%s】已停用，不允许进行加载", solutionName));
            }
            if (!application.isValidLicense()) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("应用【%s】授权无效或已过期，不允许进行加载", solutionName));
            }
        }

        // 执行程序包加载
        super.loadSolution(solutionName);
    }
}
