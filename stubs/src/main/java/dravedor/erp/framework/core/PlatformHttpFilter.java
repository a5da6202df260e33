// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionProviderManager;

/**
 * Registered by TomcatListener on /*: gives each request its HttpContext and, when its HTTP session or a session
 * provider has one, its UserSession; passes it through, then rolls back a transaction it left open and clears the
 * thread's properties.
 */
public class PlatformHttpFilter implements Filter {
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpContext.current.set(new HttpContext((HttpServletRequest) request));
		UserSession.setCurrent(ObjectContainer.getInstance(UserSessionProviderManager.class).getUserSession((HttpServletRequest) request));
		try {
			chain.doFilter(request, response);
		} finally {
			UserSession.setCurrent(null);
			HttpContext.current.remove();
			DravedorSession.ttsrollback();
			ThreadLocalManager.clear();
		}
	}
}
