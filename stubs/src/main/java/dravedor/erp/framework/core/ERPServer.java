// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;

/**
 * Starts the platform in the webapp: Config.xml, ObjectContainer wiring, the data areas' sys tables, the solutions, Spring MVC's DispatcherServlet "mvc" on
 * /web/*, the ServerListeners named in META-INF/services; then ServerStartedEvent to the ApplicationListeners named
 * there (as ObjectContainer holds them), to Spring beans that are ApplicationListeners and to those added before.
 */
public class ERPServer {
	private static final List<ServerListener> listeners = new ArrayList<>();
	private static AnnotationConfigWebApplicationContext webContext;

	@Configuration
	@EnableWebMvc
	@ComponentScan({ "dravedor", "com.calvito" })
	public static class MvcConfiguration implements WebMvcConfigurer {
		@Override
		public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
			converters.stream().filter(StringHttpMessageConverter.class::isInstance)
					.forEach(c -> ((StringHttpMessageConverter) c).setDefaultCharset(StandardCharsets.UTF_8));
			FastJsonHttpMessageConverter fastJson = new FastJsonHttpMessageConverter();
			fastJson.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
			converters.add(fastJson);
		}
	}

	public static synchronized void start(ServletContext servletContext) {
		ObjectContainer.getInstance(ServletContextManager.class).setServletContext(servletContext);
		ObjectContainer.getInstance(DravedorEnvironment.class).init(new File(servletContext.getRealPath("/")));
		ObjectContainer.getInstance(DataAreaManager.class).install();
		listeners.addAll(ObjectContainer.getInstances(ServerListener.class));
		ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();

		webContext = new AnnotationConfigWebApplicationContext();
		webContext.setServletContext(servletContext);
		webContext.setClassLoader(ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader());
		webContext.register(MvcConfiguration.class);
		DispatcherServlet dispatcher = new DispatcherServlet(webContext);
		// the servlet takes up the context again each time it is refreshed (solutions loaded or unloaded)
		webContext.addApplicationListener((org.springframework.context.ApplicationListener<ContextRefreshedEvent>) dispatcher::onApplicationEvent);
		webContext.refresh();
		ServletRegistration.Dynamic mvc = servletContext.addServlet("mvc", dispatcher);
		mvc.setLoadOnStartup(1);
		mvc.addMapping("/web/*");

		ObjectContainer.getInstances(ApplicationListener.class).forEach(ApplicationEventHelper::addApplicationListener);
		webContext.getBeansOfType(ApplicationListener.class).values().forEach(ApplicationEventHelper::addApplicationListener);

		ServerStat.getStat().setStarted(true);
		listeners.forEach(ServerListener::serverStarted);
		ApplicationEventHelper.publishEvent(new ServerStartedEvent());
	}

	public static synchronized void stop() {
		listeners.forEach(ServerListener::serverStopping);
		listeners.clear();
		if (webContext != null)
			webContext.close();
		ServerStat.getStat().setStarted(false);
		ObjectContainer.getInstance(DataAreaManager.class).close();
		ApplicationEventHelper.clear();
		ObjectContainer.clear();
	}
}
