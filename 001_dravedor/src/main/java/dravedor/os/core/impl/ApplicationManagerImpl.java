/*
 * Installs, updates, uninstalls, enables and disables local application packages, together with
 * their plugins and their single extension. Every collaborator is fetched from ObjectContainer
 * when it is used. Most changes run in the same order: validate the package files, stop the
 * application if it is running, build before and after data dictionaries with DatadictionaryBuild,
 * let mergeDBSchema check and alter each data area's database, write or delete files through
 * LayerRespository, update the registry, then reload. Loading and unloading swap class loaders and
 * refresh the Spring MVC web context. A daemon timer rechecks the licences of running local
 * applications and unloads any that fail.
 */
package dravedor.os.core.impl;

import static dravedor.erp.framework.exception.ERPExceptionType.ERROR;

import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.exception.ApplicationException;
import com.calvito.license.LicenseException;
import com.calvito.license.LicenseManager;
import com.calvito.tools.core.ApplicationSignature;
import com.calvito.util.GOTXmlHelper;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.LayerRespository;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.os.utils.ApplicationSecurityUtils;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instances keep no state of their own apart from the static timer. Each method looks up the
 * registry, locators and repository at call time, so its result depends on their state at that
 * moment. Only the three install methods are synchronized on the instance.
 */
public class ApplicationManagerImpl implements ApplicationManager {
	private static Logger log = Logger.getLogger(ApplicationManagerImpl.class);
	/**
	 * Shared by all instances. Each constructor call starts a new timer thread and overwrites this
	 * field with it.
	 */
	private static Timer licenseCheckTimer;

