// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.services.UserSessionService;

/**
 * The host's sign-in service. A WeChat Work sign-in token is "wxcp@&lt;code&gt;@&lt;application&gt;"; its code is
 * accepted when a session provider accepts it as a token (one the OS members token service issued).
 */
public class LoginHelper {
	public static void loginByToken(String token, String language, String dataArea) {
		String[] parts = token.split("@", 3);
		String userId = parts.length == 3 && "wxcp".equals(parts[0])
				? ObjectContainer.getInstance(UserSessionProviderManager.class).validateToken(parts[1])
				: null;
		if (userId == null)
			throw new ERPException(String.format("登录失败：%s", token));
		ObjectContainer.getInstance(UserSessionService.class).login(userId, dataArea);
	}
}
