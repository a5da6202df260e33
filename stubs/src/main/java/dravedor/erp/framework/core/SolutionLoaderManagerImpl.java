// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOTManager;

/**
 * Loads a solution: its file from the SolutionLocator, resolved by the SolutionResolver; its entities into the
 * GOTManager, its jars into a class loader of the app layer, its definition into the SolutionDefinitionManager.
 */
public class SolutionLoaderManagerImpl implements SolutionLoaderManager {

	/** Every solution in the solutions folder. */
	@Override
	public void loadSolutions() {
		File[] files = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot().listFiles();
		for (File file : files == null ? new File[0] : files) {
			SolutionResolver resolver = ObjectContainer.getInstance(SolutionResolver.class);
			if (resolver.isSolutionFile(file) || resolver.isSolutionDir(file))
				loadSolution(file.isFile() ? file.getName().replaceAll("\\.[^.]*$", "") : file.getName());
		}
	}

	@Override
	public void loadSolution(String solutionName) {
		File solutionFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName);
		if (solutionFile == null)
			throw new ERPException(String.format("方案【%s】不存在", solutionName));
		SolutionDefinition solution;
		try {
			solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案【%s】错误", solutionName), e);
		}
		ObjectContainer.getInstance(GOTManager.class).addEntities(solution.getEntityDocuments());
		URL[] jars = solution.getJarFiles().stream().map(jar -> {
			try {
				return jar.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new ERPException(e);
			}
		}).toArray(URL[]::new);
		LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
		layerClassLoader.putAppClassLoader(solutionName, new LayerAppClassLoader(jars, layerClassLoader.getParent()));
		((SolutionDefinitionManagerImpl) ObjectContainer.getInstance(SolutionDefinitionManager.class)).putSolution(solutionName, solution);
	}

	@Override
	public void unloadSolution(String solutionName) {
		SolutionDefinition solution = ((SolutionDefinitionManagerImpl) ObjectContainer.getInstance(SolutionDefinitionManager.class))
				.removeSolution(solutionName);
		if (solution == null)
			throw new ERPException(String.format("方案【%s】未加载", solutionName));
		ObjectContainer.getInstance(GOTManager.class).removeEntities(solution.getEntityDocuments());
		LayerAppClassLoader appClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app")
				.removeAppClassLoader(solutionName);
		try {
			if (appClassLoader != null)
				appClassLoader.close();
		} catch (IOException e) {
			throw new ERPException(e);
		}
	}
}
