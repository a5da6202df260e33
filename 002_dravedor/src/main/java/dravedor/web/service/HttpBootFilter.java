/*
 * A servlet filter puts the request token and the busUrl, fileUrl, backUrl and tokenUrl headers
 * into ThreadLocalManager for the length of one request. The token comes from the token header, or
 * else from the token query parameter, and the text null counts as no token. A URL header is
 * stored only when it is not blank. All five keys are removed in a finally block, so values never
 * carry over into a later request served on the same pooled thread.
 */
package dravedor.web.service;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.tools.StringHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class HttpBootFilter implements Filter {

    /** 后台地址 */
    public static String url;
    /**
     * doFilter never reads or writes these static fields.
     */
    public static String busUrl = "";
    public static String fileUrl = "";
    public static String tokenUrl = "";
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        
    }
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        
        String token = request.getHeader("token");
        String backUrl = request.getHeader("backUrl");
        
        // These locals shadow the static fields of the same names, so the headers never update
        // them.
        String busUrl = request.getHeader("busUrl");
        String fileUrl = request.getHeader("fileUrl");
        
        String tokenUrl = request.getHeader("tokenUrl");
        
        if (StringHelper.isBlank(token)) {
            token = request.getParameter("token");
        }
        // The literal text null is treated as absent, so OSToken is then stored as null.
        if ("null".equals(token)) {
            token = null;
        }
        if (StringHelper.isNotBlank(backUrl)) {
            ThreadLocalManager.setProperty("backUrl", backUrl);
        }
        
        if (StringHelper.isNotBlank(busUrl)) {
        	ThreadLocalManager.setProperty("busUrl", busUrl);
        }
        if (StringHelper.isNotBlank(fileUrl)) {
        	ThreadLocalManager.setProperty("fileUrl", fileUrl);
        }
        if (StringHelper.isNotBlank(tokenUrl)) {
        	ThreadLocalManager.setProperty("tokenUrl", tokenUrl);
        }
        
        
        try {
            // OSToken is set even when null, and the set happens inside the try, so the finally
            // block always clears it.
            ThreadLocalManager.setProperty("OSToken", token);
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Each key is removed whether or not it was set, even when the chain throws.
            ThreadLocalManager.removeProperty("OSToken");
            ThreadLocalManager.removeProperty("backUrl");
            ThreadLocalManager.removeProperty("busUrl");
            ThreadLocalManager.removeProperty("fileUrl");
            ThreadLocalManager.removeProperty("tokenUrl");
        }
        
    }
    @Override
    public void destroy() {
        
    }
}
