// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import dravedor.erp.framework.data.DravedorSession;

/** Registered by TomcatListener on /*: passes every request through, then rolls back a transaction it left open and clears the thread's properties. */
public class PlatformHttpFilter implements Filter {
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} finally {
			DravedorSession.ttsrollback();
			ThreadLocalManager.clear();
		}
	}
}
