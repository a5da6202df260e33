/*
 * Checks sign-in on both instances of the shared topology. A token generated on the domain is
 * resolved back to its user by the session provider manager on the OS and on the domain.
 * LoginService signs a token's user into the current session and refuses empty or unknown tokens.
 * The WeChat login endpoints are checked to answer with redirects. The helpers reach webapp
 * classes reflectively through each instance's class loader, so the calls run the deployed
 * webapp's code.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in: OS-issued tokens, token sessions on the OS and on a domain, LoginService, the WeChat login redirects. */
public class SignInIT {

	@BeforeClass
	public static void startTopology() throws Exception {
		Topology.start();
	}

	/** The user that the instance's session providers find for a token, as its requests are signed in. */
	static Object tokenUser(DravedorInstance instance, String token) throws Exception {
		// The manager is fetched from the object container by a Class loaded through this
		// instance's loader; the same class from the test's own loader would be a different type.
		Object providers = instance.call("dravedor.erp.framework.core.ObjectContainer", "getInstance",
				instance.webappClassLoader().loadClass("dravedor.erp.framework.security.UserSessionProviderManager"));
		// Returns null for a token no provider accepts, as the first test asserts.
		return instance.invoke(providers, "validateToken", token);
	}

	static String currentUser(DravedorInstance instance) throws Exception {
		Object session = instance.call("dravedor.erp.framework.security.UserSession", "current");
		// Null when no session is current, else that session's user id.
		return session == null ? null : (String) instance.invoke(session, "getUserId");
	}

	@Test
	public void osTokensSignRequestsInOnTheOsAndOnTheDomain() throws Exception {
		// A token generated on the domain is accepted by both instances.
		String token = (String) Topology.domain.call("dravedor.os.utils.DravedorOSUtils", "generateToken", "zhang");
		assertEquals("zhang", tokenUser(Topology.os, token));
		assertEquals("zhang", tokenUser(Topology.domain, token));
		assertNull(tokenUser(Topology.os, "unknown"));
		assertNull(tokenUser(Topology.domain, "unknown"));
	}

	@Test
	public void loginServiceSignsInTheTokensUser() throws Exception {
		DravedorInstance domain = Topology.domain;
		String validateUrl = domain.call("dravedor.osclass.OSUtil", "gettokenurl") + "/token/getUser";
		String token = (String) domain.call("dravedor.web.service.HttpBootUtil", "loginByToken", "li");
		Object loginService = domain.webappClassLoader().loadClass("dravedor.web.service.LoginService").getDeclaredConstructor().newInstance();
		// After this call the current session belongs to the token's user.
		domain.invoke(loginService, "loginByToken", token, validateUrl);
		assertEquals("li", currentUser(domain));
		assertEquals(true, domain.call("dravedor.osclass.WeixinUtil", "checkLogin"));
		Object session = domain.call("dravedor.erp.framework.security.UserSession", "current");
		// A later login keeps the same session object, which is compared by identity below.
		domain.invoke(loginService, "login", "li", "dynamic");
		assertTrue(session == domain.call("dravedor.erp.framework.security.UserSession", "current"));

		// Each pair holds a token and the exact message its refusal carries. fail throws an
		// AssertionError, which is not a RuntimeException, so the catch cannot swallow a missing
		// refusal.
		for (String[] refused : new String[][] { { "", "token丢失" }, { "unknown", "Token验证失败：token无效或已过期" } }) {
			try {
				domain.invoke(loginService, "loginByToken", refused[0], validateUrl);
				fail(refused[0]);
			} catch (RuntimeException e) {
				assertEquals(refused[1], e.getMessage());
			}
		}
	}

	@Test
	public void weChatLoginRedirects() throws Exception {
		DravedorInstance domain = Topology.domain;
		String token = (String) domain.call("dravedor.os.utils.DravedorOSUtils", "generateToken", "wang");

		HttpResponse<String> check = domain.get("art/wxcorp/login/check/app1?state=1");
		assertEquals(302, check.statusCode());
		// The authorize URL carries the callback path with the application id and state.
		String authorize = check.headers().firstValue("Location").get();
		assertTrue(authorize, authorize.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid="));
		assertTrue(authorize, authorize.contains("code?applicationId=app1&state=1&"));

		// The code parameter is given a generated token, which the endpoint resolves to a user and
		// signs in with a session cookie; an unknown code yields 500.
		HttpResponse<String> code = domain.get("art/wxcorp/login/code?applicationId=app1&state=0&code=" + token);
		assertEquals(302, code.statusCode());
		assertEquals("http://ims.example:55208/apps/dravedor.oa.daily/dist/index.html", code.headers().firstValue("Location").get());
		assertTrue(code.headers().firstValue("Set-Cookie").get().startsWith("JSESSIONID="));
		assertEquals(500, domain.get("art/wxcorp/login/code?applicationId=app1&state=0&code=unknown").statusCode());

		// Repeated parms values are joined with commas in the redirect, and the message id and
		// state are carried along; the homepage target drops the message id.
		HttpResponse<String> message = domain.get("art/wxcorp/login/mess/app1/detail/m1?state=2&parms=a&parms=b&code=" + token);
		assertEquals(302, message.statusCode());
		assertEquals("http://127.0.0.1:8008/html/app1/detail.html?messageId=m1&parms=a,b&state=2",
				message.headers().firstValue("Location").get());
		HttpResponse<String> homepage = domain.get("art/wxcorp/login/mess/homepage/p/m2?state=3&parms=c&code=" + token);
		assertEquals("http://127.0.0.1:8008/html/art/homepage.html?parms=c&state=3", homepage.headers().firstValue("Location").get());
	}
}
