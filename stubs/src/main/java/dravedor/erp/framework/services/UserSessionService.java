// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.services;

import javax.servlet.http.HttpSession;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.security.UserSession;

/** Signs the user in for the running thread and, in a request, its HTTP session. */
public class UserSessionService {
	public void login(String userId, String dataArea) {
		UserSession session = new UserSession(userId, dataArea);
		UserSession.setCurrent(session);
		if (HttpContext.current() != null)
			HttpContext.current().createSession().setAttribute(UserSession.class.getName(), session);
	}

	public void logout() {
		UserSession.setCurrent(null);
		HttpSession httpSession = HttpContext.current() == null ? null : HttpContext.current().getSession();
		if (httpSession != null)
			httpSession.removeAttribute(UserSession.class.getName());
	}
}
