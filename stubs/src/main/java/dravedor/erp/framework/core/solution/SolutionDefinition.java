// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

/** A resolved solution: its name, its entity documents by type and id, its jars. */
public class SolutionDefinition {
	private final String solutionName;
	private final Map<EntityType, Map<String, String>> entityDocuments;
	private final List<File> jarFiles;

	public SolutionDefinition(String solutionName, Map<EntityType, Map<String, String>> entityDocuments, List<File> jarFiles) {
		this.solutionName = solutionName;
		this.entityDocuments = entityDocuments;
		this.jarFiles = jarFiles;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return entityDocuments.getOrDefault(entityType, Collections.emptyMap());
	}

	public Map<EntityType, Map<String, String>> getEntityDocuments() {
		return entityDocuments;
	}

	public List<File> getJarFiles() {
		return jarFiles;
	}

	/** Combines the plug-in's changes to solution entities into the documents that hold them. */
	public void mergeSolutionPluginIncrement(Map<String, String> documentMap, SolutionPluginDefinition solutionPlugin) {
		EntityType.stream().forEach(entityType -> solutionPlugin.getSolutionEntityDocuments(entityType).forEach((id, increment) -> {
			if (documentMap.containsKey(id)) {
				org.dom4j.Document document = FileUtils.parseStringToDocument(documentMap.get(id));
				ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(document.getRootElement(),
						FileUtils.parseStringToDocument(increment).getRootElement());
				documentMap.put(id, document.asXML());
			}
		}));
	}
}
