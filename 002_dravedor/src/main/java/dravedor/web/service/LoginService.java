/*
 * Logs a user into the framework session, either from a token validated against a remote URL or
 * directly by user id and data area. loginByToken checks the token through
 * HttpBootUtil.checkToken, extracts the user id from the reply and dispatches a login command to
 * UserSessionService. login keeps a matching session, logs out a different one, and makes sure an
 * HTTP session exists before logging in.
 */
package dravedor.web.service;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.tools.StringHelper;

import javax.servlet.http.HttpSession;

public class LoginService {

	/**
	 * 根据token登录系统
	 * 
	 * @param token
	 * @param validateTokenUrL
	 */
	public void loginByToken(String token, String validateTokenUrL) {
		if (StringHelper.isBlank(token)) {

			throw new ERPException("token丢失");
		}
		// The reply must be JSON with a boolean success; a blank reply, including null from a
		// status other than 200 or 500, throws before parsing.
		String response = HttpBootUtil.checkToken(validateTokenUrL, token);
		if (StringHelper.isBlank(response)) {
			System.out.println("validateTokenUrL" + validateTokenUrL);
			throw new ERPException("验证返回信息为空");
		}
		JSONObject resultJson =  (JSONObject) JSONObject.parse(response);
		// A missing success flag reads as false, so the token is rejected with the reply's message
		// appended.
		if(!resultJson.getBooleanValue("success")) {
			System.out.println("validateTokenUrL" + validateTokenUrL);
			throw new ERPException("Token验证失败：" + resultJson.getString("message"));
		}else {
			// result is itself JSON text, e.g. {"UserId":"u1"}, parsed a second time to get
			// UserId.
			String userId = resultJson.getString("result");
			JSONObject userIdobj=JSONObject.parseObject(userId);
			userId = userIdobj.getString("UserId");
			// The command targets UserSessionService's login, passing the user id and the literal
			// "dynamic" as its two String arguments in that order, and runs through
			// ServiceDispatcher rather than a direct call.
			Command command = CommandHelper.createInstance(this, "login", "void");
	        command.className = UserSessionService.class.getName();
	        command.appendArg(userId, String.class.getName());
	        command.appendArg("dynamic", String.class.getName());
	        ServiceDispatcher.callWithCommand(command);
		}

	}

	/**
	 * 登录系统
	 * 
	 * @param userId
	 * @param dataArea
	 */
	public void login(String userId, String dataArea) {
		UserSession userSession = UserSession.current();
		if (userSession != null) {
			// The same user with the same data area is already logged in, so the method returns
			// untouched; a different user or data area is logged out first.
			if (userId.equals(userSession.getUserId())) {
				String da = DataAreaHelper.getCurrentDataArea();
				if (da.equals(dataArea)) {
					return;
				}
				UserSessionService userSessionService = ObjectContainer.getInstance(UserSessionService.class);
				userSessionService.logout();
			} else {
				UserSessionService userSessionService = ObjectContainer.getInstance(UserSessionService.class);
				userSessionService.logout();
			}
		}
		HttpContext current = HttpContext.current();
		HttpSession session = current.getSession();
		// A new HTTP session is created only when none exists, before the framework login runs.
		if (session == null) {
			current.createSession();
		}
		ObjectContainer.getInstance(UserSessionService.class).login(userId, dataArea);
	}

}
