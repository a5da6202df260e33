// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;

/**
 * Loads a solution: its file from the SolutionLocator, resolved by the SolutionResolver, with its plug-ins and its
 * extension; their entities (plug-in increments combined) into the GOTManager, the solution's jars into a class loader of
 * the app layer and the extension's of the ext layer, the definitions into their managers; then SolutionLoadedEvent
 * (SolutionUnLoadedEvent after unloading).
 */
public class SolutionLoaderManagerImpl implements SolutionLoaderManager {
	private final Map<String, Map<EntityType, Map<String, String>>> loadedDocuments = new ConcurrentHashMap<>();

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
		try {
			SolutionDefinition solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
			Map<EntityType, Map<String, String>> documents = new EnumMap<>(EntityType.class);
			EntityType.stream().forEach(entityType -> documents.put(entityType, new HashMap<>(solution.getEntityDocumentMap(entityType))));
			List<SolutionPluginDefinition> plugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
			for (File pluginFile : ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(solutionName)) {
				SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(pluginFile);
				EntityType.stream().forEach(entityType -> {
					documents.get(entityType).putAll(plugin.getEntityDocumentMap(entityType));
					solution.mergeSolutionPluginIncrement(documents.get(entityType), plugin);
				});
				plugins.add(plugin);
			}
			putClassLoader("app", solutionName, solution.getJarFiles());
			File extensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solutionName);
			if (extensionFile.isFile()) {
				SolutionExtensionDefinition extension = ObjectContainer.getInstance(SolutionExtensionResolver.class)
						.resolveSolutionExtension(extensionFile);
				EntityType.stream().forEach(entityType -> documents.get(entityType).putAll(extension.getEntityDocumentMap(entityType)));
				putClassLoader("ext", solutionName, extension.getJarFiles());
				ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).putSolutionExtension(extension);
			}
			ObjectContainer.getInstance(GOTManager.class).addEntities(documents);
			loadedDocuments.put(solutionName, documents);
			((SolutionDefinitionManagerImpl) ObjectContainer.getInstance(SolutionDefinitionManager.class)).putSolution(solutionName, solution);
			ApplicationEventHelper.publishEvent(new SolutionLoadedEvent(solutionName, pluginNames(solutionName)));
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案【%s】错误", solutionName), e);
		}
	}

	/** A class loader of the layer over the jars, under the solution's name. */
	private void putClassLoader(String layerName, String solutionName, List<File> jarFiles) throws MalformedURLException {
		URL[] jars = new URL[jarFiles.size()];
		for (int i = 0; i < jars.length; i++)
			jars[i] = jarFiles.get(i).toURI().toURL();
		LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName);
		LayerAppClassLoader parent = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
		layerClassLoader.putAppClassLoader(solutionName, new LayerAppClassLoader(layerName, solutionName, jars, "ext".equals(layerName) ? parent : layerClassLoader.getParent()));
	}

	@Override
	public void unloadSolution(String solutionName) {
		if (((SolutionDefinitionManagerImpl) ObjectContainer.getInstance(SolutionDefinitionManager.class)).removeSolution(solutionName) == null)
			throw new ERPException(String.format("方案【%s】未加载", solutionName));
		ObjectContainer.getInstance(GOTManager.class).removeEntities(loadedDocuments.remove(solutionName));
		List<String> pluginNames = pluginNames(solutionName);
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).removeSolutionPlugins(solutionName);
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
		for (String layerName : new String[] { "ext", "app" }) {
			LayerAppClassLoader appClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName)
					.removeAppClassLoader(solutionName);
			try {
				if (appClassLoader != null)
					appClassLoader.close();
			} catch (IOException e) {
				throw new ERPException(e);
			}
		}
		ApplicationEventHelper.publishEvent(new SolutionUnLoadedEvent(solutionName, pluginNames));
	}

	private static List<String> pluginNames(String solutionName) {
		return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
				.map(SolutionPluginDefinition::getName).collect(Collectors.toList());
	}
}
