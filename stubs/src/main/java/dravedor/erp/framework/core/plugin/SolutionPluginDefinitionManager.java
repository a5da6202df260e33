// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The plug-ins of the loaded solutions. */
public class SolutionPluginDefinitionManager {
	private final Map<String, List<SolutionPluginDefinition>> plugins = new ConcurrentHashMap<>();

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return plugins.computeIfAbsent(solutionName, name -> new CopyOnWriteArrayList<>());
	}

	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		return plugins.values().stream().flatMap(List::stream).filter(plugin -> plugin.getName().equals(pluginName)).findFirst()
				.orElse(null);
	}

	public boolean solutionPluginExists(String pluginName) {
		return getSolutionPlugin(pluginName) != null;
	}

	public void removeSolutionPlugins(String solutionName) {
		plugins.remove(solutionName);
	}
}
