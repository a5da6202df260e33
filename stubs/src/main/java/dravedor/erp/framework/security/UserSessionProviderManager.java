// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.security;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import dravedor.erp.framework.data.DataAreaHelper;

/** The session providers: a request's user is its HTTP session's, else the first provider's that accepts its token. */
public class UserSessionProviderManager {
	private final List<ExtensionUserSessionProviderHttpImpl> providers = new CopyOnWriteArrayList<>();

	public void addExtendsionSessionProvider(ExtensionUserSessionProviderHttpImpl provider) {
		providers.add(provider);
	}

	public UserSession getUserSession(HttpServletRequest request) {
		HttpSession httpSession = request.getSession(false);
		if (httpSession != null && httpSession.getAttribute(UserSession.class.getName()) != null)
			return (UserSession) httpSession.getAttribute(UserSession.class.getName());
		return providers.stream().map(provider -> provider.getUserId(request)).filter(Objects::nonNull).findFirst()
				.map(userId -> new UserSession(userId, DataAreaHelper.getCurrentDataArea())).orElse(null);
	}

	/** The user of a token, as the first provider that accepts it answers. */
	String validateToken(String token) {
		return providers.stream().map(provider -> provider.validate(token)).filter(Objects::nonNull).findFirst().orElse(null);
	}
}
