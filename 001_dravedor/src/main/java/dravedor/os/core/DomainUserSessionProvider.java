/*
 * Resolves a token to a user id for the framework's session handling, and registers itself with
 * UserSessionProviderManager only when a ServerStartedEvent arrives. Inside a domain the token
 * goes to OSTokenUtils. Outside a domain the dynamic UserSessionManager is asked for the session.
 */
package dravedor.os.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.OSTokenUtils;

public class DomainUserSessionProvider extends ExtensionUserSessionProviderHttpImpl implements ApplicationListener<ServerStartedEvent>{

    public DomainUserSessionProvider() {
        super("token", true);
    }

    @Override
    protected String validateToken(String token) {
        DomainInfo currentDomain = DomainUtils.getCurrentDomain();
        if (currentDomain != null) {
            return OSTokenUtils.validateToken(token);
        }
        // 同一线程内同一令牌只校验一次
        if (ThreadLocalManager.getProperty(String.format("%s@%s", this.toString(), token)) != null) {
            return null;
        }
        ThreadLocalManager.setProperty(String.format("%s@%s", this.toString(), token), new Object());

        UserSession session = ObjectContainer.getInstance(UserSessionManager.class, "dynamic").getSession(token);
        if (session == null) {
            return null;
        }
        return session.getUserId();
    }

    @Override
    public void onApplicationEvent(ServerStartedEvent event) {
        ObjectContainer.getInstance(UserSessionProviderManager.class).addExtendsionSessionProvider(this);
    }
}
