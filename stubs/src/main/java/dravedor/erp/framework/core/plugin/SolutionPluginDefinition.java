// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.plugin;

import java.util.Map;
import java.util.stream.Collectors;

import dravedor.erp.gotmodel.core.EntityType;

/** A resolved plug-in: entities with its solution's ids are increments to them, the others its own. */
public class SolutionPluginDefinition {
	private final String name;
	private final String solutionName;
	private final Map<EntityType, Map<String, String>> entityDocuments;

	SolutionPluginDefinition(String name, String solutionName, Map<EntityType, Map<String, String>> entityDocuments) {
		this.name = name;
		this.solutionName = solutionName;
		this.entityDocuments = entityDocuments;
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}

	private Map<String, String> documents(EntityType entityType, boolean ofSolution) {
		return entityDocuments.get(entityType).entrySet().stream()
				.filter(entry -> entry.getKey().startsWith(solutionName + ".") == ofSolution)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return documents(entityType, false);
	}

	public Map<String, String> getSolutionEntityDocuments(EntityType entityType) {
		return documents(entityType, true);
	}
}
