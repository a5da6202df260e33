/*
 * Guards requests by comparing the access_token header with the current digital domain's token. On
 * any mismatch it writes a JSON error body and returns false so the handler never runs. With no
 * current domain, it admits a request only if the header equals the access_token of the OS service
 * found through OSNamingUtils.
 */
package dravedor.os.web.interceptor;

import com.alibaba.fastjson.JSON;

import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.OSNamingUtils;
import dravedor.os.web.model.Response;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * AccessToken拦截验证
 *
 */
public class AccessTokenValidate implements HandlerInterceptor {

    private static Logger log = Logger.getLogger(AccessTokenValidate.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        String accessToken = request.getHeader("access_token");
        // A missing or blank header is rejected before any domain lookup.
        if(StringUtils.isBlank(accessToken)) {
            response(response, "拒绝访问：access_token无效");
            return false;
        }

        DomainInfo domain = DomainUtils.getCurrentDomain();
        // If the OS service is absent, orElse(false) makes this shortcut fail and the next check
        // rejects the request.
        if (domain == null && OSNamingUtils.getOSService().map(os -> accessToken.equals(os.get("access_token"))).orElse(false)) {
            return true; // OS实例接受自身的access_token（数字域回报调度任务结果）
        }
        if (domain == null){
            response(response, "拒绝访问：当前环境非OS数字域");
            return false;
        }

        if(!accessToken.equals(domain.getAccessToken())){
            response(response, "拒绝访问：access_token无效");
            return false;
        }

        return true;
    }

    /**
     * No status code is set, so the rejection keeps whatever status the response already holds.
     */
    private void response(HttpServletResponse response, String errorMsg) {
        response.setHeader("content-type", "text/json;charset=UTF-8");
        try {
            String responseBody = JSON.toJSONString(Response.error(errorMsg));
            response.getOutputStream().write(responseBody.getBytes("UTF-8"));
        } catch (IOException e) {
            // A write failure is only logged; preHandle still returns false.
            log.warn("响应Http请求错误", e);
        }
    }
}
