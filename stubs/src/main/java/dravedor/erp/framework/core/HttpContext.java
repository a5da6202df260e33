// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** The running request (PlatformHttpFilter sets it); null outside requests. */
public class HttpContext {
	static final ThreadLocal<HttpContext> current = new ThreadLocal<>();
	private final HttpServletRequest request;

	HttpContext(HttpServletRequest request) {
		this.request = request;
	}

	public static HttpContext current() {
		return current.get();
	}

	public HttpSession getSession() {
		return request.getSession(false);
	}

	public HttpSession createSession() {
		return request.getSession(true);
	}
}
