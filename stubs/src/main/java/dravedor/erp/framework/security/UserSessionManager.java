// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The user sessions of one data area (ObjectContainer's instance named after it), by token. */
public class UserSessionManager {
	private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

	public UserSessionManager(String dataArea) {
	}

	public UserSession getSession(String token) {
		return token == null ? null : sessions.get(token);
	}

	public void addSession(String token, UserSession session) {
		sessions.put(token, session);
	}
}
