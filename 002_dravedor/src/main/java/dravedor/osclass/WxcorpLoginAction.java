/*
 * Drives a WeChat OAuth login for the web front end. The check endpoint ends any existing session
 * and sends the browser to the WeChat authorize page, naming the code endpoint as its callback.
 * The code endpoint turns the returned code and applicationId into a token of the form
 * wxcp@<code>@<applicationId>, logs in with it through LoginHelper, and redirects according to
 * state. The message endpoint does the logout, token login and redirect in one request, building
 * its target page from path values. All three carry AuthorizePolicy.None, so they can be reached
 * before any user session exists.
 */
package dravedor.osclass;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.LoginHelper;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("art/wxcorp/login")
public class WxcorpLoginAction {
	@Authorize(policy=AuthorizePolicy.None)
	@RequestMapping("check/{applicationId}")
    public String login(HttpServletRequest request, @PathVariable String applicationId, String messageId, String parms, String state) throws Exception {
		try{
			String redirectUrl;
			// 如果已经登陆，则退出当前账号登陆
			if(WeixinUtil.checkLogin()) {
				// The old session is ended here, before the redirect, so the token login that
				// later runs in code starts with no session.
				UserSessionService sessionSrv = ObjectContainer.getInstance(UserSessionService.class);
				sessionSrv.logout();
			}
			// The callback address is percent-encoded as the redirect_uri value, and the literal ?
			// keeps applicationId inside that value. state is a separate authorize parameter that
			// OAuth 2.0 hands back unchanged to the code endpoint.
			String appId = "YOUR_CORP_ID";
			// 微信登陆成功后回调
			redirectUrl = "redirect:https://open.weixin.qq.com/connect/oauth2/authorize?appid="+appId+"&redirect_uri=http%3a%2f%2f"+"ims.example:55208"+"%2fweb%2fart%2fwxcorp%2flogin%2fcode?applicationId="+applicationId+"&state="+state+"&response_type=code&scope=snsapi_base&#wechat_redirect";
			return redirectUrl;
		}
		catch (Exception e){
			// Any failure, including one during logout, is rethrown as an ERROR-level
			// ERPException.
			throw new ERPException(ERPExceptionType.ERROR, "接口异常", e);
		}
	}
	
	@Authorize(policy=AuthorizePolicy.None)
	@RequestMapping("code")
	public String code(String code, String applicationId, String state) throws Exception {
		// 微信登录
		String token = new StringBuilder("wxcp@").append(code).append("@").append(applicationId).toString();
		// Login finishes before the redirect is returned, so the target page loads under the new
		// session.
		LoginHelper.loginByToken(token, null, "dynamic");
		
		String redirectUrl = "";
		// Only state 0 or 1 selects a page; any other state, including null, returns the empty
		// view name.
		if("0".equals(state)){
			redirectUrl= "redirect:http://ims.example:55208/apps/dravedor.oa.daily/dist/index.html";
		}else if("1".equals(state)){
			redirectUrl = "redirect:http://ims.example:55208/apps/dravedor.oa.pm/dist/index.html#/ProjectManage";
		}		
		return redirectUrl;
	}
	
    @Authorize(policy = AuthorizePolicy.None)
    @RequestMapping("mess/{applicationId}/{page}/{messageId}")
    public String message(HttpServletRequest request, String code, 
    		@PathVariable String applicationId,
    		@PathVariable String page, 
    		@PathVariable String messageId, String parms[], String state)
            throws Exception {

    	// 如果已经登陆，则退出当前账号登陆
		if(WeixinUtil.checkLogin()) {
			UserSessionService sessionSrv = ObjectContainer.getInstance(UserSessionService.class);
			sessionSrv.logout();
		}
		// 微信登录
		String token = new StringBuilder("wxcp@").append(code).append("@").append(applicationId).toString();
		LoginHelper.loginByToken(token, null, "dynamic");
		
		// 重定向地址
		String redirectUrl = "";
		// parms is joined with commas, so parms {a,b} yields parms=a,b; the homepage target
		// ignores page and messageId.
		if("homepage".equals(applicationId)){
			redirectUrl = new StringBuilder("redirect:").append(ProjectConstants.getBaseURL()).append("/html/art/homepage.html?").append("parms=").append(StringUtils.join(parms, ",")).append("&state=").append(state).toString();
		}else{
			redirectUrl = new StringBuilder("redirect:").append(ProjectConstants.getBaseURL()).append("/html/").append(applicationId).append("/").append(page).append(".html?").append("messageId=").append(messageId).append("&parms=").append(StringUtils.join(parms, ",")).append("&state=").append(state).toString();
		}
		
		return redirectUrl;
    }
}
