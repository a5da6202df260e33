/*
 * Upgrades the layered domain model and the databases behind it, and checks or repairs database
 * structure against the installed model. updateModel validates the supplied layer file or layer
 * archive and resolves it, with the current layers where needed, into target layer definitions. It
 * then checks every cross-entity reference in the merged target model and unloads the solutions
 * the manager lists. Next it validates data compatibility and alters each data area's schema from
 * the old model to the new one, and finally writes the layer files into the layer repository.
 * checkDatabaseSchema and syncDatabaseSchema build a data dictionary from the installed layers
 * plus every registered application, then report or synchronise the tables whose structure
 * differs; collaborators come from ObjectContainer on each call and the only field is the logger.
 */
package dravedor.os.core.impl;

import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import com.calvito.core.BusinessModelManager;
import com.calvito.util.GOTXmlHelper;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.LayerRespository;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.os.exception.ApplicationGOTRefException;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 数字化底座管理接口实现类，该类负责数字化底座的升级、校验、补齐场景的业务处理
 */
public class BusinessModelManagerImpl implements BusinessModelManager
{

	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(BusinessModelManagerImpl.class);

	/**
	 * 创建不解析外部实体的 SAXReader
	 */
	private static SAXReader createSAXReader(boolean validating)
	{
		// Every XML parse in this class goes through this factory; the callers here all pass
		// false, so no DTD validation is requested.
		SAXReader reader = new SAXReader(validating);
		try
		{
			// These three features turn off external general entities, external parameter entities
			// and loading of an external DTD. If the parser rejects any of them, the SAXException
			// is turned into an ERPException, so no reader is returned without these settings.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			throw new ERPException("XML解析器初始化错误", e);
		}
		// Any external entity that still gets resolved is answered with an empty input source, so
		// nothing outside the parsed stream is read.
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return reader;
	}
	
