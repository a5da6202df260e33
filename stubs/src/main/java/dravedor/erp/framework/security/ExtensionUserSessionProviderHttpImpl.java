// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Signs a request in by a token in the named header (fromHeader) or request parameter: validateToken answers the
 * token's user, null or an exception for none.
 */
public abstract class ExtensionUserSessionProviderHttpImpl {
	private static final Logger log = Logger.getLogger(ExtensionUserSessionProviderHttpImpl.class);
	private final String tokenName;
	private final boolean fromHeader;

	public ExtensionUserSessionProviderHttpImpl(String tokenName, boolean fromHeader) {
		this.tokenName = tokenName;
		this.fromHeader = fromHeader;
	}

	protected abstract String validateToken(String token);

	String getUserId(HttpServletRequest request) {
		String token = fromHeader ? request.getHeader(tokenName) : request.getParameter(tokenName);
		return token == null || token.isEmpty() ? null : validate(token);
	}

	String validate(String token) {
		try {
			return validateToken(token);
		} catch (RuntimeException e) {
			log.warn(String.format("令牌校验失败：%s", e.getMessage()));
			return null;
		}
	}
}
