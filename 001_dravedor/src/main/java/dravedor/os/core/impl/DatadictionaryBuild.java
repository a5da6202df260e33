/*
 * Builds an in-memory data dictionary of enum, data type and table entity documents. It first
 * gathers the documents of each layer in sys, obj, iny, ent order. If an application file was set,
 * it then resolves that solution, applies each plugin in the order added, applies an optional
 * extension, and adds the resulting solution documents after the layer documents. Within each
 * stage, documents are kept in maps keyed by entity name, so a later source replaces an earlier
 * document with the same name. Resolvers and the layer manager are fetched from ObjectContainer at
 * each use.
 */
package dravedor.os.core.impl;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Document;

class DatadictionaryBuild
{
	/**
	 * Optional. When it is null, build returns only the layer documents and ignores any plugins or
	 * extension.
	 */
	private File applicationFile;
	/**
	 * Applied in the order added, and each plugin overrides earlier plugins for the same entity
	 * name.
	 */
	private List<File> pluginFiles = new ArrayList<>();
	/**
	 * Optional. If it is set but the file does not exist, it is skipped without error, unlike a
	 * missing application file, which throws.
	 */
	private File extensionFile;

	private DatadictionaryBuild()
	{

	}

	public static DatadictionaryBuild create()
	{
		return new DatadictionaryBuild();
	}

	/**
	 * Setters reject null at once and return this for chaining. Calling a setter again replaces
	 * the earlier file, while addPluginFile appends.
	 */
	public DatadictionaryBuild setApplicationFile(File applicationFile)
	{
		Objects.requireNonNull(applicationFile, "应用文件不允许为空");
		this.applicationFile = applicationFile;
		return this;
	}

	public DatadictionaryBuild addPluginFile(File pluginFile)
	{
		Objects.requireNonNull(pluginFile, "插件文件为空");
		this.pluginFiles.add(pluginFile);
		return this;
	}

	public DatadictionaryBuild setExtensionFile(File extensionFile)
	{
		Objects.requireNonNull(extensionFile, "扩展文件不允许为空");
		this.extensionFile = extensionFile;
		return this;
	}

	public Datadictionary build()
	{
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		Arrays.stream(new EntityType[]{EntityType.Enum, EntityType.DataType, EntityType.Table}).forEach(entityType -> {

			// Later layers override earlier ones for the same entity name
			Map<String, String> documentMap = new HashMap<>();
			// Each layer's map is added in turn, so an entity defined in both sys and ent keeps
			// the ent document.
			Arrays.stream(new String[]{"sys", "obj", "iny", "ent"}).forEach(layerName -> {
				LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
				documentMap.putAll(layerDefination.getEntityDocumentMap(entityType));
			});

			// Only the map values are passed on; the entity names serve only to remove duplicates.
			String[] documents = documentMap.values().toArray(new String[documentMap.size()]);
			if (entityType == EntityType.Enum) {
				datadictionary.addEnumDocuments(documents);
			}
			else if (entityType == EntityType.DataType) {
				datadictionary.addDataTypeDocuments(documents);
			}
			else if (entityType == EntityType.Table) {
				datadictionary.addTableDocuments(documents);
			}
		});
		if (applicationFile == null) {
			return datadictionary;
		}
		if (!applicationFile.exists()) {
			throw new IllegalArgumentException(String.format("应用文件不存在：%s", applicationFile.getAbsolutePath()));
		}

		Map<EntityType, Map<String, String>> solutionDocuments = new HashMap<>();
		SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
		// The application may be an unpacked solution directory or a package file. Anything else
		// is rejected before resolution is attempted.
		if (!solutionResolver.isSolutionDir(applicationFile) && !solutionResolver.isSolutionFile(applicationFile)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用文件无效：%s", applicationFile.getName()));
		}
		SolutionDefinition solution;
		try {
			solution = solutionResolver.resolveSolution(applicationFile);
		}
		catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用文件错误：%s", applicationFile.getName()), e);
		}
		// The documents are copied into new HashMaps, so the putAll and put calls below write into
		// maps owned by this build.
		Arrays.stream(new EntityType[]{EntityType.Enum, EntityType.DataType, EntityType.Table}).forEach(entityType -> {
			Map<String, String> documentMap = new HashMap<>();
			documentMap.putAll(solution.getEntityDocumentMap(entityType));
			solutionDocuments.put(entityType, documentMap);
		});

