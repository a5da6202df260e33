/*
 * Prepares the web application when the servlet context starts, and stops ERPServer when the
 * context is destroyed. On startup it first adds every jar found under WEB-INF/dependencies to
 * this listener's class loader. It then loads WEB-INF/config/log4j.properties, rebases relative
 * appender file paths and hands the properties to log4j. Next it registers filters, servlets and a
 * request listener, most of them by class-name string, and finally calls ERPServer.start. The jars
 * go in first so that classes named later by string can be found through that loader.
 */
package dravedor.erp.webserver;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.web.filter.CharacterEncodingFilter;

@WebListener
public class TomcatListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// 加载外挂JAR
		loadFrameworkJars(event.getServletContext());
		// 读取并配置log4j日志属性
		Properties log4jConfiguration = loadLog4jConfiguration(event.getServletContext());
		// Configures log4j from the in-memory properties, so the rebased appender paths are used
		// rather than the file's original text.
		PropertyConfigurator.configure(log4jConfiguration);
		// 注册过滤器和Servlet
		registerFilterAndServlet(event.getServletContext());
		// 启动核心框架
		ERPServer.start(event.getServletContext());
	}

	private Properties loadLog4jConfiguration(ServletContext context) {
		Properties properties = new Properties();
		File file = new File(context.getRealPath("/"), "WEB-INF/config/log4j.properties");
		try (FileInputStream inputStream = new FileInputStream(file)) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("加载Log4j配置文件错误：%s", file.getAbsolutePath()), e);
		}
		// Goes three levels above the web app root, for example /d/tomcat/webapps/app becomes /d.
		File dravedorDir = new File(context.getRealPath("/")).getParentFile().getParentFile().getParentFile();
		// stringPropertyNames gives a set that is not backed by the table, so calling put inside
		// the loop does not disturb the iteration.
		properties.stringPropertyNames().forEach(key -> {
			// 修改以点开头的文件路径（相对路径）
			if (key.trim().startsWith("log4j.appender.") && key.trim().endsWith(".File")) {
				String property = properties.getProperty(key);
				// Only values beginning with "." are rebased, so ./logs/erp.log becomes
				// /d/./logs/erp.log. Absolute paths and forms like logs/erp.log are left
				// unchanged.
				if (property.trim().startsWith(".")) {
					properties.put(key, new File(dravedorDir, property).getAbsolutePath());
				}
			}
		});
		return properties;
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ERPServer.stop();
	}

	/**
	 * Synchronized on the listener instance, so two calls on the same listener cannot add URLs at
	 * the same time.
	 */
	private synchronized void loadFrameworkJars(ServletContext context) {
		try {
			List<File> jars = new ArrayList<>();
			File libFile = new File(context.getRealPath("/"), "WEB-INF/dependencies");
			addJars(libFile, jars);
			// Requires the listener's class loader to be a URLClassLoader, otherwise the cast
			// throws. addURL is protected, which is why it is reached by reflection with
			// setAccessible.
			URLClassLoader urlClassLoader = (URLClassLoader) getClass().getClassLoader();
			Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURLMethod.setAccessible(true);
			for (File jar : jars)
				addURLMethod.invoke(urlClassLoader, jar.toURL());
		} catch (MalformedURLException e) {
			throw new ERPException("加载JAR失败:", e);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new ERPException("加载依赖JAR错误", e);
		}
	}

	/**
	 * Collects .jar files depth-first, matching the extension without regard to case. A hidden
	 * directory is skipped whole, jars inside it included.
	 */
	private void addJars(File file, List<File> jars) {
		if ((file == null) || (file.isHidden()))
			return;
		if (file.isFile()) {
			if (file.getName().toLowerCase().endsWith(".jar"))
				jars.add(file);
		} else if (file.isDirectory()) {
			for (File child : file.listFiles())
				addJars(child, jars);
		}
	}

	private void registerFilterAndServlet(ServletContext servletContext) {
		FilterRegistration.Dynamic filter = servletContext.addFilter("PlatformHttpFilter",
				"dravedor.erp.framework.core.PlatformHttpFilter");
		filter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");
		filter = servletContext.addFilter("webEncodingFilter", CharacterEncodingFilter.class.getName());
		filter.setInitParameter("encoding", "UTF-8");
		// forceEncoding makes UTF-8 override any encoding the request already declares.
		filter.setInitParameter("forceEncoding", "true");
		filter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/web/*");
		ServletRegistration.Dynamic servlet = servletContext.addServlet("FileUpLoad",
				"dravedor.erp.framework.tools.io.FileUpLoad");
		servlet.addMapping("/FileUpLoad");
		servlet = servletContext.addServlet("TemporaryResourceServlet",
				"dravedor.erp.framework.resource.TemporaryResourceServlet");
		servlet.addMapping("/tmp/*");
		servlet = servletContext.addServlet("ResourceServlet", "dravedor.erp.framework.resource.ResourceServlet");
		servlet.addMapping("/resource/*");
		servlet = servletContext.addServlet("LayerFrontendServlet",
				"dravedor.erp.framework.resource.LayerFrontendServlet");
		servlet.addMapping("/layers/*");
		servlet = servletContext.addServlet("ServiceController",
				"dravedor.erp.framework.web.ServiceControllerServlet");
		servlet.addMapping("/ServiceController");
		servlet = servletContext.addServlet("DruidStatViewServlet", "com.alibaba.druid.support.http.StatViewServlet");
		servlet.addMapping("/druid/*");
		// resetEnable allows the console to clear its collected statistics.
		servlet.setInitParameter("resetEnable", "true");
		servlet.setInitParameter("allow", "127.0.0.1");
		servlet.setInitParameter("loginUsername", "druid");
		// 控制台密码取自上下文参数druid.loginPassword，未设置时为随机密码
		String loginPassword = servletContext.getInitParameter("druid.loginPassword");
		servlet.setInitParameter("loginPassword", loginPassword != null ? loginPassword : UUID.randomUUID().toString());
		// Registered by name, so the class is resolved by the container at this point.
		servletContext.addListener("dravedor.erp.framework.core.G3HttpRequestListener");
	}
}
