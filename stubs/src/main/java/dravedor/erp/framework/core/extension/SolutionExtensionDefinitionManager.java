// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The extensions of the loaded solutions. */
public class SolutionExtensionDefinitionManager {
	private final Map<String, SolutionExtensionDefinition> extensions = new ConcurrentHashMap<>();

	public boolean solutionExtensionExists(String solutionName) {
		return extensions.containsKey(solutionName);
	}

	public void putSolutionExtension(SolutionExtensionDefinition extension) {
		extensions.put(extension.getSolutionName(), extension);
	}

	public void removeSolutionExtension(String solutionName) {
		extensions.remove(solutionName);
	}
}