	/**
	 * Starts a daemon timer, so it does not keep the JVM alive. Timer delays are in milliseconds:
	 * the first check runs after 10*60*1000 = 600000 ms and repeats every 24*60*60*1000 = 86400000
	 * ms, at a fixed rate measured from the first run.
	 */
	public ApplicationManagerImpl() {
		licenseCheckTimer = new Timer("Application License Check", true);
		licenseCheckTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The registry is looked up on every run, so applications installed after
				// construction are included.
				ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
				List<Application> applications = registryManager.loadApplication(Application.Type.Local);
				for (Application application : applications) {
					// Only applications the registry reports as running are checked. A stopped
					// application with an invalid licence is left alone until something tries to
					// load it.
					if (registryManager.isRuning(application.getId())) {
						try {
							// A LicenseException means the licence is invalid and the application
							// is unloaded. Any other Throwable from validation is only logged, and
							// the application keeps running.
							LicenseManager.validateLicense(application, application.getLicenseKey());
						} catch (LicenseException e) {
							try {
								log.info(String.format("应用%s授权无效，停止应用", application.getId()), e);
								// An unload failure is only logged, so the loop goes on to the
								// remaining applications.
								unloadLocalApp(application.getId());
							} catch (Exception ex) {
								log.warn(String.format("应用%s停止异常", application.getId()), ex);
							}
						} catch (Throwable e) {
							log.warn("应用授权信息校验异常", e);
						}
					}
				}
			}
		}, 10 * 60 * 1000, 24 * 60 * 60 * 1000);
	}

	/**
	 * Returns whatever the registry holds, of every application type, without filtering.
	 */
	@Override
	public List<Application> getApplicationList() {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		return registryManager.loadApplications();
	}

	/**
	 * Callers in this class treat a null result as "not installed".
	 */
	@Override
	public Application getApplication(String appId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		return registryManager.loadApplication(appId);
	}

	@Override
	public synchronized String installApplication(File applicationFile, String licenseKey) {
		// Runs every check, including the signature and the model reference check, before any
		// layer, registry or database change.
		validateApplicationFile(applicationFile);
		Element applicationDescription = readApplicationDescription(applicationFile);
		// The id comes from the package descriptor, not from the file name.
		String applicationId = applicationDescription.elementText("id");
		// 应用编号不允许重复
		if (ObjectContainer.getInstance(ApplicationRegistry.class).isRegistered(applicationId)) {
			// The duplicate id check comes before layer initialisation, so a rejected package
			// creates no layer.
			throw new ERPException(String.format("应用%s已安装，不允许重复安装", applicationId));
		}
		// 初始化应用层
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("app")) {
			// The app layer definition and the layer itself are created only on the first install,
			// when no layer named app exists yet.
			ObjectContainer.getInstance(LayerDefinationManager.class).initSolutionLayerDefination();
			ObjectContainer.getInstance(LayerManager.class).initSolutionLayer();
		}
		// 应用文件解包解密等操作，存入临时目录，便于操作
		File unpackApplicationDir = decryptExtractApplication(applicationFile);
		// From here on any exception goes through the rollback in the catch. The finally block
		// always removes the extracted temporary directory.
		try {
			// 创建应用实例
			ApplicationImpl application = new ApplicationImpl();
			// Name and version come from the descriptor. The install date is the time of this
			// call.
			application.setId(applicationDescription.elementText("id"));
			application.setName(applicationDescription.elementText("name"));
			application.setVersion(applicationDescription.elementText("version"));
			application.setType(Application.Type.Local);
			application.setInstallDate(new Date());
			// 如果离线安装时有授权文件时，检验激活
			if (StringUtils.isNotBlank(licenseKey)) {
				// A supplied key is validated before the schema merge, so an invalid key aborts
				// the install with no database change. An empty or blank key skips this check.
				LicenseManager.validateLicense(application, licenseKey);
			}
			// The source dictionary is built with no application file and the target with this
			// package. The merge therefore treats every table of the application as new.
			Datadictionary sourceDatadictionary = DatadictionaryBuild.create().build();
			Datadictionary targetDatadictionary = DatadictionaryBuild.create().setApplicationFile(applicationFile)
					.build();
			mergeDBSchema(sourceDatadictionary, targetDatadictionary);
			// 安装的应用文件保存到应用目录
			File applicationPackageFile = ObjectContainer.getInstance(ApplicationRegistry.class)
					.getLocalAppPackagePath(applicationId);
			// The package is stored under /app/ using the file name returned by
			// getLocalAppPackagePath. This is the same path the rollback deletes and later
			// operations read back.
			ObjectContainer.getInstance(LayerRespository.class).putItem(
					String.format("/app/%s", applicationPackageFile.getName()),
					Files.readAllBytes(applicationFile.toPath()));

			// 注册应用实例
			ObjectContainer.getInstance(ApplicationRegistry.class).registerApplication(application);
		} catch (Exception e) {
			// Rollback removes the registry entry and the package file. Any error during rollback
			// is swallowed, so the original exception is the one reported.
			try {
				ObjectContainer.getInstance(ApplicationRegistry.class).removeApplication(applicationId);
				File localAppPackagePath = ObjectContainer.getInstance(ApplicationRegistry.class)
						.getLocalAppPackagePath(applicationId);
				if (localAppPackagePath.exists()) {
					localAppPackagePath.delete();
				}
			} catch (Exception ex) {
				// 回滚操作异常
			}
			// An ERPException is rethrown unchanged. Any other exception is wrapped with the
			// package file name as context.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else {
				throw new ERPException(String.format("应用安装异常：%s", applicationFile.getName()), e);
			}
		} finally {
			try {
				// 临时目录文件删除
				FileUtils.deleteDirectory(unpackApplicationDir);
			} catch (IOException e) {
				// 由操作系统自动清理临时目录
			}
		}

		// 保存授权信息
		if (StringUtils.isNotBlank(licenseKey)) {
			// Runs outside the try block, after registration. A failure here is not rolled back
			// and leaves the application installed.
			ObjectContainer.getInstance(ApplicationRegistry.class).changeLicenseKey(applicationId, licenseKey);
		}

		// 有授权信息或试用期的应用自动加载
		Application application = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(applicationId);
		// The application is reloaded from the registry so the stored key and trial days are used.
		// For example, a blank key with getFreeDay() returning 0 leaves the application installed
		// but not loaded.
		if (StringUtils.isNotBlank(application.getLicenseKey()) || application.getFreeDay() > 0) {
			try {
				// A load failure is only logged. The install still counts as done and the id is
				// returned.
				loadLocalApp(applicationId);
			} catch (Exception e) {
				log.warn(String.format("应用%s加载错误", application.getId()), e);
			}
		}

		return applicationId;
	}

	/**
	 * 应用文件校验：格式、签名及模型关联
	 *
	 * @param applicationFile
	 */
	private void validateApplicationFile(File applicationFile) {
		if (applicationFile == null) {
			throw new ERPException("应用文件不允许为空");
		}
		// 应用文件需要存在
		if (!applicationFile.exists()) {
			throw new ERPException(String.format("应用文件不存在:%s", applicationFile.getName()));
		}
		// 文件格式校验
		if (!ObjectContainer.getInstance(SolutionResolver.class).isSolutionFile(applicationFile)) {
			// The format check is delegated to SolutionResolver.isSolutionFile on the raw package.
			throw new ERPException(String.format("应用文件格式错误：%s", applicationFile.getName()));
		}
		// 数字签名校验
		ApplicationSignature applicationSignature = ObjectContainer.getInstance(ApplicationSignature.class);
		// The signature is verified on the package as a whole, before anything is decrypted.
		if (!applicationSignature.verify(applicationFile)) {
			throw new ERPException(String.format("应用文件签名错误：%s", applicationFile.getName()));
		}

        // 解压应用
        File unpackApplicationDir = decryptExtractApplication(applicationFile);
        // The finally block deletes the extracted directory whether or not the reference check
        // throws. Cleanup errors are swallowed.
        try {
            // 解析应用描述
            Element applicationDescription = readApplicationDescription(applicationFile);
            // The descriptor is read again from the original package, not from the extracted
            // directory.
            String applicationId = applicationDescription.elementText("id");
            // The model file is model/<id>.got inside the extracted directory. For an id of crm
            // that is <temp>/model/crm.got.
            File applicationGOTFile = new File(unpackApplicationDir, String.format("/model/%s%s", applicationId, ".got"));
            Element gotElement = GOTXmlHelper.loadGOTElement(applicationGOTFile);
            // 数据字典联想校验
            Map<String, Map<String, String>> refEntityErrors = new HashMap<>();
            // Selects Property elements with a refentityid attribute, at any depth under a
            // Properties element.
            List<Element> refEntityPropertys = gotElement.selectNodes(".//Properties/Property[@refentityid]");
			refEntityPropertys.forEach(property -> {
                String refEntityId = property.attributeValue("refentityid");
                // References to the application's own solution entities are skipped. Only
                // references into the base model are checked, against GOTManager.
                if (!ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(refEntityId)) {
                    // Errors are grouped by the id of the entity that holds the property, which is
                    // found from the property element.
                    Element entityElement = GOTXmlHelper.getEntityElement(property);
                    String entityId = entityElement.attributeValue("id");
                    GOT_Entity refEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(refEntityId);
                    if (refEntity == null) {
                        Map<String, String> refEntityError = refEntityErrors.get(entityId);
                        if (refEntityError == null) {
                            refEntityError = new HashMap<>();
                            refEntityErrors.put(entityId, refEntityError);
                        }
                        // Only the first message per referenced id is kept, so many properties
                        // pointing at the same missing entity produce one message for that holder.
                        if (!refEntityError.containsKey(refEntityId)) {
                            refEntityError.put(refEntityId, String.format("关联%s类型实体节点【%s %s】不存在",
                                    ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(refEntityId),
                                    refEntityId, property.elementText("Value")));
                        }
                    } else {
                        Attribute refInnerIdAttribute = property.attribute("refinnerid");
                        // The inner node check runs only when refinnerid is present and not blank.
                        // Otherwise it is enough that the referenced entity exists.
                        if (refInnerIdAttribute != null && StringUtils.isNotBlank(refInnerIdAttribute.getValue())) {
                            try {
                                String refInnerId = refInnerIdAttribute.getValue();
                                // Parses the referenced entity's XML and searches every descendant
                                // for an id equal to refinnerid. If parsing throws
                                // DocumentException, the empty catch below ignores it and this
                                // property adds no message.
                                Element refEntityElement = DocumentHelper.parseText(refEntity.getEntityXml()).getRootElement();
                                List<Element> refInnerElements = refEntityElement.selectNodes(String.format(".//*[@id='%s']", refInnerId));
                                if (refInnerElements == null || refInnerElements.isEmpty()) {
                                    Map<String, String> refEntityError = refEntityErrors.get(entityId);
                                    if (refEntityError == null) {
                                        refEntityError = new HashMap<>();
                                        refEntityErrors.put(entityId, refEntityError);
                                    }
                                    // Inner node errors use the key refEntityId#refInnerId, for
                                    // example E1#F2. This keeps them apart from the whole-entity
                                    // key E1 in the same holder's map.
                                    if (!refEntityError.containsKey(String.format("%s#%s", refEntityId, refInnerId))) {
                                        refEntityError.put(String.format("%s#%s", refEntityId, refInnerId), String.format("关联%s类型实体【%s %s】内部节点【%s %s】不存在",
                                                ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(refEntityId),
                                                refEntityId, refEntity.getName(),
                                                refInnerId, property.elementText("Value")));
                                    }
                                }
                            } catch (DocumentException e) {

                            }
                        }
                    }
                }
            });
            // All holders' errors are gathered into one report before throwing, so every
            // incompatibility is listed at once.
            if (!refEntityErrors.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                refEntityErrors.entrySet().forEach(entry -> {
                    Map<String, String> refEntityError = entry.getValue();
                    if (refEntityError != null && !refEntityError.isEmpty()) {
                        // Each holder gets a header line with its entity type and id, followed by
                        // its messages, each indented four spaces.
                        errorBuilder.append(String.format("%s类型实体节点%s存在关联错误：%s",
                                ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entry.getKey()),
                                entry.getKey(), System.getProperty("line.separator")));
                        entry.getValue().values().forEach(message -> {
                            errorBuilder.append("    ").append(message);
                        });
                        errorBuilder.append(System.getProperty("line.separator"));
                    }
                });
                // The report is thrown as one ERPException. The finally block below still removes
                // the extracted files.
                throw new ERPException(String.format("应用与数字化底座不兼容：%s%s", System.getProperty("line.separator"), errorBuilder.toString()));
            }
        } finally {
            try {
                // 临时目录文件删除
                FileUtils.deleteDirectory(unpackApplicationDir);
            } catch (Exception e) {
                // 清理异常
            }
        }
    }

    /**
     * Opens the package as a zip and returns the root element of Application.xml. Every call
     * reopens and re-parses the package, and callers call it several times per operation.
     */
    private Element readApplicationDescription(File applicationFile) {
        try (ZipFile applicationZipFile = new ZipFile(applicationFile)) {
            // The descriptor must sit at the zip root under exactly this entry name.
            ZipEntry descriptorEntry = applicationZipFile.getEntry("Application.xml");
            if (descriptorEntry == null) {
                throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件", applicationFile.getName()));
            }
            try (InputStream appDescriptorInput = applicationZipFile.getInputStream(descriptorEntry)) {
                // 校验应用描述信息
                SAXReader saxReader = createSAXReader();
                // The descriptor is always decoded as UTF-8, whatever its XML declaration says.
                saxReader.setEncoding("UTF-8");
                Document applicationDocument = saxReader.read(appDescriptorInput);
                Element applicationNode = applicationDocument.getRootElement();
                // Returning closes the stream and the zip through try-with-resources. The dom4j
                // tree is already held in memory, so the returned element stays usable.
                return applicationNode;
            } catch (DocumentException e) {
                throw new ERPException(String.format("解析应用描述信息文件错误", applicationFile.getName()), e);
            }
        } catch (IOException e) {
            // IOException from opening the zip, for example when the file is not a zip, becomes an
            // ERPException naming the package.
            throw new ERPException(String.format("应用安装包解析错误：%s", applicationFile.getName()), e);
        }
    }

    /**
     * Builds a non-validating SAXReader with external general entities, external parameter
     * entities and external DTD loading switched off. All XML parsing in this class, except the
     * GOT model loading and entity parsing done by helpers, goes through it.
     */
    private static SAXReader createSAXReader() {
        SAXReader reader = new SAXReader(false);
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects a feature, only a warning is logged. The reader is still
            // returned with the entity resolver set below.
            log.warn("XML解析器特性设置失败", e);
        }
        // Every entity is resolved to in-memory content, so no public or system id is ever opened.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader;
    }

    /**
     * 应用文件解密解析
     *
     * @param applicationFile
     */
    private File decryptExtractApplication(File applicationFile) {
        // 临时目录解压
        File tempDir = FileUtils.mkTempDir();
        // 读取应用描述信息
        Element applicationDescription = readApplicationDescription(applicationFile);
        // The id from Application.xml becomes a file name inside a fresh temporary directory. The
        // caller owns that directory and must delete it, as both callers do in finally blocks.
        String applicationId = applicationDescription.elementText("id");
        // 应用编号用作文件名，不允许带路径
        try {
            // The canonical parent of tempDir/<id> must be tempDir itself, so the id must name a
            // direct child. For example, an id of a/b gives a parent of tempDir/a, and an id of
            // ../x gives the parent of tempDir; both are rejected.
            if (!new File(tempDir, String.valueOf(applicationId)).getCanonicalFile().getParentFile().equals(tempDir.getCanonicalFile())) {
                throw new ERPException(String.format("无效的应用编号：%s", applicationId));
            }
        } catch (IOException e) {
            // If canonical paths cannot be resolved, the id is rejected the same way.
            throw new ERPException(String.format("无效的应用编号：%s", applicationId), e);
        }
        // 解压到方案文件
        File solutionPackageFile = new File(tempDir, applicationId + ".app");
        // Only the inner entry <id>.app, for example crm.app, is extracted from the outer package.
        // It is then decrypted in place using the id, name and version, unzipped into the same
        // directory, and deleted.
        ZipUtils.unZipFiles(applicationFile, solutionPackageFile.getName(), tempDir);
        // 解密
        ApplicationSecurityUtils.decryptFile(applicationId, applicationDescription.elementText("name"),
                applicationDescription.elementText("version"), solutionPackageFile);
        // 解压
        ZipUtils.unZipFiles(solutionPackageFile, tempDir);
        // 成功后删除方案包文件
        solutionPackageFile.delete();
        // The returned directory holds the decrypted content, including model/<id>.got as read by
        // validateApplicationFile.
        return tempDir;
    }

    /**
     * Adds one plugin to an installed local application. Checks run first: application state,
     * package structure, a parsable definition and a name not yet installed. Then the application
     * is stopped, the database is migrated from the current set of files to the set with the new
     * plugin, the plugin is stored, and the application is reloaded if it was running.
     */
    @Override
    public synchronized void installApplicationPlugin(String applicationId, File applicationPluginFile) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		// 判断应用是否已安装
		if (application == null) {
            throw new ApplicationException(String.format("应用%s未安装，无法安装插件", applicationId));
		}
		// 判断应用状态
		if (application.getType() != Application.Type.Local) {
            // Only Local applications accept plugins. Any other type is refused before the plugin
            // file is opened.
            throw new ApplicationException(String.format("应用%s所属类型不支持安装插件", applicationId));
		}
		// 插件文件基本格式校验
		validateSolutionPluginPackageFile(applicationId, applicationPluginFile);
		// 插件解析
		SolutionPluginDefinition pluginDefinition = null;
		// The definition is resolved here because its name, not the uploaded file name, decides
		// both the duplicate check and the stored file name.
		try {
			pluginDefinition = ObjectContainer.getInstance(SolutionPluginResolver.class)
					.resolveSolutionPlugin(applicationPluginFile);
		} catch (IOException e) {
			throw new ERPException(ERROR, String.format("插件文件解析错误：%s", applicationPluginFile.getName()), e);
		}
		// 插件编号不存在时才允许安装
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		// A plugin counts as installed when an existing file's base name equals the definition
		// name. For example, an existing report.plugin blocks a new plugin named report.
		for (File solutionPluginFile : solutionPluginFiles) {
			if (FilenameUtils.getBaseName(solutionPluginFile.getName()).equals(pluginDefinition.getName())) {
				throw new ERPException(ERROR, String.format("应用插件不允许重复安装：%s", pluginDefinition.getName()));
			}
		}
		// 初始化应用插件层
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("plg")) {
			// The plg layer definition and the layer itself are created only when no plg layer
			// exists yet.
			ObjectContainer.getInstance(LayerDefinationManager.class).initSolutionPluginLayerDefination();
			ObjectContainer.getInstance(LayerManager.class).initSolutionPluginLayer();
		}
		// 应用正在运行的停用
		boolean running = application.isRuning();
		// The running state is captured before unloading. Any exception from here to the end
		// leaves the application unloaded, because the reload runs only on normal completion.
		if (running) {
			unloadLocalApp(applicationId);
		}
		// 构建应用插件变更之前的数据字典定义
		DatadictionaryBuild sourceBuild = DatadictionaryBuild.create();
		// The before state is the installed package, every installed plugin, and the extension
		// when its file exists.
		File applicationFile = registryManager.getLocalAppPackagePath(applicationId);
		sourceBuild.setApplicationFile(applicationFile);
		for (File solutionPluginFile : solutionPluginFiles) {
			sourceBuild.addPluginFile(solutionPluginFile);
		}
		File extensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionFile(applicationId);
		if (extensionFile != null && extensionFile.exists()) {
			sourceBuild.setExtensionFile(extensionFile);
		}
		Datadictionary sourceDatadictionary = sourceBuild.build();
		// 构建添加应用插件之后的数据字典定义
		DatadictionaryBuild targetBuild = DatadictionaryBuild.create();
		targetBuild.setApplicationFile(applicationFile);
		for (File solutionPluginFile : solutionPluginFiles) {
			targetBuild.addPluginFile(solutionPluginFile);
		}
		// The after state is the same set plus the new plugin. The merge therefore sees only the
		// tables the plugin adds or changes.
		targetBuild.addPluginFile(applicationPluginFile);
		if (extensionFile != null && extensionFile.exists()) {
			targetBuild.setExtensionFile(extensionFile);
		}
		Datadictionary targetDatadictionary = targetBuild.build();
		// 比较变更之前与之后的数据字典定义差异，并变更数据库结构
		mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		// 执行应用插件层安装操作
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		// The target is <pluginsRoot>/<appId>/<name>.plugin, named after the definition. An upload
		// called report-v2.plugin whose name is report is stored as report.plugin.
		File solutionPluginPath = new File(solutionPluginLocator.getSolutionPluginsRoot(),
				applicationId + "/" + pluginDefinition.getName() + ".plugin");
		try {
			// An existing file at the target is deleted before the repository write. The result of
			// delete is ignored.
			if (solutionPluginPath.exists()) {
				solutionPluginPath.delete();
			}
			ObjectContainer.getInstance(LayerRespository.class).putItem(
					String.format("/plg/%s/%s", applicationId, solutionPluginPath.getName()),
					Files.readAllBytes(applicationPluginFile.toPath()));
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用%s插件错误", applicationId), e);
		}
		// 重新启用应用
		if (running) {
			// The application is reloaded only if it was running before this call.
			loadLocalApp(applicationId);
		}
	}

	/**
	 * Checks that the file exists, is a readable file named *.plugin, and contains
	 * ApplicationPlugin.xml at its root whose solutionName equals applicationId. Returns the text
	 * of the descriptor's name element.
	 */
	private String validateSolutionPluginPackageFile(String applicationId, File solutionPluginPackageFile) {
		// A null file causes a NullPointerException carrying this message, not an
		// ApplicationException.
		Objects.requireNonNull(solutionPluginPackageFile, "应用插件文件不允许为空");
		if (!solutionPluginPackageFile.exists() || !solutionPluginPackageFile.isFile()) {
            throw new ApplicationException(
                    String.format("应用%s插件文件不存在：%s", applicationId, solutionPluginPackageFile.getName()));
		}
		// The suffix check is case-sensitive: Report.PLUGIN is rejected.
		if (!solutionPluginPackageFile.getName().endsWith(".plugin")) {
            throw new ApplicationException(String.format("无效的应用插件文件格式：%s", solutionPluginPackageFile.getName()));
		}
		if (!solutionPluginPackageFile.canRead()) {
            throw new ApplicationException(String.format("应用插件文件无法读取：%s", solutionPluginPackageFile.getName()));
		}

        try (ZipFile zip = new ZipFile(solutionPluginPackageFile);) {
            ZipEntry entry = zip.getEntry("ApplicationPlugin.xml");
			if (entry == null) {
                // A missing descriptor throws IllegalArgumentException. The catch below handles
                // only IOException and DocumentException, so this exception reaches the caller as
                // it is.
                throw new IllegalArgumentException(String.format("应用插件包结构错误，根目录缺少应用插件定义文件%s", "ApplicationPlugin.xml"));
			}
			// The stream is not opened in try-with-resources. It is released when the enclosing
			// ZipFile closes.
			InputStream input = zip.getInputStream(entry);
			SAXReader saxReader = createSAXReader();
			Element element = saxReader.read(input).getRootElement();
			// A missing solutionName element yields null, which fails equals, so such a package is
			// rejected as not matching.
			if (!applicationId.equals(element.elementText("solutionName"))) {
                throw new ApplicationException(
                        String.format("应用插件文件与应用%s不匹配：%s", applicationId, solutionPluginPackageFile.getName()));
			}
			String solutionPluginName = element.elementText("name");
			if (!applicationId.equals(element.elementText("solutionName"))) {
                throw new ApplicationException(String.format("应用插件文件与应用%s不匹配：%s", applicationId,
                        solutionPluginPackageFile.getName()));
			}
			solutionPluginName = element.elementText("name");
			return solutionPluginName;
		} catch (IOException | DocumentException e) {
            // Parse and IO errors are rethrown without the original cause. Only the absolute path
            // is kept in the message.
            throw new ApplicationException(String.format("应用插件文件解析错误：%s", solutionPluginPackageFile.getAbsolutePath()));
		}
	}

	/**
	 * Installs the only extension an application may have. Before anything is stopped or written,
	 * the extension is composed with the base solution and every installed plugin, and every model
	 * reference in the result is checked. Only after that check passes are the application
	 * stopped, the database migrated, the file stored and the application reloaded.
	 */
	@Override
	public synchronized void installApplicationExtension(String applicationId, File extensionFile) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		// 判断应用是否已安装
		if (application == null) {
            throw new ApplicationException(String.format("应用%s未安装，无法安装扩展", applicationId));
		}
		// 判断应用状态
		if (application.getType() != Application.Type.Local) {
            throw new ApplicationException(String.format("应用%s所属类型不支持安装扩展", applicationId));
		}
		// 扩展文件基本格式校验
		validateSolutionExtensionFile(applicationId, extensionFile);
		// 应用扩展只允许存在一次
		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
				.getInstance(SolutionExtensionLocator.class);
		// The extension lives at <extensionsRoot>/<appId>.app.ext, for example crm.app.ext. An
		// existing file there means an extension is already installed.
		File solutionExtensionPath = new File(solutionExtensionLocator.getSolutionExtensionsRoot(),
				applicationId + ".app.ext");
		if (solutionExtensionPath.exists()) {
			throw new ERPException(ERROR, String.format("应用不允许重复安装扩展：%s", applicationId));
		}
		// 应用扩展一致性校验
		try {
			// The base solution is found through the extension's own solutionName.
			// validateSolutionExtensionFile has already required that name to equal applicationId.
			SolutionExtensionDefinition solutionExtension = ObjectContainer
					.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(extensionFile);
			// 加载应用基础文件信息
			File solutionFile = ObjectContainer.getInstance(SolutionLocator.class)
					.getSolutionFile(solutionExtension.getSolutionName());
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
					.resolveSolution(solutionFile);
			// Definitions of all installed plugins are collected. An IOException inside the lambda
			// is rethrown unchecked as ERPException, because lambdas cannot throw checked
			// exceptions.
			List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();
			ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginFiles(solutionDefinition.getSolutionName())
					.forEach(solutionPluginFile -> {
						try {
							SolutionPluginDefinition solutionPlugin = ObjectContainer
									.getInstance(SolutionPluginResolver.class)
									.resolveSolutionPlugin(solutionPluginFile);
							solutionPlugins.add(solutionPlugin);
						} catch (IOException e) {
							throw new ERPException(ERROR,
									String.format("解析方案插件文件错误：%s", solutionPluginFile.getAbsolutePath()), e);
						}
					});
			// 应用增量合成
			Element solutionGOTElement = GOTXmlHelper.obtainGOTElement();
			// For each entity type a map of documents is layered: base solution first, then each
			// plugin, then the extension. A later put replaces an earlier one with the same key,
			// so the extension's version of a document wins over a plugin's, and a plugin's wins
			// over the base.
			EntityType.stream().forEach(entityType -> {
				Map<String, String> documentMap = new HashMap<>();
				documentMap.putAll(solutionDefinition.getEntityDocumentMap(entityType));
				solutionPlugins.forEach(solutionPlugin -> {
					documentMap.putAll(solutionPlugin.getEntityDocumentMap(entityType));
					// mergeSolutionPluginIncrement runs on the same map right after each plugin's
					// documents are added, so it sees the base and all earlier plugins.
					solutionDefinition.mergeSolutionPluginIncrement(documentMap, solutionPlugin);
				});
				documentMap.putAll(solutionExtension.getEntityDocumentMap(entityType));
				Element entitysElement = (Element) solutionGOTElement
						.selectSingleNode(entityType.getEntityTypeXPath());
				// Each document is parsed and written into the type's container in the composed
				// model. Any existing element with the same tag name and id is removed first, so
				// each id appears at most once.
				documentMap.values().stream().map(FileUtils::parseStringToDocument).forEach(entityDocument -> {
					String entityId = entityDocument.getRootElement().attributeValue("id");
					Element entityElement = (Element) entitysElement.selectSingleNode(String.format("./%s[@id='%s']",
							entityDocument.getRootElement().getName(), entityId));
					if (entityElement != null) {
						entitysElement.remove(entityElement);
					}
					// detach removes the root from its parsed document. dom4j refuses to add a
					// node that still has a parent.
					entitysElement.add(entityDocument.getRootElement().detach());
				});
			});
			// 应用增量合成后联想校验
			Map<EntityType, Map<String, Map<String, String>>> solutionRefError = new ConcurrentHashMap<>();
			// The type loop and the entity loop both run as parallel streams. Results therefore go
			// into ConcurrentHashMap instances, and only the maps keyed per entity and per type
			// are written.
			EntityType.stream().parallel().forEach(entityType -> {
				Map<String, Map<String, String>> entityRefError = new ConcurrentHashMap<>();
				Element entitysElement = (Element) solutionGOTElement
						.selectSingleNode(entityType.getEntityTypeXPath());
				List<Element> entityElements = entitysElement.elements(entityType.name());
				entityElements.parallelStream().forEach(entityElement -> {
					StringBuilder errorMessage = new StringBuilder();
					// 查询所有定义了refentityid属性的属性
					List<Element> refPropertys = entityElement.selectNodes(".//*[@refentityid]");
					for (Element refProperty : refPropertys) {
						// The host is the property's grandparent. When it is the entity itself,
						// messages say "entity property"; otherwise they name the host's tag and
						// name attribute. For Entity/Properties/Property the grandparent is the
						// entity.
						Element refPropertyHostElement = refProperty.getParent().getParent();
						// 根据关联实体编号获取关联实体元素
						String refentityid = refProperty.attributeValue("refentityid");
						String refEntityXPath = GOTHelper.getEntityType(refentityid)
								.getEntityXPathById(refentityid);
						Element refEntity = null;
						// Ids containing a dot are looked up in the composed model. Ids without a
						// dot are looked up in the base model through GOTManager. For example, a.B
						// is resolved in the composed model and B in GOTManager.
						if (refentityid.contains(".")) {
							refEntity = (Element) solutionGOTElement.selectSingleNode(refEntityXPath);
						} else {
							GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class)
									.getEntity(refentityid);
							if (entity != null) {
								refEntity = FileUtils.parseStringToDocument(entity.getEntityXml())
										.getRootElement();
							}
						}
						// 方案层找不到找数字底座
						// 实体关联实体必须存在
						if (refEntity == null) {
							// A reference that resolves nowhere always produces an error,
							// whichever kind of host holds it.
							if (refPropertyHostElement == entityElement) {
								errorMessage
										.append(String.format("实体属性【%s】关联实体节点【%s】不存在",
												refProperty.elementText("Name"), refentityid))
										.append(System.lineSeparator());
							} else {
								errorMessage
										.append(String.format("内部节点【%s %s】属性【%s】关联实体节点【%s】不存在",
												refPropertyHostElement.getName(),
												refPropertyHostElement.attributeValue("name"),
												refProperty.elementText("Name"), refentityid))
										.append(System.lineSeparator());
							}
						} else {
							// 判断关联实体是否定义了refinnerid属性，如果没有这判断实体名称是否匹配
							if (refProperty.attribute("refinnerid") == null) {
								// Without refinnerid, the referenced entity's name attribute must
								// equal the property's Value text exactly.
								if (!refEntity.attributeValue("name")
										.equals(refProperty.elementText("Value"))) {
									if (refPropertyHostElement == entityElement) {
										errorMessage
												.append(String.format(
														"实体属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致",
														refProperty.elementText("Name"),
														refProperty.elementText("Value"), refEntity.getName(),
														refentityid, refEntity.attributeValue("name")))
												.append(System.lineSeparator());
									} else {
										errorMessage
												.append(String.format(
														"内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致",
														refPropertyHostElement.getName(),
														refPropertyHostElement.attributeValue("name"),
														refProperty.elementText("Name"),
														refProperty.elementText("Value"), refEntity.getName(),
														refentityid, refEntity.attributeValue("name")))
												.append(System.lineSeparator());
									}
								}
							} else {
								// 获取实体内部节点
								String refinnerid = refProperty.attributeValue("refinnerid");
								// With refinnerid, some descendant of the referenced entity must
								// carry that id. Its name attribute is then compared with Value.
								Element refInnerElement = (Element) refEntity
										.selectSingleNode(String.format(".//*[@id='%s']", refinnerid));
								// 实体内部节点需存在
								if (refInnerElement == null) {
									if (refPropertyHostElement == entityElement) {
										errorMessage.append(String.format("实体属性【%s】关联实体内部节点【%s %s】不存在",
												refProperty.elementText("Name"), refentityid, refinnerid));
									} else {
										errorMessage.append(String.format(
												"内部节点【%s %s】属性【%s】关联实体内部节点【%s %s】不存在",
												refPropertyHostElement.getName(),
												refPropertyHostElement.attributeValue("name"),
												refProperty.elementText("Name"), refentityid, refinnerid));
									}
								} else {
									// 内部节点名称应一致
									if (!refInnerElement.attributeValue("name")
											.equals(refProperty.elementText("Value"))) {
										// 如果关联是数据类型，检查一下组件数据类型数组元素名称是否匹配
										boolean valueMatch = true;
										// A name mismatch is accepted in two component cases. The
										// first is a TableField of type Component, where Value may
										// be <fieldName>.<itemName> for a DataTypeArrayItem of the
										// field's Extends data type. For example, field addr with
										// an item city accepts addr.city.
										if ("TableField".equals(refInnerElement.getName())
												&& "Component".equals(
														refInnerElement.attributeValue("type"))) {
											Element extendsDataType = null;
											// The Extends data type id follows the same dot rule
											// as refentityid: composed model when it contains a
											// dot, GOTManager otherwise.
											String extendsDataTypeId = GOTDom4jUtils
													.getPropertyRefEntityId(refInnerElement, "Extends");
											String xpath = EntityType.DataType
													.getEntityXPathById(extendsDataTypeId);
											if (extendsDataTypeId.contains(".")) {
												extendsDataType = (Element) solutionGOTElement
														.selectSingleNode(xpath);
											} else {
												GOT_Entity entity = ObjectContainer
														.getInstance(GOTManager.class)
														.getEntity(extendsDataTypeId);
												if (entity != null) {
													extendsDataType = FileUtils
															.parseStringToDocument(entity.getEntityXml())
															.getRootElement();
												}
											}
											// If the Extends data type cannot be found, valueMatch
											// keeps its initial true and the mismatch is not
											// reported.
											if (extendsDataType != null) {
												// The dotted form is accepted only when the host is
												// a FormDataSourceField, FormDataSourceRelationItem
												// or FormItem. Any other host makes the mismatch an
												// error.
												if ("FormDataSourceField".equals(
														refProperty.getParent().getParent().getName())
														|| "FormDataSourceRelationItem".equals(refProperty
																.getParent().getParent().getName())
														|| "FormItem".equals(refProperty.getParent().getParent()
																.getName())) {
													List<Element> dataTypeArrayItems = extendsDataType
															.selectNodes("./DataTypeArray/DataTypeArrayItem");
													valueMatch = dataTypeArrayItems.stream().anyMatch(
															dataTypeArrayItem -> {
																String name = String.format("%s.%s",
																		refInnerElement.attributeValue("name"),
																		dataTypeArrayItem.attributeValue("name"));
																return name.equals(
																		refProperty.elementText("Value"));
															});
												} else {
													valueMatch = false;
												}
											}
										} else if ("DataType".equals(refInnerElement.getName())
												&& "Component".equals(
														refInnerElement.attributeValue("type"))) {
											// The second case is a DataType of type Component,
											// where the dotted form is accepted only when the host
											// is a FormItem. The items are taken from the inner
											// node itself.
											if ("FormItem".equals(refProperty.getParent().getParent().getName())) {
												List<Element> dataTypeArrayItems = refInnerElement
														.selectNodes("./DataTypeArray/DataTypeArrayItem");
												valueMatch = dataTypeArrayItems.stream().anyMatch(
														dataTypeArrayItem -> {
															String name = String.format("%s.%s",
																	refInnerElement.attributeValue("name"),
																	dataTypeArrayItem.attributeValue("name"));
															return name.equals(refProperty.elementText("Value"));
														});
											} else {
												valueMatch = false;
											}
										} else {
											// Any other mismatch between the inner node's name and
											// Value is an error.
											valueMatch = false;
										}
										if (!valueMatch) {
											if (refPropertyHostElement == entityElement) {
												errorMessage.append(String.format(
														"实体属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
														refProperty.elementText("Name"),
														refProperty.elementText("Value"), refEntity.getName(),
														refentityid, refEntity.attributeValue("name"),
														refInnerElement.getName(), refinnerid,
														refInnerElement.attributeValue("name")))
														.append(System.lineSeparator());
											} else {
												errorMessage.append(String.format(
														"内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
														refPropertyHostElement.getName(),
														refPropertyHostElement.attributeValue("name"),
														refProperty.elementText("Name"),
														refProperty.elementText("Value"), refEntity.getName(),
														refentityid, refEntity.attributeValue("name"),
														refInnerElement.getName(), refinnerid,
														refInnerElement.attributeValue("name")))
														.append(System.lineSeparator());
											}
										}
									}
								}
							}
						}
					}
					// Each failing entity records its messages and the layers it was created and
					// last modified in, keyed by entity id.
					if (errorMessage.length() > 0) {
						Map<String, String> errorMap = new HashMap<>();
						errorMap.put("message", errorMessage.toString());
						errorMap.put("createdLayer", GOTDom4jUtils.getCreatedLayer(entityElement));
						errorMap.put("modifiedLayer", GOTDom4jUtils.getModifiedLayer(entityElement));
						entityRefError.put(entityElement.attributeValue("id"), errorMap);
					}
				});
				if (!entityRefError.isEmpty()) {
					solutionRefError.put(entityType, entityRefError);
				}
			});
			// The whole error tree is serialized to JSON and carried as the message of the cause.
			// The exception is thrown before the application is stopped, so a rejected extension
			// leaves it running.
			if (!solutionRefError.isEmpty()) {
				throw new ERPException(ERROR, "升级资源文件与当前运行环境不兼容",
						new IllegalArgumentException(JSONObject.toJSONString(solutionRefError)));
			}
		} catch (IOException e) {
			// An IOException while resolving the extension, solution or plugins aborts before
			// anything is stopped.
			throw new ERPException(ERROR, String.format("解析扩展文件错误：%s", extensionFile.getAbsolutePath()),
					e);
		}
		// 应用正在运行的停用
		boolean running = application.isRuning();
		// The application is stopped only after the composed model has passed the reference check.
		if (running) {
			unloadLocalApp(applicationId);
		}
		// 初始化扩展层
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("ext")) {
			// The ext layer definition and the layer itself are created only when no ext layer
			// exists yet.
			ObjectContainer.getInstance(LayerDefinationManager.class).initExntensionLayerDefination();
			ObjectContainer.getInstance(LayerManager.class).initSolutionExntensionLayer();
		}
		// 构建应用扩展变更之前的数据字典定义
		DatadictionaryBuild sourceBuild = DatadictionaryBuild.create();
		// The before state is the package plus installed plugins, with no extension, since an
		// existing extension file was refused above.
		File applicationFile = registryManager.getLocalAppPackagePath(applicationId);
		sourceBuild.setApplicationFile(applicationFile);
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			sourceBuild.addPluginFile(solutionPluginFile);
		}
		Datadictionary sourceDatadictionary = sourceBuild.build();
		// 构建添加应用扩展之后的数据字典定义
		DatadictionaryBuild targetBuild = DatadictionaryBuild.create();
		targetBuild.setApplicationFile(applicationFile);
		for (File solutionPluginFile : solutionPluginFiles) {
			targetBuild.addPluginFile(solutionPluginFile);
		}
		// The after state adds the new extension, so the merge sees only what the extension adds
		// or changes.
		targetBuild.setExtensionFile(extensionFile);
		Datadictionary targetDatadictionary = targetBuild.build();
		// 比较变更之前与之后的数据字典定义差异，并变更数据库结构
		mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		// 保存应用扩展文件
		try {
			if (solutionExtensionPath.exists()) {
				solutionExtensionPath.delete();
			}
			// The file is stored through the repository under /ext/<appId>.app.ext.
			ObjectContainer.getInstance(LayerRespository.class).putItem(
					String.format("/ext/%s", solutionExtensionPath.getName()),
					Files.readAllBytes(extensionFile.toPath()));
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
		}
		// 重新启用应用
		if (running) {
			// The application is reloaded only if it was running before the install.
			loadLocalApp(applicationId);
		}
	}

	/**
	 * Checks that the file exists, is a readable file named *.app.ext, and has the required zip
	 * entries. Also checks that Extension.xml names this application as its solutionName. Every
	 * failure is an ApplicationException, except a null file.
	 */
	private void validateSolutionExtensionFile(String applicationId, File extensionFile) {
		Objects.requireNonNull(extensionFile, "应用扩展文件不允许为空");
		if (!extensionFile.exists() || !extensionFile.isFile()) {
            throw new ApplicationException(String.format("应用%s扩展文件不存在：%s", applicationId, extensionFile.getName()));
		}
		if (!extensionFile.getName().endsWith(".app.ext")) {
            throw new ApplicationException(String.format("无效的应用扩展文件格式：%s", extensionFile.getName()));
		}
		if (!extensionFile.canRead()) {
            throw new ApplicationException(String.format("应用扩展文件无法解析：%s", extensionFile.getName()));
		}
		// 扩展文件结构检查
        try (ZipFile zipFile = new ZipFile(extensionFile)) {
            // 模型文件是否存在
            if (zipFile.getEntry("model/" + applicationId + ".got") == null) {
                // For an id of crm the zip must contain model/crm.got, binary/crm.ext.jar and the
                // directory entry binary/lib/. A zip without an explicit directory entry fails the
                // last check even if it has files under binary/lib/.
                throw new ApplicationException(String.format("应用扩展包%s结构错误，缺少有效的模型文件", extensionFile.getName()));
            }
            // 代码文件是否存在
            if (zipFile.getEntry("binary/" + applicationId + ".ext.jar") == null) {
                throw new ApplicationException(String.format("应用扩展包%s结构错误，缺少有效的代码文件", extensionFile.getName()));
            }
            // 依赖库目录是否存在
            if (zipFile.getEntry("binary/lib/") == null) {
                throw new ApplicationException(String.format("应用扩展包%s结构错误，缺少有效的代码文件", extensionFile.getName()));
            }
        } catch (IOException e) {
            throw new ApplicationException(String.format("应用%s扩展包文件%s解析错误", applicationId, extensionFile.getName()), e);
        }
        // The zip is opened a second time to parse Extension.xml. The parser's stream is released
        // when this ZipFile closes.
        try (ZipFile zip = new ZipFile(extensionFile)) {
            ZipEntry entry = zip.getEntry("Extension.xml");
            if (entry == null) {
                throw new ApplicationException(String.format("应用扩展包结构错误，缺少配置文件%s", "Extension.xml"));
            }
            SAXReader reader = createSAXReader();
            Document document = reader.read(zip.getInputStream(entry));
            // A missing solutionName element yields null, which fails equals, so the extension is
            // rejected.
            if (!applicationId.equals(document.getRootElement().elementText("solutionName"))) {
                throw new ApplicationException(
                        String.format("应用扩展包应用编号不匹配：%s，%s", applicationId, document.getRootElement().elementText("solutionName")));
            }
        } catch (IOException | DocumentException e) {
            throw new ApplicationException(String.format("解析应用扩展包错误：%s", extensionFile.getName()), e);
        }
    }

    /**
     * Updates any combination of the application package, plugins and extension in one call. The
     * new combination is composed and fully reference-checked first. Then the application is
     * stopped, the database is migrated from the installed files to the new set, the new files are
     * stored, the registry entry is updated, and the application is reloaded if it was running.
     */
    @Override
    public void updateApplication(String applicationId, File applicationFile, Collection<File> applicationPluginFiles,
			File applicationExtensionFile) {
		// 如果是本地应用存在则做应用升级，校验通过后停用应用
		ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);
		if (StringUtils.isBlank(applicationId)) {
			throw new ERPException("应用编号不允许为空");
		}
		if (!applicationRegistry.isRegistered(applicationId)) {
			throw new ERPException(String.format("应用未安装【%s】", applicationId));
		}
		// At least one of the three inputs must be given. An empty plugin collection counts as
		// absent.
		if (applicationFile == null && (applicationPluginFiles == null || applicationPluginFiles.isEmpty())
				&& applicationExtensionFile == null) {
			throw new ERPException("更新文件不允许为空");
		}
		// 应用文件校验
		ApplicationImpl application = null;
		// The registered application is loaded only when a new package is given. It stays null
		// otherwise, and is used further down only under the same condition.
		if (applicationFile != null) {
			validateApplicationFile(applicationFile);
			// 应用文件与升级应用相互匹配才可以升级，包括应用编号
			Element applicationDescription = readApplicationDescription(applicationFile);
			String id = applicationDescription.elementText("id");
			// The package's descriptor id must equal the id being updated, so one application
			// cannot be overwritten with another's package.
			if (!applicationId.equals(id)) {
				throw new ERPException(String.format("应用文件【%s】与更新应用【%s】不匹配：%s", id, applicationId,
						applicationFile.getName()));
			}
			// 已安装的应用类型与升级包类型相同
			application = (ApplicationImpl) applicationRegistry.loadApplication(applicationId);
			if (application.getType() != Application.Type.Local) {
				throw new ERPException(ERROR, String.format("已注册应用%s类型错误，无法升级", applicationId));
			}
		}
		// 应用插件文件校验
		if (applicationPluginFiles != null && !applicationPluginFiles.isEmpty()) {
			// Each uploaded plugin must belong to this application. The first invalid plugin
			// aborts the update before anything changes.
			applicationPluginFiles.forEach(applicationPluginFile -> {
				validateSolutionPluginPackageFile(applicationId, applicationPluginFile);
			});
		}
		// 应用扩展文件校验
		if (applicationExtensionFile != null) {
			validateSolutionExtensionFile(applicationId, applicationExtensionFile);
		}
		// 数据字典合成测试
		Map<EntityType, Map<String, String>> targetSolutionDocuments = new HashMap<>();
		// The base solution is the new package when given, otherwise the installed one. Either
		// way, the composition reflects the state after the update.
		SolutionDefinition solutionDefinition;
		try {
			if (applicationFile == null) {
				File applicationPackageFile = applicationRegistry.getLocalAppPackagePath(applicationId);
				solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolution(applicationPackageFile);
			} else {
				solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolution(applicationFile);
			}
		} catch (IOException e) {
			// With no new package, the error names the application id, because there is no file
			// name to report.
			throw new ERPException(ERROR, String.format("解析应用文件错误：%s", applicationFile == null ? applicationId : applicationFile.getName()), e);
		}

		// 新版本应用存在不会删除的
		EntityType.stream().forEach(entityType -> {
			// Each type's documents are copied, so the putAll calls below do not change the
			// definition's own maps.
			Map<String, String> documentMap = solutionDefinition.getEntityDocumentMap(entityType);
			targetSolutionDocuments.put(entityType, new HashMap<>(documentMap));
		});
		// 合成之前的
		Map<String, SolutionPluginDefinition> solutionPluginDefinitions = new HashMap<>();
		// 新增的应用插件
		if (applicationPluginFiles != null) {
			// Uploaded plugins are keyed by definition name. If two uploads share a name, the
			// later one in iteration order wins.
			for (File applicationPluginFile : applicationPluginFiles) {
				try {
					SolutionPluginResolver solutionPluginResolver = ObjectContainer
							.getInstance(SolutionPluginResolver.class);
					SolutionPluginDefinition solutionPluginDefinition = solutionPluginResolver
							.resolveSolutionPlugin(applicationPluginFile);
					solutionPluginDefinitions.put(solutionPluginDefinition.getName(), solutionPluginDefinition);
				} catch (IOException e) {
					throw new ERPException(ERROR, String.format("解析应用插件错误：%s", applicationPluginFile.getName()), e);
				}
			}
		}
		// 存在的应用插件
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			try {
				SolutionPluginResolver solutionPluginResolver = ObjectContainer
						.getInstance(SolutionPluginResolver.class);
				SolutionPluginDefinition solutionPluginDefinition = solutionPluginResolver
						.resolveSolutionPlugin(solutionPluginFile);
				// Installed plugins are added only if no uploaded plugin has the same name. With
				// installed A and B and an uploaded B', the composition uses A and B'.
				if (!solutionPluginDefinitions.containsKey(solutionPluginDefinition.getName())) {
					solutionPluginDefinitions.put(solutionPluginDefinition.getName(), solutionPluginDefinition);
				}
			} catch (IOException e) {
				throw new ERPException(ERROR, String.format("解析应用插件错误：%s", solutionPluginFile.getName()), e);
			}
		}
		// 存在的应用插件，需要使用新版应用层的实体和插件相应图层的文档替换
		solutionPluginDefinitions.entrySet().forEach(entry -> {
			// For each plugin, its documents overlay each type's map and then its increment is
			// merged. The order between plugins follows HashMap iteration.
			EntityType.stream().forEach(entityType -> {
				Map<String, String> documentMap = entry.getValue().getEntityDocumentMap(entityType);
				if (documentMap != null && !documentMap.isEmpty()) {
					targetSolutionDocuments.get(entityType).putAll(documentMap);
				}
				// The increment is merged even when the plugin defines no documents of this type.
				solutionDefinition.mergeSolutionPluginIncrement(targetSolutionDocuments.get(entityType),
						entry.getValue());
			});
		});
		// 应用扩展文件一致性校验
		SolutionExtensionDefinition solutionExtensionDefinition = null;
		// An uploaded extension replaces the installed one in the composition. Without an upload,
		// the installed extension is used when its file exists.
		if (applicationExtensionFile == null) {
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
					.getInstance(SolutionExtensionLocator.class);
			File solutionExtensionFile = solutionExtensionLocator.getSolutionExtensionFile(applicationId);
			if (solutionExtensionFile != null && solutionExtensionFile.exists()) {
				try {
					solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionResolver.class)
							.resolveSolutionExtension(solutionExtensionFile);
				} catch (IOException e) {
					throw new ERPException(ERROR, String.format("应用扩展解析错误：%s", solutionExtensionFile.getName()),
							e);
				}
			}
		} else {
			try {
				solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionResolver.class)
						.resolveSolutionExtension(applicationExtensionFile);
			} catch (IOException e) {
				throw new ERPException(ERROR, String.format("应用扩展解析错误：%s", applicationExtensionFile.getName()),
						e);
			}
		}
		if (solutionExtensionDefinition != null) {
			EntityType[] entityTypes = EntityType.values();
			for (EntityType entityType : entityTypes) {
				Map<String, String> documentMap = solutionExtensionDefinition.getEntityDocumentMap(entityType);
				// Extension documents are layered last, so they win over the base and plugin
				// versions of the same key.
				targetSolutionDocuments.get(entityType).putAll(documentMap);
			}
		}
		/**
		 * 应用增量合成完成，进行联想测试
		 */
		Element solutionGOTElement = GOTXmlHelper.obtainGOTElement();
		// Elements are matched by the entity type name and the map key used as id, and are
		// replaced in the composed model.
		targetSolutionDocuments.entrySet().forEach(entry -> {
			Element entitysElement = (Element) solutionGOTElement.selectSingleNode(entry.getKey().getEntityTypeXPath());
			entry.getValue().entrySet().forEach(entityEntry -> {
				Element entityElement = (Element) entitysElement.selectSingleNode(
						String.format("./%s[@id='%s']", entry.getKey().name(), entityEntry.getKey()));
				if (entityElement != null) {
					entitysElement.remove(entityElement);
				}
				Document document = FileUtils.parseStringToDocument(entityEntry.getValue());
				entitysElement.add(document.getRootElement().detach());
			});
		});
		// 应用增量合成后联想校验
		Map<EntityType, Map<String, String>> solutionRefError = new ConcurrentHashMap<>();
		// Runs the same reference rules as installApplicationExtension, with three differences.
		// Each entity's error value is just the message text. A TableField's Extends type without
		// a dot is looked up with getDataType. The dotted component form is accepted only under
		// FormDataSourceField or FormItem hosts.
		EntityType.stream().parallel().forEach(entityType -> {
			Map<String, String> entityRefError = new ConcurrentHashMap<>();
			Element entitysElement = (Element) solutionGOTElement.selectSingleNode(entityType.getEntityTypeXPath());
			List<Element> entityElements = entitysElement.elements(entityType.name());
			entityElements.parallelStream().forEach(entityElement -> {
				StringBuilder errorMessage = new StringBuilder();
				// 查询所有定义了refentityid属性的属性
				List<Element> refPropertys = entityElement.selectNodes(".//*[@refentityid]");
				for (Element refProperty : refPropertys) {
					Element refPropertyHostElement = refProperty.getParent().getParent();
					// 根据关联实体编号获取关联实体元素
					String refentityid = refProperty.attributeValue("refentityid");
					String refEntityXPath = GOTHelper.getEntityType(refentityid).getEntityXPathById(refentityid);
					Element refEntity = null;
					// Ids containing a dot resolve in the composed model, others in GOTManager.
					if (refentityid.contains(".")) {
						refEntity = (Element) solutionGOTElement.selectSingleNode(refEntityXPath);
					} else {
						GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
						if (entity != null) {
							refEntity = FileUtils.parseStringToDocument(entity.getEntityXml()).getRootElement();
						}
					}
					// 方案层找不到找数字底座
					// 实体关联实体必须存在
					if (refEntity == null) {
						if (refPropertyHostElement == entityElement) {
							errorMessage.append(String.format("实体属性【%s】关联实体节点【%s】不存在",
									refProperty.elementText("Name"), refentityid)).append(System.lineSeparator());
						} else {
							errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体节点【%s】不存在",
									refPropertyHostElement.getName(),
									refPropertyHostElement.attributeValue("name"), refProperty.elementText("Name"),
									refentityid)).append(System.lineSeparator());
						}
					} else {
						// 判断关联实体是否定义了refinnerid属性，如果没有这判断实体名称是否匹配
						if (refProperty.attribute("refinnerid") == null) {
							if (!refEntity.attributeValue("name").equals(refProperty.elementText("Value"))) {
								if (refPropertyHostElement == entityElement) {
									errorMessage.append(
											String.format("实体属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致",
													refProperty.elementText("Name"),
													refProperty.elementText("Value"), refEntity.getName(),
													refentityid, refEntity.attributeValue("name")))
											.append(System.lineSeparator());
								} else {
									errorMessage.append(
											String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致",
													refPropertyHostElement.getName(),
													refPropertyHostElement.attributeValue("name"),
													refProperty.elementText("Name"),
													refProperty.elementText("Value"), refEntity.getName(),
													refentityid, refEntity.attributeValue("name")))
											.append(System.lineSeparator());
								}
							}
						} else {
							// 获取实体内部节点
							String refinnerid = refProperty.attributeValue("refinnerid");
							Element refInnerElement = (Element) refEntity
									.selectSingleNode(String.format(".//*[@id='%s']", refinnerid));
							// 实体内部节点需存在
							if (refInnerElement == null) {
								if (refPropertyHostElement == entityElement) {
									errorMessage.append(String.format("实体属性【%s】关联实体内部节点【%s %s】不存在",
											refProperty.elementText("Name"), refentityid, refinnerid));
								} else {
									errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体内部节点【%s %s】不存在",
											refPropertyHostElement.getName(),
											refPropertyHostElement.attributeValue("name"),
											refProperty.elementText("Name"), refentityid, refinnerid));
								}
							} else {
								// 内部节点名称应一致
								if (!refInnerElement.attributeValue("name")
										.equals(refProperty.elementText("Value"))) {
									// 如果关联是数据类型，检查一下组件数据类型数组元素名称是否匹配
									boolean valueMatch = true;
									if ("TableField".equals(refInnerElement.getName())
											&& "Component".equals(refInnerElement.attributeValue("type"))) {
										Element extendsDataType = null;
										String extendsDataTypeId = GOTDom4jUtils
												.getPropertyRefEntityId(refInnerElement, "Extends");
										String xpath = EntityType.DataType.getEntityXPathById(extendsDataTypeId);
										// When the Extends data type is not found in either place,
										// the mismatch is accepted because valueMatch stays true.
										if (extendsDataTypeId.contains(".")) {
											extendsDataType = (Element) solutionGOTElement
													.selectSingleNode(xpath);
										} else {
											GOT_DataType dataType = ObjectContainer
													.getInstance(GOTManager.class)
													.getDataType(extendsDataTypeId);
											if (dataType != null) {
												extendsDataType = FileUtils
														.parseStringToDocument(dataType.getEntityXml())
														.getRootElement();
											}
										}
										if (extendsDataType != null) {
											if ("FormDataSourceField"
													.equals(refProperty.getParent().getParent().getName())
													|| "FormItem".equals(
															refProperty.getParent().getParent().getName())) {
												List<Element> dataTypeArrayItems = extendsDataType
														.selectNodes(
																"./DataTypeArray/DataTypeArrayItem");
												valueMatch = dataTypeArrayItems.stream()
														.anyMatch(dataTypeArrayItem -> {
															String name = String.format("%s.%s",
																	refInnerElement
																			.attributeValue("name"),
																	dataTypeArrayItem.attributeValue("name"));
															return name
																	.equals(refProperty.elementText("Value"));
														});
											} else {
												valueMatch = false;
											}
										}
									} else if ("DataType".equals(refInnerElement.getName())
											&& "Component".equals(refInnerElement.attributeValue("type"))) {
										if ("FormItem".equals(refProperty.getParent().getParent().getName())) {
											List<Element> dataTypeArrayItems = refInnerElement
													.selectNodes("./DataTypeArray/DataTypeArrayItem");
											valueMatch = dataTypeArrayItems.stream()
													.anyMatch(dataTypeArrayItem -> {
														String name = String.format("%s.%s",
																refInnerElement.attributeValue("name"),
																dataTypeArrayItem.attributeValue("name"));
														return name.equals(refProperty.elementText("Value"));
													});
										} else {
											valueMatch = false;
										}
									} else {
										valueMatch = false;
									}
									if (!valueMatch) {
										if (refPropertyHostElement == entityElement) {
											errorMessage.append(String.format(
													"实体属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
													refProperty.elementText("Name"),
													refProperty.elementText("Value"), refEntity.getName(),
													refentityid, refEntity.attributeValue("name"),
													refInnerElement.getName(), refinnerid,
													refInnerElement.attributeValue("name")))
													.append(System.lineSeparator());
										} else {
											errorMessage.append(String.format(
													"内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
													refPropertyHostElement.getName(),
													refPropertyHostElement.attributeValue("name"),
													refProperty.elementText("Name"),
													refProperty.elementText("Value"), refEntity.getName(),
													refentityid, refEntity.attributeValue("name"),
													refInnerElement.getName(), refinnerid,
													refInnerElement.attributeValue("name")))
													.append(System.lineSeparator());
										}
									}
								}
							}
						}
					}
				}
				// Entities with no messages are left out, so an empty map means the composition
				// passed.
				if (errorMessage.length() > 0) {
					entityRefError.put(entityElement.attributeValue("id"), errorMessage.toString());
				}
			});
			if (!entityRefError.isEmpty()) {
				solutionRefError.put(entityType, entityRefError);
			}
		});
		// Thrown before the application is stopped, so a failed check leaves the application and
		// its files as they were.
		if (!solutionRefError.isEmpty()) {
			throw new ERPException(ERROR, "升级资源文件与当前运行环境不兼容",
					new IllegalArgumentException(JSONObject.toJSONString(solutionRefError)));
		}
		// 应用更新，停用应用，解卸载部署更新
		boolean running = applicationRegistry.isRuning(applicationId);
		// The running state comes from the registry, and the application is unloaded before the
		// schema merge.
		if (running) {
			unloadLocalApp(applicationId);
		}
		// 构建升级前后的数据字典定义并修改数据库结构
		DatadictionaryBuild sourceBuild = DatadictionaryBuild.create();
		// The before state is exactly what is installed: package, all plugin files, and the
		// extension if its file exists.
		File sourceSolutionFile = applicationRegistry.getLocalAppPackagePath(applicationId);
		sourceBuild.setApplicationFile(sourceSolutionFile);
		Collection<File> sourcePluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		sourcePluginFiles.forEach(sourcePluginFile -> {
			sourceBuild.addPluginFile(sourcePluginFile);
		});
		File sourceExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionFile(applicationId);
		if (sourceExtensionFile != null && sourceExtensionFile.exists()) {
			sourceBuild.setExtensionFile(sourceExtensionFile);
		}
		DatadictionaryBuild targetBuild = DatadictionaryBuild.create();
		if (applicationFile != null) {
			targetBuild.setApplicationFile(applicationFile);
		} else {
			targetBuild.setApplicationFile(sourceSolutionFile);
		}
		// The after plugins are all uploads plus installed plugins whose file name matches no
		// upload's file name. For example, installed a.plugin and b.plugin with an upload of
		// b.plugin gives the installed a.plugin and the uploaded b.plugin.
		if (applicationPluginFiles != null && applicationPluginFiles.size() > 0) {
			applicationPluginFiles.forEach(applicationPluginFile -> {
				targetBuild.addPluginFile(applicationPluginFile);
			});
			sourcePluginFiles.stream()
					.filter(pluginFile -> !applicationPluginFiles.stream().anyMatch(targetPluginFile -> {
						return targetPluginFile.getName().equals(pluginFile.getName());
					})).forEach(pluginFile -> {
						targetBuild.addPluginFile(pluginFile);
					});
		} else {
			sourcePluginFiles.forEach(sourcePluginFile -> {
				targetBuild.addPluginFile(sourcePluginFile);
			});
		}
		// An uploaded extension replaces the installed one. Without an upload, the installed
		// extension, if present, carries over unchanged.
		if (applicationExtensionFile != null) {
			targetBuild.setExtensionFile(applicationExtensionFile);
		} else if (sourceExtensionFile != null && sourceExtensionFile.exists()) {
			targetBuild.setExtensionFile(sourceExtensionFile);
		}
		// Database changes are made before any new file is stored. If the merge throws, the
		// installed files stay as they were and the application stays unloaded.
		mergeDBSchema(sourceBuild.build(), targetBuild.build());

		// 保存更新后的应用文件并更新注册信息
		if (applicationFile != null) {
			Element applicationDescription = readApplicationDescription(applicationFile);
			// The new package overwrites the installed one under the same repository key,
			// /app/<installed package name>.
			File target = applicationRegistry.getLocalAppPackagePath(application.getId());
			try {
				ObjectContainer.getInstance(LayerRespository.class).putItem(String.format("/app/%s", target.getName()),
						Files.readAllBytes(applicationFile.toPath()));
			} catch (IOException e) {
				throw new ERPException(ERROR, String.format("更新应用文件资源错误：%s", target.getAbsolutePath()), e);
			}
			// Only the name and version are copied from the new descriptor. The id, type and
			// install date keep their registered values.
			application.setName(applicationDescription.elementText("name"));
			application.setVersion(applicationDescription.elementText("version"));
			applicationRegistry.updateApplication(application);
		}
		// 应用插件更新
		if (applicationPluginFiles != null) {
			applicationPluginFiles.forEach(applicationPluginFile -> {
				SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
				// Plugins are stored under the uploaded file name. This differs from
				// installApplicationPlugin, which uses the definition name.
				File solutionPluginPath = new File(solutionPluginLocator.getSolutionPluginsRoot(),
						applicationId + "/" + applicationPluginFile.getName());
				try {
					if (solutionPluginPath.exists()) {
						solutionPluginPath.delete();
					}
					ObjectContainer.getInstance(LayerRespository.class).putItem(
							String.format("/plg/%s/%s", applicationId, solutionPluginPath.getName()),
							Files.readAllBytes(applicationPluginFile.toPath()));
				} catch (IOException e) {
					throw new ApplicationException(String.format("安装应用%s插件错误", applicationId), e);
				}
			});
		}
		// 应用扩展更新
		if (applicationExtensionFile != null) {
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
					.getInstance(SolutionExtensionLocator.class);
			// The uploaded extension is stored as <appId>.app.ext, replacing any existing one.
			File solutionExtensionPath = new File(solutionExtensionLocator.getSolutionExtensionsRoot(),
					applicationId + ".app.ext");
			try {
				if (solutionExtensionPath.exists()) {
					solutionExtensionPath.delete();
				}
				ObjectContainer.getInstance(LayerRespository.class).putItem(
						String.format("/ext/%s", solutionExtensionPath.getName()),
						Files.readAllBytes(applicationExtensionFile.toPath()));
			} catch (IOException e) {
				throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
			}
		}
		// 解除部署后重新启用应用
		if (running) {
			// The application is reloaded only if it was running before the update.
			loadLocalApp(applicationId);
		}
	}

	/**
	 * Removes a local application completely. It stops the application, migrates the database from
	 * the full installed set (package, plugins and extension) to an empty dictionary, deletes the
	 * stored files, and finally unregisters the id.
	 */
	@Override
	public void uninstallApplication(String applicationId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		// 卸载应用是否已经安装
		if (application == null) {
			throw new ERPException(ERROR, String.format("卸载失败：应用%s未安装", applicationId));
		}
		// 卸载指定类型的应用
		if (application.getType() != Application.Type.Local) {
			// Only Local applications can be uninstalled. Other types are refused before anything
			// changes.
			throw new ERPException("应用类型不支持卸载");
		}
		// 应用正在运行的停用
		if (application.isRuning()) {
			unloadLocalApp(applicationId);
		}
		// 构建卸载应用之前的数据字典定义
		DatadictionaryBuild sourceBuild = DatadictionaryBuild.create();
		File applicationFile = registryManager.getLocalAppPackagePath(applicationId);
		sourceBuild.setApplicationFile(applicationFile);
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			sourceBuild.addPluginFile(solutionPluginFile);
		}
		File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionFile(applicationId);
		if (solutionExtensionFile != null && solutionExtensionFile.exists()) {
			sourceBuild.setExtensionFile(solutionExtensionFile);
		}
		Datadictionary sourceDatadictionary = sourceBuild.build();
		// 构建卸载应用之后的数据字典定义
		Datadictionary targetDatadictionary = DatadictionaryBuild.create().build();
		// The target dictionary is built with no files at all, so the comparison covers every
		// table that the package, plugins and extension defined.
		mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		// 删除应用文件
		File localAppPackagePath = registryManager.getLocalAppPackagePath(applicationId);
		// The package is deleted through the repository, but plugin and extension files are
		// deleted directly on disk. None of the delete results are checked.
		ObjectContainer.getInstance(LayerRespository.class)
				.deleteItem(String.format("/app/%s", localAppPackagePath.getName()));
		// 删除应用插件文件
		for (File solutionPluginFile : solutionPluginFiles) {
			if (solutionPluginFile.isFile()) {
				solutionPluginFile.delete();
			}
		}
		// 删除应用扩展文件
		if (solutionExtensionFile != null && solutionExtensionFile.isFile()) {
			solutionExtensionFile.delete();
		}
		// 注销应用
		registryManager.removeApplication(applicationId);
	}

	/**
	 * Removes one plugin, identified by its file base name, from a local application. It stops the
	 * application, migrates the database from the installed set to the set without this plugin,
	 * deletes the plugin file through the repository, and reloads the application if it was
	 * running.
	 */
	@Override
	public void uninstallApplicationPlugin(String applicationId, String applicationPluginId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		// 判断应用是否已安装
		if (application == null) {
			throw new ApplicationException(String.format("应用%s未安装", applicationId));
		}
		// 判断应用状态
		if (application.getType() != Application.Type.Local) {
			throw new ApplicationException(String.format("应用%s所属类型不支持插件", applicationId));
		}
		// 插件文件不存在，无法卸载
		File sourceApplicationPluginFile = new File(
				ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot(),
				applicationId + "/" + applicationPluginId + ".plugin");
		// The plugin must exist at <pluginsRoot>/<appId>/<pluginId>.plugin. Otherwise nothing is
		// stopped or changed.
		if (!sourceApplicationPluginFile.exists()) {
			throw new ApplicationException(String.format("应用%s插件%s文件缺失，无法卸载", applicationId, applicationPluginId));
		}

		// 应用正在运行的停用
		boolean running = application.isRuning();
		if (running) {
			unloadLocalApp(applicationId);
		}
		// 构建应用插件变更之前的数据字典定义
		DatadictionaryBuild sourceBuild = DatadictionaryBuild.create();
		File applicationFile = registryManager.getLocalAppPackagePath(applicationId);
		sourceBuild.setApplicationFile(applicationFile);
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			sourceBuild.addPluginFile(solutionPluginFile);
		}
		File extensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionFile(applicationId);
		if (extensionFile != null && extensionFile.exists()) {
			sourceBuild.setExtensionFile(extensionFile);
		}
		Datadictionary sourceDatadictionary = sourceBuild.build();
		// 构建移除应用插件之后的数据字典定义
		DatadictionaryBuild targetBuild = DatadictionaryBuild.create();
		targetBuild.setApplicationFile(applicationFile);
		for (File solutionPluginFile : solutionPluginFiles) {
			// The after state drops every installed plugin whose base name equals
			// applicationPluginId and keeps all others.
			if (FilenameUtils.getBaseName(solutionPluginFile.getName()).equals(applicationPluginId)) {
				continue;
			} else {
				targetBuild.addPluginFile(solutionPluginFile);
			}
		}
		if (extensionFile != null && extensionFile.exists()) {
			targetBuild.setExtensionFile(extensionFile);
		}
		Datadictionary targetDatadictionary = targetBuild.build();
		// 比较变更之前与之后的数据字典定义差异，并变更数据库结构
		mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		// 删除应用插件文件
		ObjectContainer.getInstance(LayerRespository.class).deleteItem(
				String.format("/plg/%s/%s", applicationId, sourceApplicationPluginFile.getName()));
		// 重新启用应用
		if (running) {
			// Reloads only if the application was running before. An exception above leaves it
			// stopped.
			loadLocalApp(applicationId);
		}
	}

	/**
	 * Removes the extension of a local application. For a missing or non-local application it
	 * returns silently instead of throwing.
	 */
	@Override
	public void uninstallApplicationExtension(String applicationId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null || application.getType() != Application.Type.Local) {
			return;
		}
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Refuses unless the current layer is named ext, even before checking whether this
		// application has an extension.
		if (!layerDefinationManager.getCurrentLayer().getLayerName().equals("ext")) {
			throw new ApplicationException(String.format("应用%s不存在扩展", applicationId));
		}
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		// SolutionExtensionDefinitionManager must know an extension for this id, and its file must
		// also exist on disk.
		if (!solutionExtensionDefinitionManager.solutionExtensionExists(applicationId)) {
			throw new ApplicationException(String.format("应用%s不存在扩展", applicationId));
		}
		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
				.getInstance(SolutionExtensionLocator.class);
		File solutionExtensionFile = solutionExtensionLocator.getSolutionExtensionFile(applicationId);
		if (!solutionExtensionFile.exists()) {
			throw new ERPException(ERROR, String.format("应用扩展文件不存在：%s", applicationId));
		}
		// 应用停用
		boolean running = application.isRuning();
		if (running) {
			// An unload failure is only logged. The schema merge still runs, and running stays
			// true, so the application is reloaded at the end.
			try {
				unloadLocalApp(applicationId);
			} catch (Exception e) {
				log.warn(String.format("停止扩展%s错误", applicationId), e);
			}
		}
		// 构建应用扩展变更之前的数据字典定义
		DatadictionaryBuild sourceBuild = DatadictionaryBuild.create();
		File applicationFile = registryManager.getLocalAppPackagePath(applicationId);
		sourceBuild.setApplicationFile(applicationFile);
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			sourceBuild.addPluginFile(solutionPluginFile);
		}
		// The before state includes the extension and the after state leaves it out, so the merge
		// sees exactly what the extension contributed.
		sourceBuild.setExtensionFile(solutionExtensionFile);
		Datadictionary sourceDatadictionary = sourceBuild.build();
		// 构建移除应用扩展之后的数据字典定义
		DatadictionaryBuild targetBuild = DatadictionaryBuild.create();
		targetBuild.setApplicationFile(applicationFile);
		for (File solutionPluginFile : solutionPluginFiles) {
			targetBuild.addPluginFile(solutionPluginFile);
		}
		Datadictionary targetDatadictionary = targetBuild.build();
		// 比较变更之前与之后的数据字典定义差异，并变更数据库结构
		mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		// 删除应用扩展文件
		try {
			ObjectContainer.getInstance(LayerRespository.class)
					.deleteItem(String.format("/ext/%s", solutionExtensionFile.getName()));
		} catch (Exception e) {
			// A repository delete failure is wrapped in an ApplicationException after the database
			// has already been migrated.
			throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
		}
		// 重新启用应用
		if (running) {
			loadLocalApp(applicationId);
		}
	}

	/**
	 * 自动进行数据库结构兼容性分析校验(源数据库表结构不会删除)，如果通过则更新数据字典
	 *
	 * @param source
	 * @param target
	 */
	private void mergeDBSchema(Datadictionary source, Datadictionary target) {
		// Runs three passes over every data area. First it syncs the source tables into each
		// database. Then it checks that existing data fits the target dictionary. Finally it
		// alters each database to the target inside a transaction. Any data incompatibility stops
		// the process before the third pass.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
		// An empty list of reader ignore patterns is passed, so no tables are excluded when each
		// database is opened.
		Collection<String> ignoreReaderRegexs = Collections.EMPTY_LIST;
		// The source tables are read once and reused for every data area.
		Collection<Table> sourceTables = source.readerTables();
		dataAreas.forEach(dataArea -> {
			// 先创建数据表结构
			log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), ignoreReaderRegexs);
			try {
				for (Table sourceTable : sourceTables) {
					// Only tables whose id contains a dot are synced. A table with id a.T is
					// synced, and one with id T is skipped.
					if (!sourceTable.getTableId().contains(".")) {
						continue;
					}
					try {
						// A failure for one table is logged and the loop continues. This pass
						// never aborts the merge.
						mergeDatabase.syncDatabaseTable(sourceTable, database);
					} catch (Exception e) {
						log.warn(String.format("同步数据库表结构错误：%s", sourceTable.getTableName()), e);
					}
				}
			} finally {
				// Each data area's database is closed in finally, whatever the sync outcome.
				if (database != null) {
					database.close();
					database = null;
				}
			}
		});
		// 数据兼容性校验
		StringBuffer errorBuffer = new StringBuffer();
		// This pass changes no table structure. It asks MergeDatabase to compare the data in each
		// database against the source and target dictionaries.
		for (DataArea dataArea : dataAreas) {
			log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), ignoreReaderRegexs);
			try {
				mergeDatabase.validateDatabaseData(source, target, database, new ProgressMonitorAdapter() {

					@Override
					public void onException(Throwable e) {
						// Any exception reported during validation aborts the merge immediately.
						throw new ERPException(String.format("账套【%s】数据兼容性校验失败", dataArea.getName()), e);
					}

					@Override
					public void onWorked(String tableId, String tableName, String message) {
						// Each reported problem is added as a tableName:message line.
						errorBuffer.append(String.format("%s:%s", tableName, message))
								.append(System.getProperty("line.separator"));
					}
				});
				// Throws at the first data area that reports any problem. Later areas are not
				// checked, and the alteration pass is never reached.
				if (errorBuffer.length() > 0) {
					throw new ERPException(ERROR,
							String.format("账套【%s】数据兼容性不符合升级要求：%s", dataArea.getName(), errorBuffer.toString()));
				}
			} finally {
				if (database != null) {
					database.close();
					database = null;
				}
			}
		}
		// 将源数据库定义修改为目标库的定义
		for (DataArea dataArea : dataAreas) {
			// Each data area is altered in its own transaction. A failure in a later area does not
			// undo the commits already made for earlier ones.
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), ignoreReaderRegexs);
			database.beginTransaction();
			try {
				log.debug(String.format("账套【%s】数据库结构差异分析", dataArea.getName()));
				Set<String> diffTables = new HashSet<>();
				// The differing tables are found by comparing the two dictionaries only. onWorked
				// collects the id of every table reported.
				mergeDatabase.compareGotDatabase(source, target, new ProgressMonitorAdapter() {
					@Override
					public void onException(Throwable e) {
						throw new ERPException(String.format("账套【%s】数据库结构分析异常", dataArea.getName()), e);
					}

					@Override
					public void onWorked(String tableId, String tableName, String message) {
						diffTables.add(tableId);
					}
				});
				log.debug(String.format("账套【%s】数据库结构拟合", dataArea.getName()));
				// Only the tables collected in diffTables are altered in this data area's
				// database.
				mergeDatabase.modifyDatabase(diffTables, source, target, database, new ProgressMonitorAdapter() {

					@Override
					public void onException(Throwable e) {
						throw new ERPException(String.format("账套【%s】数据库结构拟合失败", dataArea.getName()), e);
					}

					@Override
					public void onWorked(String tableId, String tableName, String message) {
						log.debug(message);
					}
				});
				database.commitTransaction();
			} catch (Throwable e) {
				// On any Throwable the transaction is rolled back, and rollback errors are
				// ignored. An ERPException is rethrown as it is; anything else is wrapped.
				try {
					database.rollbackTransaction();
				} catch (Exception ex) {
				}
				if (e instanceof ERPException) {
					throw (ERPException) e;
				} else {
					throw new ERPException("数据库结构拟合错误", e);
				}
			} finally {
				if (database != null) {
					database.close();
					database = null;
				}
			}

		}
	}

	/**
	 * Disables an application in the registry. An application that is already disabled is left
	 * alone. A local application that is running is unloaded first; other types are only marked
	 * disabled.
	 */
	@Override
	public void disableApplication(String appId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未安装", appId));
		}
		if (application.getStatus() == Application.State.Disable) {
			return;
		}
		if (application.getType() == Application.Type.Local) {
			// 如果加载停用
			if (registryManager.isRuning(appId)) {
				unloadLocalApp(appId);
			}
		}
		registryManager.disableApplication(appId);
	}

	/**
	 * Enables an application and, if it is local, loads it. It returns early only when the
	 * application is both enabled and running. An enabled but stopped local application is just
	 * loaded.
	 */
	@Override
	public void enableApplication(String appId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未安装", appId));
		}
		if (application.getStatus() == Application.State.Enable && registryManager.isRuning(appId)) {
			return;
		}
		// The registry is updated only when the state is not already Enable.
		if (application.getStatus() != Application.State.Enable) {
			registryManager.enableApplication(appId);
		}
		if (application.getType() == Application.Type.Local) {
			// 如果加载启用
			if (!registryManager.isRuning(appId)) {
				loadLocalApp(appId);
			}
		}
	}

	/**
	 * Validates and stores a new licence key for a local application, and loads the application
	 * when it is enabled but not running. For other application types the call does nothing.
	 */
	@Override
	public void changeLicenseKey(String appId, String license) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未安装", appId));
		}
		// 只有本地应用才需要处理
		if (application.getType() == Application.Type.Local) {
			// 授权信息校验失败时抛出异常，不再加载
			LicenseManager.validateLicense(application, license);
			// 校验成功后修改授权信息持久化
			registryManager.changeLicenseKey(appId, license);
			// 启用并且没有加载的应用主动加载
			if (application.getStatus() == Application.State.Enable
					&& !registryManager.isRuning(application.getId())) {
				// A key that fails validation throws before the registry is updated, so the old
				// key stays in place.
				loadLocalApp(appId);
			}
		}
	}

	/**
	 * 加载本地应用并刷新Web应用上下文
	 * 
	 * @param applicationId
	 */
	private void loadLocalApp(String applicationId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		// Does nothing when the registry already reports the application as running.
		if (!registryManager.isRuning(applicationId)) {
			ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolution(applicationId);
			LayerClassLoader currentLayerClassLoader = ObjectContainer
					.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader();
			// Sets the calling thread's context class loader to the current layer loader after
			// loading the solution. The previous loader is not restored afterwards.
			Thread.currentThread().setContextClassLoader(currentLayerClassLoader);
			LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("app");
			// The application's own loader from the app layer is passed on, so Spring's
			// introspection cache for that loader is cleared before the refresh.
			LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(applicationId);
			refreshWebApplicationContext(appClassLoader);
		}
	}

	/**
	 * Unloads the solution and refreshes the web context while the server is started. Any
	 * Throwable is rethrown as an ERPException.
	 */
	private void unloadLocalApp(String applicationId) {
		try {
			LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("app");
			// The application's loader is fetched before unloadSolution, so the same loader can be
			// handed to the cache clearing during the refresh.
			LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(applicationId);
			ObjectContainer.getInstance(SolutionLoaderManager.class).unloadSolution(applicationId);
			// Before server start-up completes, no refresh is done.
			if (ServerStat.getStat().isStarted()) {
				refreshWebApplicationContext(appClassLoader);
			}
		} catch (Throwable e) {
			throw new ERPException(ERROR, String.format("应用停用错误：%s", applicationId), e);
		} finally {
			// Runs on every call, success or failure. It requests a garbage collection and then
			// sleeps one second. An interrupt during the sleep is swallowed and the thread's
			// interrupt flag is not restored.
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 方案加载/卸载需要刷新应用上下文
	 * 
	 * @param appClassLoader
	 */
	private void refreshWebApplicationContext(LayerAppClassLoader appClassLoader) {
		// Does nothing unless the servlet context holds a ConfigurableApplicationContext under the
		// attribute for the servlet named mvc. A null context fails the instanceof test.
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class)
				.getServletContext();
		// FrameworkServlet publishes its context under SERVLET_CONTEXT_PREFIX plus the servlet
		// name, so this looks up the context of the servlet named mvc.
		String attributeName = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "mvc";
		WebApplicationContext webApplicationContext = WebApplicationContextUtils
				.getWebApplicationContext(servletContext, attributeName);
		if (webApplicationContext instanceof ConfigurableApplicationContext) {
			// 清除SPRING缓存
			clearSpringCache(appClassLoader);
			// 资源加载器使用当前层类加载器
			if (webApplicationContext instanceof DefaultResourceLoader) {
				// Before the refresh, the context's resource loader is switched to the current
				// layer class loader. Resources are then resolved against the layers as they are
				// after the load or unload.
				DefaultResourceLoader resourceLoader = (DefaultResourceLoader) webApplicationContext;
				LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
				resourceLoader.setClassLoader(classLoader);
			}
			((ConfigurableApplicationContext) webApplicationContext).refresh();
		}
	}

	/**
	 * 清除spring缓存
	 * 
	 * @param appClassLoader
	 */
	private void clearSpringCache(LayerAppClassLoader appClassLoader) {
		// Clears Spring's annotation and reflection caches, its introspection cache for the given
		// loader, and the JavaBeans Introspector cache, so none of them keeps data from classes of
		// the old loader.
		AnnotationUtils.clearCache();
		ReflectionUtils.clearCache();
		CachedIntrospectionResults.clearClassLoader(appClassLoader);
		try {
			// Any exception from flushing the Introspector cache is ignored, and the refresh goes
			// ahead.
			Introspector.flushCaches();
		} catch (Exception e) {
		}
	}

}
