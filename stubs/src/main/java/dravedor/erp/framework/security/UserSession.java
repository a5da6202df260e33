// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.security;

import java.util.ArrayList;
import java.util.List;

/** A signed-in user in a data area; current() is the one the running request or service acts for. */
public class UserSession {
	private static final ThreadLocal<UserSession> current = new ThreadLocal<>();
	private final String userId;
	private final String dataArea;
	private final List<String> userGroups = new ArrayList<>();

	public UserSession(String userId, String dataArea) {
		this.userId = userId;
		this.dataArea = dataArea;
	}

	public static UserSession current() {
		return current.get();
	}

	public static void setCurrent(UserSession session) {
		current.set(session);
	}

	public String getUserId() {
		return userId;
	}

	public String getDataArea() {
		return dataArea;
	}

	public List<String> getUserGroups() {
		return userGroups;
	}
}
