// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dravedor.erp.gotmodel.core.EntityType;

/** A resolved extension: its solution, its entity documents by type and id, its jars. */
public class SolutionExtensionDefinition {
	private final String solutionName;
	private final Map<EntityType, Map<String, String>> entityDocuments;
	private final List<File> jarFiles = new ArrayList<>();

	SolutionExtensionDefinition(String solutionName, Map<EntityType, Map<String, String>> entityDocuments) {
		this.solutionName = solutionName;
		this.entityDocuments = entityDocuments;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return entityDocuments.get(entityType);
	}

	public Map<EntityType, Map<String, String>> getEntityDocuments() {
		return entityDocuments;
	}

	public List<File> getJarFiles() {
		return jarFiles;
	}
}