	/**
	 * 更新数字化底座资源
	 * 
	 * @param layerFile
	 *            数字化底座文件（obj层 .lyr 文件或层压缩包）
	 * @param solutionFiles
	 *            ALM应用安装包文件 .gpk
	 * @param solutionPluginFiles
	 *            ALM应用插件文件
	 * @param solutionExtensionFiles
	 *            ALM应用扩展文件
	 */
	@Override
	public void updateModel(File layerFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles)
	{
		//数字化底座文件验证
		validateBusinessFile(layerFile);
		//创建临时文件夹
		File tempDir = FileUtils.mkTempDir();
		// The whole upgrade runs inside this try so the temporary directory is removed in the
		// finally block whether resolving, validation, unloading or the database merge succeeds or
		// throws.
		try
		{
			// 目标数字化底座层对象
			List<LayerDefination> targetLayers = new ArrayList<>();
			try
			{
				//if layerfile
				if(layerFile.getName().endsWith(".lyr")) {
					
					// A single .lyr may only be the obj layer, as checked by validateBusinessFile,
					// so the resolver would otherwise see just one layer. The current sys, iny and
					// ent layer files are copied beside it to give a complete set of four.
					FileUtils.copyFileToDirectory(layerFile, tempDir);
					
					//add sys.lyr
					File sysLayer = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(),"layer_sys.lyr");
					// These files come from the layers root of the running environment, so in the
					// single-file case only obj changes and the other three stay as installed.
					FileUtils.copyFileToDirectory(sysLayer, tempDir);
					//add iny.lyr
					File inyLayer = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(),"layer_iny.lyr");
					FileUtils.copyFileToDirectory(inyLayer, tempDir);
					//add ent.lyr
					File entLayer = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(),"layer_ent.lyr");
					FileUtils.copyFileToDirectory(entLayer, tempDir);
					
				}else{
					// Any other file is treated as a zip of .lyr entries that validateBusinessFile
					// has already checked, and it is unpacked as is.
					ZipUtils.unZipFiles(layerFile, tempDir);
				}
				//将压缩的目标数字化底座文件还原成数字化底座
				targetLayers = ObjectContainer.getInstance(LayerResolver.class).resolveLayers(tempDir.getAbsolutePath());
				
			}
			catch (IOException e)
			{
				throw new ERPException(ERPExceptionType.ERROR, String.format("目标底座解析错误：%s", layerFile.getName()), e);
			}
			//目标底座兼容性校验
			validateGOTCompatibility(targetLayers);
			
			// 卸载已经运行的完成的业务应用
			ObjectContainer
					.getInstance(SolutionDefinitionManager.class)
					.getSolutions()
					.stream()
					.map(item -> { return item.getSolutionName(); })
					.collect(Collectors.toList())
					.stream()
					.forEach(item -> {
						// Solution names are first collected into a list and only then unloaded,
						// so the loop walks a snapshot rather than the collection the unloads may
						// change. A failure on one solution is logged as a warning and the next is
						// still tried.
						try {
							ObjectContainer.getInstance(SolutionLoaderManager.class).unloadSolution(item);
						} catch (Throwable ex) {
							log.warn(String.format("卸载应用错误：%s", item), ex);
						}								
					});
			
			//目标底座内置数据字典生成并运行底座数据库结构自动补全
			mergeDBSchema(targetLayers);
		}
		finally
		{
			
			// Failure to delete the temporary directory is ignored. updateFileResources runs only
			// after this block, so the layer repository is written only when validation, unloading
			// and the database merge have all returned without an exception.
			if (tempDir != null && tempDir.exists())
			{
				try
				{
					FileUtils.deleteDirectory(tempDir);
				}
				catch (IOException e)
				{
				}
			}
		}	
		
		//将业务底座层文件（lyr）更新到仓库中
		updateFileResources(layerFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);
		
		log.info("数字化底座更新完成");
	}

	/**
	 * 验证业务底座文件：1)不是文件或者不可读 2) obj层无效 3)文件内的内容非有效层
	 * 
	 * @param layerFile
	 *            业务底座文件
	 */
	private void validateBusinessFile(File layerFile)
	{
		// A null, missing or non-regular file (for example a directory) falls through to the final
		// else and is rejected.
		if (layerFile != null && layerFile.exists() && layerFile.isFile())
		{
			//验证文件是否是lyr文件
			if(layerFile.getName().endsWith(".lyr")) {
				// For a single .lyr the base name must be exactly layer_obj. For example
				// layer_obj.lyr passes and layer_sys.lyr is rejected.
				String layerName = FilenameUtils.getBaseName(layerFile.getName());
				if(!"layer_obj".equals(layerName)) {
					throw new ERPException("无效的层文件，单文件仅支持obj层");
				}
			}else{
				// Archives are unpacked into their own temporary directory, which the finally
				// block below deletes whether the checks pass or throw.
				File tempDir =  FileUtils.mkTempDir();
				try
				{
					ZipUtils.unZipFiles(layerFile, tempDir);
					// Only .lyr files at the top level of the archive are listed; anything in
					// subfolders is not checked here.
					Collection<File> entryFiles = FileUtils.listFiles(tempDir, new String[] { "lyr" }, false);
					if (entryFiles.size() == 0)
					{
						throw new ERPException(ERPExceptionType.ERROR, "无效的业务底座文件，文件内容为空");
					}
					else
					{
						// 验证文件内容
						StringBuilder errorMessage = new StringBuilder();
						entryFiles.stream().forEach(entryFile -> {
							String fileName = entryFile.getName();
							// The name is lower-cased before matching, so Layer_OBJ.lyr passes
							// while layer_objx.lyr (four characters) or notes.lyr add an error.
							// Checking continues with the next entry instead of stopping.
							if (!fileName.toLowerCase().matches("^layer_[a-zA-Z0-9]{3}\\.lyr$"))
							{
								errorMessage.append(String.format("内容条目【%s】不是一个有效的二进制层", fileName)).append(System.lineSeparator());
							}
							else
							{
								// Each layer file is itself a zip; try-with-resources closes it
								// even when reading Layer.xml fails.
								try (ZipFile zipFile = new ZipFile(entryFile))
								{
									// 获取当前层名称
									String layerName = null;
									// The layer name is read from a root-level Layer.xml when
									// present. Otherwise the layer is unpacked and Layer.xml is
									// read from a .got archive inside its model folder.
									ZipEntry layerZipEntry = zipFile.getEntry("Layer.xml");
									if (layerZipEntry == null)
									{
										File innerTempDir =  FileUtils.mkTempDir();
										try
										{
											//解压当前层中的模型文件
											ZipUtils.unZipFiles(entryFile, innerTempDir);
											// Only .got files directly inside the model folder
											// count; none found raises an IOException that the
											// catch below records as an error for this entry.
											Collection<File> innerEntryFiles = FileUtils.listFiles(new File(innerTempDir, "model"), new String[] { "got" }, false);
											if (innerEntryFiles.isEmpty())
											{
												throw new IOException(String.format("内容条目【%s】缺少模型文件", fileName));
											}
											// When several .got files exist, only the first one
											// listed is opened.
											try (ZipFile gotZipFile = new ZipFile(innerEntryFiles.toArray(new File[1])[0]))
											{
												layerZipEntry = gotZipFile.getEntry("Layer.xml");
												Document document = createSAXReader(false).read(gotZipFile.getInputStream(layerZipEntry));
												layerName = document.getRootElement().elementText("name");
											}
										}
										finally
										{
											
											if (innerTempDir != null && innerTempDir.exists())
											{
												try
												{
													FileUtils.deleteDirectory(innerTempDir);
												}
												catch (IOException e)
												{

												}
											}		
										}
									}
									else
									{
										Document document = createSAXReader(false).read(zipFile.getInputStream(layerZipEntry));
										layerName = document.getRootElement().elementText("name");
									}

									// Only the four layer names sys, obj, iny and ent are
									// accepted; any other name, or a missing name element, is
									// reported.
									if (!"sys".equals(layerName) && !"obj".equals(layerName) && !"iny".equals(layerName) && !"ent".equals(layerName))
									{
										errorMessage.append(String.format("内容条目【%s】不是有效的业务对象层", fileName)).append(System.lineSeparator());
									}
									else
									{
										try {
											//检查层是否真实存在此底座之中
											LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
											if(layer == null) {
												errorMessage.append(String.format("当前运行环境不存在【%s】层", layerName)).append(System.lineSeparator());
											}
										}catch(ERPException ex)
										{
											//当前层不存在本底座之中
											errorMessage.append(String.format("当前运行环境不存在【%s】层", layerName)).append(System.lineSeparator());
										}
									}
								}
								catch (IOException | DocumentException ex)
								{
									// Unreadable zips or malformed Layer.xml are logged and also
									// added to the message, so one bad entry does not hide errors
									// in the others.
									log.warn(String.format("解析业务底座内容条目【%s】错误", entryFile.getName()), ex);
									errorMessage.append(String.format("解析业务底座内容条目【%s】错误", entryFile.getName())).append(System.lineSeparator());
								}
							}
						});
						//抛出错误
						if (errorMessage.length() > 0)
						{
							// All entries are checked first and every problem found is thrown
							// together in one ERPException, one line per problem.
							throw new ERPException(ERPExceptionType.ERROR, "业务底座文件错误：" + errorMessage.toString().trim());
						}
					}
				}
				finally
				{
					
					// Deletion failures are swallowed so that cleanup cannot replace the
					// validation exception being thrown.
					if (tempDir != null && tempDir.exists())
					{
						try
						{
							FileUtils.deleteDirectory(tempDir);
						}
						catch (IOException e)
						{
						}
					}		
				}
			}
		}
		else
		{
			// Only the non-existing or non-file case reaches here; a readable-file check is not
			// made beyond exists and isFile.
			throw new ERPException(ERPExceptionType.ERROR, "无效的业务底座文件，文件不存在或文件无法读取");
		}
	}

	/**
	 * 校验应用安装文件：1）应用文件格式是否为gpk 2）应用是否存在于当前运行环境
	 * 
	 * @param solutionFiles
	 *            应用安装包文件
	 */
	private void validateSolutionFile(Collection<File> solutionFiles)
	{
		// A null or empty collection means nothing to check and the method returns without error.
		if(solutionFiles == null || solutionFiles.isEmpty()) {
			//忽略
		}else {
			StringBuilder errorMessage = new StringBuilder();
			solutionFiles.stream().forEach(solutionFile -> {
				String fileName = solutionFile.getName();
				// The extension test is case-insensitive, so APP.GPK is accepted.
				if(!fileName.toLowerCase().endsWith(".gpk")) {
					errorMessage.append(String.format("应用文件【%s】格式错误，仅支持【%s】文件", fileName, ".gpk")).append(System.lineSeparator());
				}else {
					// The application id is the file name minus its four-character extension, for
					// example crm.gpk gives crm.
					String applicationId = fileName.substring(0, fileName.length()-".gpk".length());
					// The id must resolve to an application already known to the registry; a null
					// result is reported.
					Application app = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(applicationId);
					if(app == null) {
						errorMessage.append(String.format("当前运行环境不存在【%s】应用", applicationId)).append(System.lineSeparator());
					}
				}
			});
			//抛出错误
			if (errorMessage.length() > 0)
			{
				// As with layer files, all problems are gathered before one ERPException is
				// thrown.
				throw new ERPException(ERPExceptionType.ERROR, "应用文件错误：" + errorMessage.toString().trim());
			}
		}
	}

	/**
	 * 提供当前完整的目标领域模型，验证目标底座模型中存在的引用错误
	 * 
	 * @param layerDefinations
	 *            模型总层定义
	 */
	private void validateGOTCompatibility(List<LayerDefination> layerDefinations)
	{
		//完整的领域模型定义
		Map<EntityType, Map<String, String>> entityDocuments = new HashMap<>();
		//反转层定义批量读取领域模型，确保低层优先
		for (int i = layerDefinations.size(); i > 0; i--)
		{
			// The list is walked from its last element to its first and later putAll calls
			// overwrite earlier ones. For an entity id present in both list[0] and list[1], the
			// document from list[0] is kept because it is written last.
			LayerDefination layerDefination = layerDefinations.get(i - 1);
			EntityType.stream().forEach(entityType -> {
				Map<String, String> _entitys = layerDefination.getEntityDocumentMap(entityType);
				if (!entityDocuments.containsKey(entityType))
				{
					entityDocuments.put(entityType, new HashMap<>());
				}
				entityDocuments.get(entityType).putAll(_entitys);
			});

		}

		//构建聚合数字化模型文档
		org.dom4j.Element layerGOT = GOTXmlHelper.obtainGOTElement();
		// The merged per-type maps are written into one dom4j tree, under the node each entity
		// type's XPath selects, so later reference lookups can use XPath against a single
		// document.
		entityDocuments.entrySet().forEach(item -> {
			org.dom4j.Element entityTypeElement = (Element) layerGOT.selectSingleNode(item.getKey().getEntityTypeXPath());
			item.getValue().entrySet().forEach(entityItem -> {
				org.dom4j.Element entity = (Element) entityTypeElement.selectSingleNode(String.format("./%s[@id='%s']", item.getKey().name(), entityItem.getKey()));
				//删除已存在的同ID节点，由当前节点替换
				if (entity != null)
				{
					// A node with the same id already under the type node is removed first, so
					// each id appears at most once in the aggregated tree.
					entityTypeElement.remove(entity);
				}
				// Each stored entity is an XML string; it is parsed and its root detached from the
				// temporary document so it can be added to the aggregated tree.
				org.dom4j.Document doc = FileUtils.parseStringToDocument(entityItem.getValue());
				//当前节点加入至聚合文档
				entityTypeElement.add(doc.getRootElement().detach());
			});
		});

		// Both error maps are synchronized because entity types and the entities within each type
		// are checked on parallel streams that put into them concurrently.
		Map<EntityType, Map<String, Map<String, String>>> solutionRefError = Collections.synchronizedMap(new HashMap<>());
		// Each entity type is processed in parallel, and inside it each entity element is
		// processed in parallel as well.
		EntityType.stream().parallel().forEach((entityType) -> {
			
			Map<String, Map<String, String> > _entityRefError = Collections.synchronizedMap(new HashMap<>());
			Element entityTypeElement = (Element) layerGOT.selectSingleNode(entityType.getEntityTypeXPath());
			// Only direct children named after the entity type are checked, for example Table
			// elements under the Table type node.
			List<Element> _entitys = entityTypeElement.elements(entityType.name());
			//并行分析此类型下的所有实体表
			_entitys.parallelStream().forEach(entityElement -> {
				//当前实体校验结果
				StringBuilder errorMessage = new StringBuilder();
				//分析所有包含引用属性的字段值
				List<Element> refPropertys = entityElement.selectNodes(".//*[@refentityid]");
				// The XPath selects every descendant of the entity carrying a refentityid
				// attribute, at any depth, so references held by inner nodes are checked too.
				for (Element curRefProperty : refPropertys)
				{
					// The element owning a reference property is taken to be its grandparent. When
					// that owner is the entity itself the message names an entity property,
					// otherwise it names the inner node by element name and name attribute.
					Element curHostElement = curRefProperty.getParent().getParent();
					String refentityid = curRefProperty.attributeValue("refentityid");
					// The id alone decides which entity type, and so which XPath, is used to find
					// the referenced entity in the aggregated tree.
					String refEntityXPath =  GOTHelper.getEntityType(refentityid).getEntityXPathById(refentityid);
					Element refEntity = (Element) layerGOT.selectSingleNode(refEntityXPath);
					// A missing target records an error and skips the name checks for this
					// property, since there is nothing to compare against.
					if (refEntity == null)
					{
						if (curHostElement == entityElement)
						{
							errorMessage.append(String.format("实体属性【%s】关联实体节点【%s】不存在", curRefProperty.elementText("Name"), refentityid)).append(System.lineSeparator());
						}
						else
						{
							errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体节点【%s】不存在", curHostElement.getName(), curHostElement.attributeValue("name"), curRefProperty.elementText("Name"), refentityid))
									.append(System.lineSeparator());
						}
						continue;
					}
					// Without refinnerid the property points at a whole entity, and its Value text
					// must equal the target's name attribute exactly.
					if (curRefProperty.attribute("refinnerid") == null)
					{
						if (!refEntity.attributeValue("name").equals(curRefProperty.elementText("Value")))
						{
							if (curHostElement == entityElement)
							{
								errorMessage.append(String.format("实体属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致", curRefProperty.elementText("Name"),
										curRefProperty.elementText("Value"), refEntity.getName(), refentityid, refEntity.attributeValue("name"))).append(System.lineSeparator());
							}
							else
							{
								errorMessage.append(
										String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致", curHostElement.getName(), curHostElement.attributeValue("name"),
												curRefProperty.elementText("Name"), curRefProperty.elementText("Value"), refEntity.getName(), refentityid, refEntity.attributeValue("name")))
										.append(System.lineSeparator());
							}
						}
					}
					else
					{
						// With refinnerid the property points at a node inside the target entity,
						// looked up by id at any depth within that entity.
						String refinnerid = curRefProperty.attributeValue("refinnerid");
						Element refInnerElement = (Element) refEntity.selectSingleNode(String.format(".//*[@id='%s']", refinnerid));
						if (refInnerElement == null)
						{
							if (curHostElement == entityElement)
							{
								errorMessage.append(String.format("实体属性【%s】关联实体内部节点【%s %s】不存在", curRefProperty.elementText("Name"), refentityid, refinnerid)).append(System.lineSeparator());
							}
							else
							{
								errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体内部节点【%s %s】不存在", curHostElement.getName(), curHostElement.attributeValue("name"),
										curRefProperty.elementText("Name"), refentityid, refinnerid)).append(System.lineSeparator());
							}
						}
						else
						{
							//判断类型节点中的名称是否与属性节点的名称相同
							if (refInnerElement.attributeValue("name").equals(curRefProperty.elementText("Value")))
							{
								//完全匹配不需要做特殊处理
							}
							else
							{
								//组合类型的值需与其数组项名称匹配
								boolean isCompositeValues = true;
								// A name mismatch is still accepted for a Component table field
								// whose Extends data type lists the Value as one of its array
								// items.
								if ("TableField".equals(refInnerElement.getName()) && "Component".equals(refInnerElement.attributeValue("type")))
								{
									//大纲类型字段与类型匹配
									String refEntityId = GOTDom4jUtils.getPropertyRefEntityId(refInnerElement, "Extends");
									// The Extends property gives the id of a data type, which is
									// looked up in the aggregated tree like any other entity.
									String entityXPath = EntityType.DataType.getEntityXPathById(refEntityId);
									Element extendsDataType =  (Element) layerGOT.selectSingleNode(entityXPath);
									// If the extended data type is not found, isCompositeValues
									// keeps its initial true, so no mismatch is reported for this
									// property.
									if (extendsDataType != null)
									{
										List<Element> refInnerTypeElements = extendsDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
										// The accepted form is inner name, dot, item name. For a
										// field named addr with array items city and zip, a Value
										// of addr.city or addr.zip passes and addr.street does
										// not.
										isCompositeValues = refInnerTypeElements.stream().anyMatch(item -> {
											String refElementTypeName = String.format("%s.%s", refInnerElement.attributeValue("name"), item.attributeValue("name"));
											if (refElementTypeName.equals(curRefProperty.elementText("Value")))
											{
												return true;
											}
											else
											{
												return false;
											}
										});
									}
								}
								else if ("DataType".equals(refInnerElement.getName()) && "Component".equals(refInnerElement.attributeValue("type")))
								{
									//内置类型的对象数组
									List<Element> refInnerTypeElements = refInnerElement.selectNodes("./DataTypeArray/DataTypeArrayItem");
									// A Component data type is matched the same way, but against
									// its own DataTypeArrayItem children instead of an extended
									// type.
									isCompositeValues = refInnerTypeElements.stream().anyMatch(item -> {
										String refElementTypeName = String.format("%s.%s", refInnerElement.attributeValue("name"), item.attributeValue("name"));
										if (refElementTypeName.equals(curRefProperty.elementText("Value")))
										{
											return true;
										}
										else
										{
											return false;
										}
									});
								}
								else
								{
									// For every other kind of inner node a name mismatch is always
									// an error.
									isCompositeValues = false;
								}
								if (!isCompositeValues)
								{
									if (curHostElement == entityElement)
									{
										errorMessage.append(String.format("实体属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
												curRefProperty.elementText("Name"), curRefProperty.elementText("Value"),
												refEntity.getName(), refentityid, refEntity.attributeValue("name"),
												refInnerElement.getName(), refinnerid, refInnerElement.attributeValue("name"))).append(System.lineSeparator());
									}
									else
									{
										errorMessage.append(String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
												curHostElement.getName(), curHostElement.attributeValue("name"),
												curRefProperty.elementText("Name"), curRefProperty.elementText("Value"),
												refEntity.getName(), refentityid, refEntity.attributeValue("name"),
												refInnerElement.getName(), refinnerid, refInnerElement.attributeValue("name"))).append(System.lineSeparator());
									}

								}
							}

						}

					}
				}
				// An entity with at least one problem is recorded under its id, with all its
				// messages and the layers that created and last modified it.
				if (errorMessage.length() > 0)
				{
					Map<String, String> _errorMap = new HashMap<>();
					_errorMap.put("message", errorMessage.toString());
					_errorMap.put("createdLayer", GOTDom4jUtils.getCreatedLayer(entityElement));
					_errorMap.put("modifiedLayer", GOTDom4jUtils.getModifiedLayer(entityElement));
					_entityRefError.put(entityElement.attributeValue("id"), _errorMap);
				}
			});
			// Types with no failing entity are left out, so an empty outer map means the whole
			// model passed.
			if (!_entityRefError.isEmpty())
			{
				solutionRefError.put(entityType, _entityRefError);
			}
		});
		if (!solutionRefError.isEmpty())
		{
			// The exception carries the whole type to entity id to details map rather than a
			// flattened message.
			throw new ApplicationGOTRefException(solutionRefError);
		}
	}

	/**
	 * 合并数字化底座数据库结构
	 * 
	 * @param layerDefinations
	 *            目标层定义
	 */
	private void mergeDBSchema(List<LayerDefination> layerDefinations)
	{
		//目标数字化底座数据字典
		MemoryDatadictionary targetDatadictionary = new MemoryDatadictionary();
		{
			// The target dictionary is built from the resolved upgrade layers, adding the Enum,
			// DataType and Table documents from the aggregated model one at a time.
			Map<EntityType, Map<String, String>> targetEntityDocuments = aggregationGOTModel(layerDefinations);
			targetEntityDocuments.get(EntityType.Enum).values().forEach(item -> {
				targetDatadictionary.addEnumDocuments(item);
			});
			targetEntityDocuments.get(EntityType.DataType).values().forEach(item -> {
				targetDatadictionary.addDataTypeDocuments(item);
			});
			targetEntityDocuments.get(EntityType.Table).values().forEach(item -> {
				targetDatadictionary.addTableDocuments(item);
			});
		}
		
		//旧的领域模型定义
		MemoryDatadictionary sourceDatadictionary = new MemoryDatadictionary();
		{
			// The source dictionary describes the currently installed layers. The order of this
			// list does not matter because aggregationGOTModel looks each layer up by name.
			List<LayerDefination> sourceLayerDefinations = new ArrayList<>();
			LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			sourceLayerDefinations.add(layerDefinationManager.getLayer("ent"));
			sourceLayerDefinations.add(layerDefinationManager.getLayer("iny"));
			sourceLayerDefinations.add(layerDefinationManager.getLayer("obj"));
			sourceLayerDefinations.add(layerDefinationManager.getLayer("sys"));
			Map<EntityType, Map<String, String>> sourceEntityDocuments = aggregationGOTModel(sourceLayerDefinations);
			sourceEntityDocuments.get(EntityType.Enum).values().forEach(item -> {
				sourceDatadictionary.addEnumDocuments(item);
			});
			sourceEntityDocuments.get(EntityType.DataType).values().forEach(item -> {
				sourceDatadictionary.addDataTypeDocuments(item);
			});
			sourceEntityDocuments.get(EntityType.Table).values().forEach(item -> {
				sourceDatadictionary.addTableDocuments(item);
			});
		}		
		//数字化底座数据库补全操作类
		MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
		// The same data-area collection is used by both passes below.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		//先校验兼容性
		{
			
			// First pass: every data area is checked before any structure is modified, so an
			// incompatibility in any area stops the upgrade before the second pass alters any
			// schema.
			dataAreas.forEach(curDataArea -> {
				log.debug(String.format("账套【%s】数据兼容校验", curDataArea.getName()));
				//数据库获取
				Database database = DatabaseFactory.createDatabaseFromDataArea(curDataArea.getName(), Collections.emptyList());
				try
				{
					//错误信息记录
					Map<String, List<String>> errorMap = new ConcurrentHashMap<>();
					// The monitor only collects messages; the errors are thrown after
					// validateDatabaseData returns, so one area reports all its problems at once.
					mergeDatabase.validateDatabaseData(sourceDatadictionary, targetDatadictionary, database, new ProgressMonitorAdapter()
					{
						@Override
						public void onWorked(String tableId, String tableName, String message)
						{
							// Messages are grouped by table id, falling back to the table name
							// when the id is null.
							String key = tableId;
							if (key == null)
							{
								log.warn(String.format("表ID为空：%s %s", tableName, message));
								key = tableName;
							}
							List<String> errorMessageList = errorMap.get(key);
							if (errorMessageList == null)
							{
								errorMessageList = new ArrayList<>();
								errorMap.put(key, errorMessageList);
							}
							errorMessageList.add(message);

						}

						@Override
						public void onException(Throwable e)
						{
							// Any exception reported by the merger aborts the upgrade with the
							// data area named in the message.
							throw new ERPException(String.format("账套【%s】数据兼容性校验失败", curDataArea.getName()), e);
						}
					});
					//抛出异常
					if (!errorMap.isEmpty())
					{
						// The collected table to messages map is serialised to JSON and attached
						// as the cause's message, keeping the full detail behind a short headline.
						throw new ERPException(ERPExceptionType.ERROR, String.format("账套【%s】数据兼容性不符合升级要求", curDataArea.getName()), new Exception(JSONObject.toJSONString(errorMap)));
					}
				}
				finally
				{
					// The connection is closed even when validation throws.
					if (database != null)
					{
						database.close();
						database = null;
					}
				}
			});
		}
		//开始校验系统结构
		{
			// Second pass: data areas are altered one after another, each in its own transaction,
			// so a failure in a later area leaves earlier areas committed.
			dataAreas.forEach(curDataArea ->
			{
				//数据库获取
				Database database = DatabaseFactory.createDatabaseFromDataArea(curDataArea.getName(), Collections.emptyList());	
				// The transaction starts before the try, so the rollback in the catch only applies
				// to failures after it has begun.
				database.beginTransaction();
				try
				{
					log.debug(String.format("账套【%s】数据库结构差异分析", curDataArea.getName()));
					// compareGotDatabase compares only the two dictionaries, not the database, and
					// records the ids of tables whose definition changed; reports with a null id
					// are logged and not added.
					Set<String> diffTables = new HashSet<String>(); 
					mergeDatabase.compareGotDatabase(sourceDatadictionary, targetDatadictionary,
							new ProgressMonitorAdapter() {
							@Override
							public void onWorked(String tableId, String tableName, String message) {
								if (tableId != null) {
									diffTables.add(tableId);
								} else {
									log.warn(String.format("表ID为空：%s %s", tableName, message));
								}
					}
					@Override
					public void onException(Throwable e) {
						throw new ERPException(String.format("账套【%s】数据库结构分析异常", curDataArea.getName()), e);
					}
					});
					
					//开始拟合数据库结构
					log.debug(String.format("账套【%s】数据库结构拟合", curDataArea.getName()));
					// Only the changed tables collected above are passed on for modification,
					// together with both dictionaries and this area's database.
					mergeDatabase.modifyDatabase(diffTables,sourceDatadictionary, targetDatadictionary, database,
							new ProgressMonitorAdapter() {
							@Override
							public void onWorked(String tableId, String tableName, String message) {
							 log.debug(message);
							}
							@Override
							public void onException(Throwable e) {
							throw new ERPException(String.format("账套【%s】数据库结构拟合失败", curDataArea.getName()), e);
							}
					});
					// The commit is reached only when both the comparison and the modification
					// returned without throwing.
					database.commitTransaction();
				}
				catch (Throwable ex)
				{
					try {
						// A rollback failure is ignored so that the original exception is what
						// propagates.
						database.rollbackTransaction();
					}catch(Exception ignore)
					{
						
					}
					// ERPExceptions, including those thrown from the monitors, pass through
					// unchanged; anything else is wrapped with a generic message.
					if(ex instanceof ERPException) {
						throw ex;
					}else {
						throw new ERPException("数据库结构拟合错误", ex);
					}
				}
				finally
				{
					// The connection is closed after commit or rollback either way.
					if (database != null)
					{
						database.close();
						database = null;
					}
				}
			});	
		}
	}
	
	/**
	 * 聚合数据模型定义
	 * 
	 * @param layerDefinations 数字化底座层定义集合
	 */
	private Map<EntityType, Map<String, String>> aggregationGOTModel(List<LayerDefination> layerDefinations)
	{
		// The fixed order sys, obj, iny, ent decides precedence. Later layers overwrite earlier
		// ones per id, so for an id defined in sys and ent the ent document wins.
		Map<EntityType, Map<String, String>> entityDocuments = new HashMap<>();
		
		// Each layer is matched by name in the given list; the list's own order has no effect on
		// the result.
		Arrays.stream(new String[] {"sys", "obj", "iny", "ent"}).forEach(layerName -> {
			Optional<LayerDefination> optional = layerDefinations.stream().filter(item -> {
				return layerName.equals(item.getLayerName());
			}).findFirst();
			// All four layers are required; a missing one aborts with an ERPException before
			// anything is returned.
			if(!optional.isPresent()) {
				throw new ERPException(String.format("%s层不存在", layerName));
			}
			LayerDefination layerDefination = optional.get();
			EntityType.stream().forEach(entityType -> { 
				Map<String, String> _entitys = layerDefination.getEntityDocumentMap(entityType);
				if (!entityDocuments.containsKey(entityType))
				{
					entityDocuments.put(entityType, new HashMap<>());
				}
				// Every entity type gets a map, even if a layer contributes nothing to it, so
				// callers can call get on any type without a null check.
				entityDocuments.get(entityType).putAll(_entitys);
			});
			
		});
		return entityDocuments;
	}

	/**
	 * 将业务底座层文件（lyr）更新到仓库中
	 * 
	 * @param layerFile
	 *            数字化底座文件（obj层 .lyr 文件或层压缩包）
	 * @param solutionFiles
	 *            ALM 应用安装包文件 .gpk
	 * @param solutionPluginFiles
	 *            ALM 应用插件文件
	 * @param solutionExtensionFiles
	 *            ALM 应用扩展文件
	 */
	private void updateFileResources(File layerFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles)
	{
		//创建临时文件夹
		File tempDir = FileUtils.mkTempDir();
		try
		{
			//if layerfile
			if(layerFile.getName().endsWith(".lyr")) {
				try {
					// A single obj layer file is stored as raw bytes under its own name at the
					// repository root, for example /layer_obj.lyr.
					ObjectContainer.getInstance(LayerRespository.class).putItem("/"+layerFile.getName(), Files.readAllBytes(layerFile.toPath()));
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("层文件【%s】部署错误", layerFile.getName()), e);
				}
			}else{
				// For an archive, every top-level .lyr is stored the same way. An IOException on
				// one file aborts the loop with an ERPException, so files stored before it stay in
				// the repository.
				ZipUtils.unZipFiles(layerFile, tempDir);
				FileUtils.listFiles(tempDir, new String[] { "lyr" }, false).forEach(item -> {
					try {
						ObjectContainer.getInstance(LayerRespository.class).putItem("/"+item.getName(), Files.readAllBytes(item.toPath()));
					} catch (IOException e) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("层文件【%s】部署错误", item.getName()), e);
					}
				});
				
			}
		}
		finally
		{
			
			if (tempDir != null && tempDir.exists())
			{
				try
				{
					FileUtils.deleteDirectory(tempDir);
				}
				catch (IOException e)
				{
				}
			}
		}
		
	}

	/**
	 * 读取应用安装包中的描述文件Application.xml
	 * 
	 * @param applicationFile
	 *            应用安装包文件
	 * @return Application.xml描述文件内容
	 */
	private org.dom4j.Element readApplicationDescription(File applicationFile)
	{
		
		// The package is opened as a zip and the zip is closed by try-with-resources; the returned
		// element belongs to an in-memory document.
		try(ZipFile zipFile = new ZipFile(applicationFile))
		{
			ZipEntry zipEntry = zipFile.getEntry("Application.xml");
			if(zipEntry == null) {
				// A package without a root-level Application.xml is rejected.
				throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件", applicationFile.getName()));
			}
			try(InputStream input = zipFile.getInputStream(zipEntry))
			{
				SAXReader saxReader = createSAXReader(false);
				saxReader.setEncoding("UTF-8");
				// The stream is read as UTF-8 through the shared reader factory.
				org.dom4j.Document document = saxReader.read(input);
				return document.getRootElement();
			}catch(DocumentException e){
				throw new ERPException(String.format("解析应用描述信息文件错误", applicationFile.getName()), e);
			}
		}catch(IOException e){
			// ERPExceptions raised inside pass through unchanged; only IO errors opening or
			// reading the zip are wrapped here.
			throw new ERPException(String.format("应用安装包解析错误：%s", applicationFile.getName()), e);
		}
		
	}
	
	
	/**
	 * 检验最新底座下的数据库数据与结构的一致性
	 */
	@Override
	public Map<String, List<String>> checkDatabaseSchema()
	{	
		// The dictionary reflects the installed layers and every registered application, with its
		// plugins and extension.
		Datadictionary datadictionary = getDomainDatadictionary();
		MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		//错误信息记录
		Map<String, List<String>> errorMap = new ConcurrentHashMap<>();
		// Data areas are checked one by one, and each connection is closed in finally even if
		// validation throws.
		for(DataArea dataArea : dataAreas)
		{
			log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
			//数据库获取
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), Collections.emptyList());
			try
			{
				mergeDatabase.validateGotDatabase(datadictionary, database , new ProgressMonitorAdapter()
				{
					@Override
					public void onWorked(String tableId, String tableName, String message)
					{
						// Only reports with a non-blank table id are kept, yet they are grouped by
						// table name. Messages for the same table name in different data areas end
						// up in one list.
						if(StringUtils.isNotBlank(tableId))
						{
							if(!errorMap.containsKey(tableName))
							{
								// The check is repeated inside the synchronized block so that two
								// callbacks for a new table cannot both create its list and lose
								// messages.
								synchronized (errorMap)
								{	
									if(!errorMap.containsKey(tableName))
										errorMap.put(tableName, new ArrayList<String>());
								}
							}
							errorMap.get(tableName).add(message);
						}
					}

					@Override
					public void onException(Throwable e)
					{
						throw new ERPException(String.format("账套【%s】数据结构一致性校验失败", dataArea.getName()), e);
					}
				});
			}
			finally
			{
				if (database != null)
				{
					database.close();
					database = null;
				}
			}
		}
		// An empty map means no data area reported a difference.
		return errorMap;
	}

	/**
	 * 补全数字化底座数据库结构
	 */
	@Override
	public void syncDatabaseSchema()
	{
		// Structure is synchronised against the same dictionary used by checkDatabaseSchema, so
		// both methods agree on which tables differ.
		Datadictionary datadictionary = getDomainDatadictionary();
		MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for(DataArea dataArea : dataAreas)
		{
			log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
			//数据库获取
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), Collections.emptyList());
			try
			{
				List<String> tableNameList = new ArrayList<>();
				// Validation runs first only to learn which tables differ; the callback gathers
				// each non-blank table name once.
				mergeDatabase.validateGotDatabase(datadictionary, database , new ProgressMonitorAdapter()
				{
					@Override
					public void onWorked(String tableId, String tableName, String message)
					{
						// The contains check keeps the list free of duplicates while keeping the
						// order of first report.
						if(StringUtils.isNotBlank(tableName) && !tableNameList.contains(tableName))
						{
							tableNameList.add(tableName);
						}
					}
					
					@Override
					public void onException(Throwable e)
					{
						throw new ERPException(String.format("账套【%s】数据结构一致性校验失败", dataArea.getName()), e);
					}
				});
				// Tables are synchronised one at a time after validation has finished, with no
				// transaction opened here.
				for(String tableName : tableNameList)
				{
					// Each reported name is looked up in the dictionary to get the table
					// definition to apply.
					Table table = datadictionary.readerTable(tableName);
					mergeDatabase.syncDatabaseTable(table, database);
				}
			}
			finally
			{
				if (database != null)
				{
					database.close();
					database = null;
				}
			}
		}
	}
	
	/**
	 * 构建数据字典
	 * @return 由各层及已安装应用（含插件、扩展）组成的数据字典
	 */
	private Datadictionary getDomainDatadictionary()
	{
		//builds datadictionary
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		//original enum document map
		Map<String, String> enumDocuments = new LinkedHashMap<>();
		//original dataType document map
		Map<String, String> dataTypeDocuments = new LinkedHashMap<>();
		// original table document map.
		Map<String, String> tableDocuments = new LinkedHashMap<>();
		// Layers are added from sys to ent. For an id defined in several layers, the later layer's
		// document replaces the value, but a LinkedHashMap keeps the position where the id first
		// appeared.
		Arrays.asList("sys", "obj", "iny", "ent").forEach(curLayerName -> {

			 enumDocuments.putAll(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(curLayerName).getEntityDocumentMap(EntityType.Enum));
			 dataTypeDocuments.putAll(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(curLayerName).getEntityDocumentMap(EntityType.DataType));
			 tableDocuments.putAll(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(curLayerName).getEntityDocumentMap(EntityType.Table));

		});
		//添加领域模型
		datadictionary.addEnumDocuments(enumDocuments.values().toArray(new String[enumDocuments.size()]));
		// All layer documents are added before any application, and by kind: enums, then data
		// types, then tables.
		datadictionary.addDataTypeDocuments(dataTypeDocuments.values().toArray(new String[dataTypeDocuments.size()]));
		datadictionary.addTableDocuments(tableDocuments.values().toArray(new String[tableDocuments.size()]));

		// Each application gets fresh maps, so its documents override one another but not those of
		// other applications inside these maps.
		List<Application> applications = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplications();
		for(Application application : applications)
		{
			Map<String, String> solutionEnumDocuments = new LinkedHashMap<>();
			Map<String, String> solutionDataTypeDocuments = new LinkedHashMap<>();
			Map<String, String> solutionTableDocuments = new LinkedHashMap<>();
			//get application file.
			File solutionFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(application.getId());
			SolutionDefinition solution;
			// A solution file that cannot be resolved aborts the whole build with the application
			// id and path in the message.
			try {
				solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
			} catch (IOException e) {
				throw new RuntimeException(String.format("解析【%s】应用文件错误：%s", application.getId(), solutionFile.getAbsolutePath()), e);
			}
			solutionEnumDocuments.putAll(solution.getEntityDocumentMap(EntityType.Enum));
			solutionDataTypeDocuments.putAll(solution.getEntityDocumentMap(EntityType.DataType));
			solutionTableDocuments.putAll(solution.getEntityDocumentMap(EntityType.Table));

			//solution plugin parse.
			Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(solution.getSolutionName());
			// Each plugin's documents are put over the solution's, and then each map is passed
			// with the plugin to mergeSolutionPluginIncrement.
			solutionPluginFiles.forEach(item -> {
				try {
					SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(item);
					solutionEnumDocuments.putAll(solutionPlugin.getEntityDocumentMap(EntityType.Enum));
					solutionDataTypeDocuments.putAll(solutionPlugin.getEntityDocumentMap(EntityType.DataType));
					solutionTableDocuments.putAll(solutionPlugin.getEntityDocumentMap(EntityType.Table));
					solution.mergeSolutionPluginIncrement(solutionEnumDocuments, solutionPlugin);
					solution.mergeSolutionPluginIncrement(solutionDataTypeDocuments, solutionPlugin);
					solution.mergeSolutionPluginIncrement(solutionTableDocuments, solutionPlugin);
				} catch (IOException e) {
					throw new RuntimeException(String.format("解析【%s】应用插件文件错误：%s", application.getId(), item.getAbsolutePath()), e);
				}
			});

			//solution extension file parse.
			File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solution.getSolutionName());
			// An extension is optional; when present its documents are put last and so override
			// both the solution and its plugins.
			if(solutionExtensionFile != null && solutionExtensionFile.exists())
			{
				try {
					SolutionExtensionDefinition solutionExts = ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionFile);
					solutionEnumDocuments.putAll(solutionExts.getEntityDocumentMap(EntityType.Enum));
					solutionDataTypeDocuments.putAll(solutionExts.getEntityDocumentMap(EntityType.DataType));
					solutionTableDocuments.putAll(solutionExts.getEntityDocumentMap(EntityType.Table));
				} catch (IOException e) {
					throw new RuntimeException(String.format("解析【%s】应用扩展文件错误：%s", application.getId(), solutionExtensionFile.getAbsolutePath()), e);
				}
			}
			//add solution and plugin & extension.
			datadictionary.addEnumDocuments(solutionEnumDocuments.values().toArray(new String[solutionEnumDocuments.size()]));
			// Each application's merged documents are added to the dictionary after the layers and
			// after the applications before it.
			datadictionary.addDataTypeDocuments(solutionDataTypeDocuments.values().toArray(new String[solutionDataTypeDocuments.size()]));
			datadictionary.addTableDocuments(solutionTableDocuments.values().toArray(new String[solutionTableDocuments.size()]));
		}
		
		// The dictionary is rebuilt on every call from the current layers and registry.
		return datadictionary;
	}
	
}
