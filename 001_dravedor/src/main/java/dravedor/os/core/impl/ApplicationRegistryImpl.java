/*
 * Keeps the application registry as an XML file named ApplicationRegistry under the solutions
 * root, with one application element per app, each carrying a computed signature. Every read
 * parses the file again, or starts an empty application-registry root when the file is absent.
 * Every write goes through serializerRegistryDocument, which re-signs all entries before saving.
 * loadApplication checks the signature outside debug mode and builds an ApplicationImpl from the
 * element, plus, for non-Elink types, from the local package's manifest and logo. It then caches
 * the result by id, and updateApplication and removeApplication evict that cache entry.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ApplicationRegistryImpl implements ApplicationRegistry {
    /**
     * 日志记录器
     */
    private static Logger log = Logger.getLogger(ApplicationRegistryImpl.class);

    /**
     * 安装日期格式化类
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy/MM/dd");

    /**
     * 签名计算盐值
     */
    private static final String DIGEST_SALT = "Industrial Application";

    /**
     * 已加载应用缓存
     */
    private Map<String, ApplicationImpl> applicationCache = new ConcurrentHashMap<>();

    /**
     * 应用程序注册文档
     */
    private static File REGISTRY_FILE;

    /**
     * 应用程序注册配置的键名ID
     */
    private static final String PROPERTY_KEY_ID = "id";
    /**
     * 应用程序注册配置的键名 Name
     */
    private static final String PROPERTY_KEY_NAME = "name";
    /**
     * 应用程序注册配置的键名 Version
     */
    private static final String PROPERTY_KEY_VERSION = "version";
    /**
     * 应用程序注册配置的键名 Type
     */
    private static final String PROPERTY_KEY_TYPE = "type";
    /**
     * 应用程序注册配置的键名 Status
     */
    private static final String PROPERTY_KEY_STATUS = "status";
    /**
     * 应用程序注册配置的键名 Url
     */
    private static final String PROPERTY_KEY_URL = "url";
    /**
     * 应用程序注册配置的键名 Install Date
     */
    private static final String PROPERTY_KEY_INSTALL_DATE = "installDate";
    /**
     * 应用程序注册配置的键名 License Key
     */
    private static final String PROPERTY_KEY_LICENSE_KEY = "licenseKey";
    /**
     * 应用程序注册配置的键名 Signature
     */
    private static final String PROPERTY_KEY_SIGNATURE = "signature";

    /**
     * 构造器
     */
    public ApplicationRegistryImpl() {
        // Sets the static REGISTRY_FILE that every method relies on, including
        // getLocalAppPackagePath, so an instance must be constructed before any registry call.
        REGISTRY_FILE = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot(),
                "ApplicationRegistry");
    }

    /**
     * Synchronized together with the other writers so that each read-modify-save of the file
     * happens as one step per instance.
     */
    @Override
    public synchronized void registerApplication(Application application) {
        Objects.requireNonNull(application, "application 不允许为空");

        // 判断是否已注册
        if (this.isRegistered(application.getId())) {
            throw new ERPException(String.format("应用【%s】已注册，不允许重复注册", application.getId()));
        }

        // The new element is signed only when serializerRegistryDocument runs at the end; nothing
        // is placed in the cache here.
        log.info(String.format("注册%s应用信息", application.getId()));

        // 新增注册节点
        Document registryDocument = this.getRegistryDocument();
        Element applicationElement = registryDocument.getRootElement().addElement("application");
        applicationElement.addElement(PROPERTY_KEY_ID).setText(application.getId());
        applicationElement.addElement(PROPERTY_KEY_NAME).setText(application.getName());
        applicationElement.addElement(PROPERTY_KEY_VERSION).setText(application.getVersion());
        applicationElement.addElement(PROPERTY_KEY_TYPE).setText(application.getType().name());
        applicationElement.addElement(PROPERTY_KEY_STATUS).setText(application.getStatus().name());
        applicationElement.addElement(PROPERTY_KEY_URL).setText(application.getUrl());
        // Written as yyyy/MM/dd, the format loadApplication parses, so any time of day is lost.
        applicationElement.addElement(PROPERTY_KEY_INSTALL_DATE).setText(dateFormat.format(application.getInstallDate()));
        Element licenseKeyElement = applicationElement.addElement(PROPERTY_KEY_LICENSE_KEY);
        String licenseKey = application.getLicenseKey();
        // A blank key is still stored as an empty element, because changeLicenseKey calls setText
        // on this element directly and needs it to exist.
        if (StringUtils.isNotBlank(licenseKey)) {
            licenseKeyElement.setText(licenseKey);
        } else {
            licenseKeyElement.setText("");
        }

        // 扩展属性
        Element extendPropertiesElement = applicationElement.addElement("extendProperties");
        // extendProperties is added even when empty because generateDigest dereferences it. Only
        // non-Local applications have their properties copied; Local ones read theirs from the
        // package's Application.xml at load time.
        if (application.getType() != Application.Type.Local) {
            Map<String, String> extendProperties = application.getExtendProperties();
            Iterator<Map.Entry<String, String>> iterator = extendProperties.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                Element propertyElement = extendPropertiesElement.addElement("property");
                propertyElement.addAttribute("name", entry.getKey());
                propertyElement.setText(entry.getValue());
            }
        }

        // 回写注册文档
        this.serializerRegistryDocument(registryDocument);
    }

    /**
     * Rewrites only name, version, status and url; type, install date, license key and extend
     * properties keep their stored text. Saving re-signs the element, and the cache entry is then
     * dropped so the next loadApplication rebuilds from the file.
     */
    @Override
    public synchronized void updateApplication(Application application) {
        Document registryDocument = this.getRegistryDocument();
        Element applicationElement = this.findApplicationElement(registryDocument.getRootElement(), application.getId());
        // An id not present in the file fails here before anything is written.
        if (applicationElement == null) {
            throw new ERPException(String.format("应用%s注册信息未找到", application.getId()));
        }
        applicationElement.element(PROPERTY_KEY_NAME).setText(application.getName());
        applicationElement.element(PROPERTY_KEY_VERSION).setText(application.getVersion());
        applicationElement.element(PROPERTY_KEY_STATUS).setText(application.getStatus().name());
        applicationElement.element(PROPERTY_KEY_URL).setText(application.getUrl());

        this.serializerRegistryDocument(registryDocument);

        applicationCache.remove(application.getId());
    }

    /**
     * Removes the element, saves the remaining entries with fresh signatures and evicts the cached
     * object; the package file on disk is left in place.
     */
    @Override
    public synchronized void removeApplication(String appId) {
        Document registryDocument = this.getRegistryDocument();
        Element applicationElement = this.findApplicationElement(registryDocument.getRootElement(), appId);
        if (applicationElement == null) {
            throw new ERPException(String.format("应用%s注册信息未找到", appId));
        }
        registryDocument.getRootElement().remove(applicationElement);

        this.serializerRegistryDocument(registryDocument);

        applicationCache.remove(appId);
    }

    @Override
    public boolean isRegistered(String appId) {
        Element applicationRegistryElement = this.getRegistryDocument().getRootElement();
        Element applicationElement = this.findApplicationElement(applicationRegistryElement, appId);
        return applicationElement != null;
    }

    @Override
    public boolean isRuning(String appId) {
        // For Local apps, running means the solution definition manager knows the id; any other
        // type counts as running once registered. loadApplication can throw here if the entry's
        // signature or package is invalid.
        if (isRegistered(appId)) {
            ApplicationImpl application = this.loadApplication(appId);
            if (application.getType() == Application.Type.Local) {
                SolutionDefinitionManager solutionDefinitionManager =
                        ObjectContainer.getInstance(SolutionDefinitionManager.class);
                return solutionDefinitionManager.solutionExists(appId);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Application> loadApplications() {
        List<Application> applications = new ArrayList<>();
        Element applicationRegistryElement = this.getRegistryDocument().getRootElement();
        // Ids come from each element's id text; if two elements share an id, both resolve to the
        // first match and the same cached object is added twice.
        List<Element> applicationElements = applicationRegistryElement.selectNodes("./application");
        for (Element applicationElement : applicationElements) {
            // 忽略无效应用注册信息错误
            String appId = applicationElement.elementText(PROPERTY_KEY_ID);
            try {
                ApplicationImpl application = this.loadApplication(appId);
                applications.add(application);
            } catch (Exception e) {
                log.warn(String.format("应用【%s】加载失败：%s", appId, e.getLocalizedMessage()));
            }
        }
        return applications;
    }

    @Override
    public List<Application> loadApplication(Application.Type type) {
        List<Application> applications = this.loadApplications();
        ListIterator<Application> iterator = applications.listIterator();
        while (iterator.hasNext()) {
            Application application = iterator.next();
            if (application.getType() != type) {
                iterator.remove();
            }
        }
        return applications;
    }

    @Override
    public ApplicationImpl loadApplication(String appId) {
        // A cache hit skips every check, including the signature and package reads, until
        // updateApplication or removeApplication evicts the id.
        ApplicationImpl application = this.applicationCache.get(appId);
        if (application != null) {
            return application;
        }

        Element applicationRegistryElement = this.getRegistryDocument().getRootElement();
        Element applicationElement = this.findApplicationElement(applicationRegistryElement, appId);
        if (applicationElement == null) {
            throw new ERPException(String.format("应用注册中心未发现应用【%s】", appId));
        }

        // 非调试模式下严格验证签名
        if (!FrameworkEnvironment.isDebug()) {
            // The stored signature must equal one recomputed from the current element, and for
            // Local apps from the current package bytes, so editing the file by hand or replacing
            // the package makes the entry invalid.
            String digest = generateDigest(applicationElement);
            if (!digest.equals(applicationElement.elementText(PROPERTY_KEY_SIGNATURE))) {
                throw new ERPException(String.format("【%s】注册信息无效", appId));
            }
        }

        application = new ApplicationImpl();
        application.setId(appId);
        application.setName(applicationElement.elementText(PROPERTY_KEY_NAME));
        application.setVersion(applicationElement.elementText(PROPERTY_KEY_VERSION));
        // Enum valueOf throws IllegalArgumentException for unknown text and NullPointerException
        // when the element is missing; neither is caught here.
        application.setType(Application.Type.valueOf(applicationElement.elementText(PROPERTY_KEY_TYPE)));
        application.setUrl(applicationElement.elementText(PROPERTY_KEY_URL));
        application.setStatus(Application.State.valueOf(applicationElement.elementText(PROPERTY_KEY_STATUS)));
        try {
            application.setInstallDate(dateFormat.parse(applicationElement.elementText(PROPERTY_KEY_INSTALL_DATE)));
        } catch (ParseException e) {
            throw new ERPException(String.format("安装日期解析错误：%s", appId));
        }

        // 扩展属性
        if (application.getType() == Application.Type.Elink) {
            List<Element> propertyElements = applicationElement.element("extendProperties").elements("property");
            for (Element propertyElement : propertyElements) {
                String name = propertyElement.attributeValue("name");
                String value = propertyElement.getText();
                application.addExtendProperty(name, value);
            }
        } else {
            // 获取本地应用包内相关信息
            File localAppPackagePath = this.getLocalAppPackagePath(appId);
            // try-with-resources closes the zip, so the manifest and the logo bytes must both be
            // fully read inside this block.
            try(ZipFile applicationPackageFile = new ZipFile(localAppPackagePath)) {
                // 读取应用清单
                ZipEntry entry = applicationPackageFile.getEntry("Application.xml");
                SAXReader reader = new SAXReader();
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Stops the parser from fetching an external DTD named by the manifest.
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(applicationPackageFile.getInputStream(entry));
                Element rootElement = document.getRootElement();
                // 校验版本号
                if (!application.getVersion().equals(rootElement.elementText("version"))) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("应用%s注册版本%s与安装包版本%s不一致",
                                    application.getId(),
                                    application.getVersion(),
                                    rootElement.elementText("version")));
                }
                // 免费天数
                String freeDay = rootElement.elementText("freeDay");
                // freeDay must be a decimal integer; a missing or non-numeric value throws
                // NumberFormatException, which propagates uncaught.
                application.setFreeDay(Integer.valueOf(freeDay));
                // 系统应用
                String systemApp = rootElement.elementText("system");
                // Only the text true, in any case, gives a system app; a missing element gives
                // false.
                application.setSystemApp(Boolean.parseBoolean(systemApp));
                // 扩展属性
                List<Element> propertyElements = rootElement.element("extendProperties").elements("property");
                for (Element propertyElement : propertyElements) {
                    String name = propertyElement.attributeValue("name");
                    String value = propertyElement.getText();
                    application.addExtendProperty(name, value);
                }

                // 获取图标
                entry = applicationPackageFile.getEntry("logo.png");
                InputStream logoInputStream = applicationPackageFile.getInputStream(entry);
                byte[] logoImageByteArray = IOUtils.toByteArray(logoInputStream);
                application.setIconImage(logoImageByteArray);
            } catch (IOException | DocumentException | SAXException e) {
                throw new ERPException(ERPExceptionType.ERROR,String.format("解析本地应用%s包错误", appId), e);
            }
        }

        // Cached only after every step has succeeded, so a failed load is attempted again on the
        // next call.
        this.applicationCache.put(appId, application);
        return application;
    }

    @Override
    public String getLicenseKey(String appId) {
        Document registryDocument = getRegistryDocument();
        Element applicationElement = this.findApplicationElement(registryDocument.getRootElement(), appId);
        if (applicationElement != null) {
            return applicationElement.elementText(PROPERTY_KEY_LICENSE_KEY);
        }
        return null;
    }

    @Override
    public synchronized void changeLicenseKey(String appId, String licenseKey) {
        // Throws for an unregistered or invalid entry. Only Local applications get the new key
        // stored; for any other type the call changes nothing. Saving re-signs the element with
        // the new key.
        ApplicationImpl application = this.loadApplication(appId);
        Document registryDocument = getRegistryDocument();
        if (application.getType() == Application.Type.Local) {
            Element applicationElement = this.findApplicationElement(registryDocument.getRootElement(), application.getId());
            applicationElement.element(PROPERTY_KEY_LICENSE_KEY).setText(licenseKey);
            serializerRegistryDocument(registryDocument);
        }
    }

    @Override
    public synchronized void enableApplication(String appId) {
        // Mutates the cached ApplicationImpl and then lets updateApplication write it and evict
        // it; an application that is already enabled returns without touching the file.
        ApplicationImpl application = this.loadApplication(appId);
        if (application == null) {
            throw new ERPException(String.format("应用%s未注册", appId));
        }
        if (application.getStatus() == Application.State.Enable) {
            return;
        }
        application.setStatus(Application.State.Enable);
        this.updateApplication(application);
    }

    @Override
    public synchronized void disableApplication(String appId) {
        // Mirrors enableApplication: an application that is already disabled returns early,
        // otherwise the status is written and the cache entry evicted.
        ApplicationImpl application = this.loadApplication(appId);
        if (application == null) {
            throw new ERPException(String.format("应用%s未注册", appId));
        }
        if (application.getStatus() == Application.State.Disable) {
            return;
        }
        application.setStatus(Application.State.Disable);
        this.updateApplication(application);
    }

    @Override
    public File getLocalAppPackagePath(String appId) {
        // The package sits beside the registry file and is named after the id; for example, id crm
        // gives crm.gpk.
        File localAppPackageFile = new File(REGISTRY_FILE.getParentFile(), appId + ".gpk");
        return localAppPackageFile;
    }

    /**
     * 按应用ID查找注册节点，未找到时返回null
     */
    private Element findApplicationElement(Element applicationRegistryElement, String appId) {
        // Scans only direct children named application and returns the first one with a matching
        // id; a null id never matches.
        List<Element> applicationElements = applicationRegistryElement.elements("application");
        for (Element applicationElement : applicationElements) {
            if (appId != null && appId.equals(applicationElement.elementText(PROPERTY_KEY_ID))) {
                return applicationElement;
            }
        }
        return null;
    }

    /**
     * 获取“应用程序注册”信息文档
     */
    private Document getRegistryDocument() {
        try {
            Document document = null;
            // A missing file yields an empty in-memory document that is not written until a
            // serializing call saves it.
            if (!REGISTRY_FILE.exists()) {
                document = DocumentHelper.createDocument();
                document.addElement("application-registry");
            } else {
                document = FileUtils.readFileToDocument(REGISTRY_FILE);
            }
            return document;
        } catch (Exception e) {
            throw new ERPException("加载应用注册信息异常", e);
        }
    }

    /**
     * 序列化写“应用程序注册”信息文档，写回注册文档，并更新签名
     */
    private void serializerRegistryDocument(Document registryDocument) {
        // Re-signs every application element, not just the changed one, so for Local apps each
        // save reads every package file again. If any package is missing, the save throws and the
        // file on disk stays as it was.
        try {
            // 计算更新签名
            List<Element> applicationElements = registryDocument.getRootElement().elements("application");
            for (Element applicationElement : applicationElements) {
                String signature = generateDigest(applicationElement);
                Element signatureElement = applicationElement.element(PROPERTY_KEY_SIGNATURE);
                if (signatureElement == null) {
                    signatureElement = applicationElement.addElement(PROPERTY_KEY_SIGNATURE);
                }
                signatureElement.setText(signature);
            }

            FileIOXML.saveDocument(REGISTRY_FILE.getAbsolutePath(), registryDocument);
        } catch (Exception e) {
            throw new ERPException("保存应用注册信息失败", e);
        }
    }

    /**
     * Joins id, name, version, type, status, url, installDate and licenseKey as key=value pairs
     * separated by &, then each property as property.<name>=<value> in document order. For Local
     * types it appends & and the SHA-256 hex of the package bytes, and then the MD5 hex of
     * DIGEST_SALT. The result is MD5 of the SHA-512 hex of that string, upper-cased to 32 hex
     * characters. The signature element itself is never included, so re-signing is stable.
     */
    private String generateDigest(Element applicationElement) {
        StringBuffer buffer = new StringBuffer();
        // 获取ID
        String id = applicationElement.elementText(PROPERTY_KEY_ID);
        buffer.append(String.format("%s=%s", PROPERTY_KEY_ID, id));
        // 获取名称
        String name = applicationElement.elementText(PROPERTY_KEY_NAME);
        // A missing name, status or installDate is formatted as the text null, while a missing
        // version, url or licenseKey counts as empty.
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_NAME, name));
        // 获取版本
        String version = applicationElement.elementText(PROPERTY_KEY_VERSION);
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_VERSION, version == null? "" : version));
        //  获取类型
        String type = applicationElement.elementText(PROPERTY_KEY_TYPE);
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_TYPE, type));
        // 获取状态
        String status = applicationElement.elementText(PROPERTY_KEY_STATUS);
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_STATUS, status));
        // 获取Url信息
        String url = applicationElement.elementText(PROPERTY_KEY_URL);
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_URL, url == null? "" : url));
        // 安装日期
        String installDate = applicationElement.elementText(PROPERTY_KEY_INSTALL_DATE);
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_INSTALL_DATE, installDate));
        // License Key
        String licenseKey = applicationElement.elementText(PROPERTY_KEY_LICENSE_KEY);
        buffer.append("&").append(String.format("%s=%s", PROPERTY_KEY_LICENSE_KEY, licenseKey == null? "" : licenseKey));
        // 扩展属性
        List<Element> propertyElements = applicationElement.element("extendProperties").elements("property");
        for (Element propertyElement : propertyElements) {
            buffer.append("&")
                    .append(String.format("property.%s=%s", propertyElement.attributeValue("name"), propertyElement.getText()));
        }
        // A missing type element makes this comparison throw NullPointerException.
        if (type.equals(Application.Type.Local.name())) {
            // 读取应用包摘要
            File localAppPackagePath = this.getLocalAppPackagePath(id);
            // Fails both when the path does not exist and when it is a directory.
            if (!localAppPackagePath.exists() || (localAppPackagePath.exists() && !localAppPackagePath.isFile())) {
                throw new ERPException(String.format("应用%s安装包文件未找到", id));
            }
            try {
                String localAppPackageFileDigest = DigestUtils.sha256Hex(FileUtils.readFileToByteArray(localAppPackagePath));
                buffer.append("&").append(localAppPackageFileDigest);
            } catch (IOException e) {
                throw new ERPException(String.format("应用%s安装包文件读取错误", id));
            }
        }
        // The salt hash is appended after the package hash rather than mixed into the pairs, so it
        // affects every signature the same way.
        buffer.append(DigestUtils.md5Hex(DIGEST_SALT));
        String digest = DigestUtils.md5Hex(DigestUtils.sha512Hex(buffer.toString()));
        return digest.toUpperCase();
    }
}
