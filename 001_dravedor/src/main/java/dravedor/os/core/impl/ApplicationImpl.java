/*
 * Application record whose fields are filled through package-private setters and read through the
 * Application interface. License key, running state, extensions and plugins are not stored; each
 * call fetches them by id from registries in the ObjectContainer. License dates come from a
 * Base64-encoded UTF-8 XML license whose root holds startDate and expiringDate in yyyy/MM/dd.
 * Without a key, or for a system app, they are derived from the install date instead.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import com.calvito.license.LicenseManager;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ApplicationImpl implements Application {

	private String id;
	private String name;
	/**
	 * Defaults hold until a setter runs: version 1.0, enabled, zero free days, not a system app
	 * and an empty url.
	 */
	private String version = "1.0";
	private Type type;
	private State status = State.Enable;
	private int freeDay = 0;
	private boolean systemApp = false;
	private String url = "";
	private Date installDate;
	/**
	 * Changed only through addExtendProperty. getExtendProperties returns a read-only view, so
	 * callers see later additions but cannot write to it.
	 */
	private Map<String,String> extendProperties = new HashMap<>();
	private byte[] icon;

	/**
	 * @return 应用标识
	 */
	public String getId() {
		return id;
	}

	void setId(String appId) {
		this.id = appId;
	}

	/**
	 * @return 应用名称
	 */
	public String getName() {
		return name;
	}

	void setName(String appName) {
		this.name = appName;
	}

	/**
	 * @return 应用版本
	 */
	public String getVersion() {
		return version;
	}

	void setVersion(String appVersion) {
		this.version = appVersion;
	}

	/**
	 * @return 应用状态
	 */
	public State getStatus() {
		return status;
	}

	void setStatus(State status) {
		this.status = status;
	}

	/**
	 * @return 应用类型
	 */
	public Type getType() {
		return type;
	}

	void setType(Type appType) {
		this.type = appType;
	}

	/**
	 * @return 免费天数
	 */
	public int getFreeDay() {
		return freeDay;
	}

	void setFreeDay(int freeDay) {
		this.freeDay = freeDay;
	}

	/**
	 * @return 是否系统应用
	 */
	public boolean isSystemApp() {
		return systemApp;
	}

	void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	/**
	 * @return 单元URL
	 */
	public String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}


	/**
	 * @return 获取自定义属性
	 * @param name
	 */
	public String getExtendProperty(String name) {
		return extendProperties.get(name);
	}

	/**
	 * @return 获取自定义属性列表
	 */
	public Map<String,String> getExtendProperties() {
		return Collections.unmodifiableMap(extendProperties);
	}

	/**
	 * @param name 自定义属性名称
	 * @param value 自定义属性值
	 */
	void addExtendProperty(String name, String value){
		extendProperties.put(name,value);
	}

	/**
	 * @return 获取应用安装时间
	 */
	public Date getInstallDate() {
		return installDate;
	}

	void setInstallDate(Date date) {
		installDate = date;
	}

	/**
	 * @return 获取应用许可密钥
	 */
	public String getLicenseKey() {
		return ObjectContainer.getInstance(ApplicationRegistry.class).getLicenseKey(getId());
	}

	@Override
	public boolean isValidLicense() {
		// System apps skip validation. Any exception from fetching the key or validating it gives
		// false instead of propagating.
		if (isSystemApp()) {
			return true;
		}

		try {
			String licenseKey = getLicenseKey();
			LicenseManager.validateLicense(this, licenseKey);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return 获取应用运行时状态
	 */
	public boolean isRuning() {
	    return ObjectContainer.getInstance(ApplicationRegistry.class).isRuning(getId());
	}

	/**
	 * 解析许可文本，禁止DOCTYPE声明以防外部实体注入
	 */
	private static Document parseLicenseText(String licenseText) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(licenseText));
	}

	@Override
	public Date getLicenseStartDate() {
		String licenseKey = getLicenseKey();

		// System apps and blank keys use the install date as the start date, which is null if it
		// was never set.
		if (StringUtils.isBlank(licenseKey) || isSystemApp()) {
			return getInstallDate();
		}
		try {
			String licenseText = new String(Base64.decodeBase64(licenseKey), "UTF-8");
			Document license = parseLicenseText(licenseText);
			Element licenseElement = license.getRootElement();
			// Encoding, XML and date-format failures are rethrown as ERPException naming the
			// application id.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date licenseStartDate = dateFormat.parse(licenseElement.elementText("startDate"));

			return licenseStartDate;

		} catch (UnsupportedEncodingException | DocumentException | ParseException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取应用%s许可开始日期错误", getId()), e);
		}
	}

	/**
	 * @return 获取安装有效期到期日期
	 */
	@SuppressWarnings("deprecation")
	public Date getLicenseExpireDate() {
		// Elink apps return the framework's null date before the license key is even read.
		if (type == Type.Elink) {
			return SysDateHelper.dateNull();
		}

		String licenseKey = getLicenseKey();

		// Without a key, or for a system app, expiry is counted from the install date. System apps
		// add 100 years and others add freeDay days, so freeDay 30 expires 30 days after install
		// and freeDay 0 expires at the install instant itself.
		if (StringUtils.isBlank(licenseKey) || isSystemApp()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(getInstallDate());
			if (isSystemApp()) {
				calendar.add(Calendar.YEAR, 100);
			}else {
				calendar.add(Calendar.DAY_OF_MONTH, getFreeDay());
			}
			return calendar.getTime();
		}
		try {
			String licenseText = new String(Base64.decodeBase64(licenseKey), "UTF-8");
			Document license = parseLicenseText(licenseText);
			Element licenseElement = license.getRootElement();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date expiringDate = dateFormat.parse(licenseElement.elementText("expiringDate"));

			return expiringDate;

		} catch (UnsupportedEncodingException | DocumentException | ParseException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取应用%s许可过期日期错误", getId()), e);
		}
	}

	@Override
	public boolean hasExtension() {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// Looked up by id on every call, not cached.
		return solutionExtensionDefinitionManager.solutionExtensionExists(id);
	}

	@Override
	public byte[] getIconImage() {
		return icon;
	}

	void setIconImage(byte[] icon){
		this.icon = icon;
	}

	@Override
	public List<String> getPlugins() {
		// Collects only the plugin names, in the order the plugin manager returns them, into a new
		// list on each call.
		List<String> solutionPluginIds = new ArrayList<>();
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(this.id);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			solutionPluginIds.add(solutionPluginDefinition.getName());
		}
		return solutionPluginIds;
	}
}