		this.pluginFiles.forEach(pluginFile -> {
			SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
			if (!solutionPluginResolver.isSolutionPluginDir(pluginFile) && !solutionPluginResolver.isSolutionPluginFile(pluginFile)) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用插件文件无效：%s", pluginFile.getName()));
			}
			SolutionPluginDefinition solutionPlugin;
			try {
				solutionPlugin = solutionPluginResolver.resolveSolutionPlugin(pluginFile);
			}
			catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用插件错误：%s", pluginFile.getName()), e);
			}
			// A plugin must name the same solution as the application; a mismatch aborts the whole
			// build.
			if (!solutionPlugin.getSolutionName().equals(solution.getSolutionName())) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用插件与应用不匹配：%s", solutionPlugin.getName()));
			}
			Arrays.stream(new EntityType[]{EntityType.Enum, EntityType.DataType, EntityType.Table}).forEach(entityType -> {
				Map<String, String> pluginDocuments = solutionPlugin.getEntityDocumentMap(entityType);
				// Whole plugin documents are put first. This lets an entry in the plugin's
				// solution-entity map combine into a document the same plugin has just added.
				solutionDocuments.get(entityType).putAll(pluginDocuments);

				// Merge the plugin's changes into existing solution entities
				Map<String, String> solutionEntityDocuments = solutionPlugin.getSolutionEntityDocuments(entityType);
				solutionEntityDocuments.entrySet().forEach(entry -> {
					// Changes to an entity that is absent from the solution and from earlier
					// plugins are dropped without error. Otherwise the stored XML is parsed,
					// combined in place with the plugin's element, and written back as a string.
					if (!solutionDocuments.get(entityType).containsKey(entry.getKey())) {
						return;
					}
					Document solutionDocument = FileUtils.parseStringToDocument(solutionDocuments.get(entityType).get(entry.getKey()));
					ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(solutionDocument.getRootElement(), FileUtils.parseStringToDocument(entry.getValue()).getRootElement());
					solutionDocuments.get(entityType).put(entry.getKey(), solutionDocument.asXML());
				});
			});
		});

		if (extensionFile != null && extensionFile.exists()) {
			SolutionExtensionResolver extensionResolver = ObjectContainer.getInstance(SolutionExtensionResolver.class);
			if (!extensionResolver.isExtensionDir(extensionFile) && !extensionResolver.isExtensionFile(extensionFile)) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用扩展文件无效：%s", extensionFile.getName()));
			}
			SolutionExtensionDefinition solutionExtension;
			try {
				solutionExtension = extensionResolver.resolveSolutionExtension(extensionFile);
			}
			catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用扩展文件错误：%s", extensionFile.getName()), e);
			}
			if (!solution.getSolutionName().equals(solutionExtension.getSolutionName())) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用扩展与应用不匹配：%s", solutionExtension.getSolutionName()));
			}
			Arrays.stream(new EntityType[]{EntityType.Enum, EntityType.DataType, EntityType.Table}).forEach(entityType -> {
				Map<String, String> extensionDocuments = solutionExtension.getEntityDocumentMap(entityType);
				// Extension documents replace whole solution or plugin documents with the same
				// name, with no combining.
				solutionDocuments.get(entityType).putAll(extensionDocuments);
			});
		}

		// solutionDocuments is a HashMap, so the three entity types may be added here in any
		// order, unlike the fixed Enum, DataType, Table order used for the layers.
		solutionDocuments.entrySet().forEach(entry -> {
			String[] documents = entry.getValue().values().toArray(new String[entry.getValue().size()]);
			if (entry.getKey() == EntityType.Enum) {
				datadictionary.addEnumDocuments(documents);
			}
			else if (entry.getKey() == EntityType.DataType) {
				datadictionary.addDataTypeDocuments(documents);
			}
			else if (entry.getKey() == EntityType.Table) {
				datadictionary.addTableDocuments(documents);
			}
		});

		return datadictionary;
	}
}
