package dravedor.it;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.mysql.cj.jdbc.Driver;

/**
 * One deployed instance of the built webapp (target/DravedorERP) in a real Tomcat 9, laid out as a Dravedor home
 * from the sample one: target/it/NAME/conf/Config.xml, target/it/NAME/tomcat/webapps/DravedorERP.
 */
public class DravedorInstance {
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	public final Path home;
	public final Path webapp;
	private Tomcat tomcat = new Tomcat();
	private Context context;
	private int port;

	/** Lays out the home with Config.xml holding the given sections; start() deploys it. */
	public DravedorInstance(String name, String configSections) throws IOException {
		// The home is rebuilt on every construction, so files from an earlier run never survive
		// into this one.
		home = Paths.get("target", "it", name).toAbsolutePath();
		deleteTree(home);
		copyTree(Paths.get("003_webserver", "dravedor-home"), home);
		webapp = home.resolve("tomcat/webapps/DravedorERP");
		copyTree(Paths.get("target", "DravedorERP"), webapp);
		// Port 0 lets the OS choose a free port. The socket is closed at once so Tomcat can bind
		// the port, and restart() keeps the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		configure(configSections);
	}

	/** Writes conf/Config.xml with the given sections. */
	public DravedorInstance configure(String configSections) throws IOException {
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/Config.xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n" + configSections + "</configuration>\n");
		return this;
	}

	public DravedorInstance start() throws LifecycleException {
		tomcat.setBaseDir(home.resolve("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getHost().setAppBase(home.resolve("tomcat/webapps").toString());
		context = tomcat.addWebapp("/DravedorERP", webapp.toString());
		// Embedded Tomcat 9 creates its default HTTP connector only when getConnector() is called.
		// Without this call, start() would serve no port.
		tomcat.getConnector();
		tomcat.start();
		return this;
	}

	/** Stops this instance and starts it again on the same home and port. */
	public DravedorInstance restart() throws LifecycleException {
		stop();
		// A stopped and destroyed Tomcat cannot be started again, so the restart builds a new one
		// on the same home and port.
		tomcat = new Tomcat();
		return start();
	}

	/** A connection to the database of the webapp's data area "dynamic". */
	public Connection database() throws Exception {
		// Reads the connection settings from the deployed webapp's own data area file, so the test
		// uses the same database as the webapp.
		Element sessionFactory = (Element) new SAXReader().read(webapp.resolve("WEB-INF/config/dataArea/dataArea.dynamic.xml").toFile())
				.getRootElement().selectSingleNode("hibernate-configuration/session-factory");
		Properties login = new Properties();
		login.setProperty("user", setting(sessionFactory, "username"));
		login.setProperty("password", setting(sessionFactory, "password"));
		return new Driver().connect(setting(sessionFactory, "url"), login);
	}

	private static String setting(Element sessionFactory, String name) {
		return sessionFactory.selectSingleNode("property[@name='hibernate.connection." + name + "']").getText().trim();
	}

	public boolean isAvailable() {
		// False when the webapp failed to deploy or start, even though Tomcat itself is running.
		return context.getState().isAvailable();
	}

	public ClassLoader webappClassLoader() {
		return context.getLoader().getClassLoader();
	}

	public int port() {
		return port;
	}

	/** Calls a public static method of a class as this webapp loads it (the first of that name taking the arguments). */
	public Object call(String className, String methodName, Object... args) throws Exception {
		for (Method method : webappClassLoader().loadClass(className).getMethods()) {
			if (method.getName().equals(methodName) && accepts(method, args))
				return run(method, null, args);
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	/** Calls the named method (the first of that name taking the arguments: public, else of any access) on an object of this webapp. */
	public Object invoke(Object target, String methodName, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && accepts(method, args))
				return run(method, target, args);
		}
		// getMethods() lists only public methods, so this loop also walks superclasses for
		// protected, package and private ones. The most derived match wins.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && accepts(method, args))
					return run(method, target, args);
			}
		}
		throw new NoSuchMethodException(methodName);
	}

	/** Whether the method takes these arguments. */
	private static boolean accepts(Method method, Object[] args) {
		Class<?>[] types = method.getParameterTypes();
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			// Wraps a primitive parameter type into its box, for example int into Integer, because
			// reflection passes arguments boxed. A null argument fits only a non-primitive
			// parameter.
			Class<?> type = types[i].isPrimitive() ? MethodType.methodType(types[i]).wrap().returnType() : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i]))
				return false;
		}
		return true;
	}

	/** Runs the method as the container runs the webapp's code: with the webapp's class loader as context. */
	private Object run(Method method, Object target, Object... args) throws Exception {
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(webappClassLoader());
		// Needed for the non-public methods that invoke() finds by its second search.
		method.setAccessible(true);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the called method's own exception in place of the reflection wrapper, so
			// tests see the webapp's error.
			throw (Exception) e.getCause();
		} finally {
			// Restores the caller's context loader even when the call throws.
			Thread.currentThread().setContextClassLoader(caller);
		}
	}

	public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + "/DravedorERP/web/" + path));
		// The headers are name/value pairs. headers() rejects an empty array, hence the check.
		if (headers.length > 0)
			request.headers(headers);
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** POSTs the form of name/value pairs. */
	public HttpResponse<String> post(String path, String... form) throws IOException, InterruptedException {
		return send(path, "application/x-www-form-urlencoded", form(form));
	}

	/** POSTs the body with its content type and the given header name/value pairs. */
	public HttpResponse<String> send(String path, String contentType, String body, String... headers)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + "/DravedorERP/web/" + path))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0)
			request.headers(headers);
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** A form body of name/value pairs. */
	public static String form(String... form) {
		StringBuilder body = new StringBuilder();
		// Pairs are read two at a time, and an odd count runs past the end of the array. Only
		// values are URL-encoded: form("a", "x y", "b", "1") gives "a=x+y&b=1".
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		return body.toString();
	}

	public void stop() throws LifecycleException {
		tomcat.stop();
		tomcat.destroy();
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The relative part is resolved as a string, so the two trees need not share a
				// file system.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void deleteTree(Path path) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order puts every child before its parent directory, so each directory is
			// already empty when it is deleted.
			paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
		}
	}
}
