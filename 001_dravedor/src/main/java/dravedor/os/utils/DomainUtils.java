/*
 * Looks up domain information from the DomainManager held in ObjectContainer and fetches entity
 * data from a remote domain. The lookup methods turn an empty Optional into null. The two fetch
 * methods check that the domain exists, call it through DomainServiceCall.get, and unwrap the
 * DomainResponse, throwing an ERPException with the server's message when it is not OK.
 */
package dravedor.os.utils;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;
import dravedor.os.web.model.DomainResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DomainUtils {

    /**
     * 获取主域
     */
    @Deprecated
    public static DomainInfo getMasterDomain() {
        // The manager is fetched from the container on each call, not cached.
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> masterDomain = domainManager.getMasterDomain();
        return masterDomain.isPresent() ? masterDomain.get() : null;
    }

    /**
     * 获取当前域
     */
    public static DomainInfo getCurrentDomain() {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> currentDomain = domainManager.getCurrentDomain();
        return currentDomain.isPresent() ? currentDomain.get() : null;
    }

    /**
     * Returns null, not an empty Optional, when no domain has this name; callers must check for
     * null.
     */
    public static DomainInfo getDomain(String domainName) {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> domainOptional = domainManager.getDomain(domainName);
        return domainOptional.isPresent() ? domainOptional.get() : null;
    }

    public static Collection<DomainInfo> getAllDomain() {
        // Returns the manager's collection as it is, without the null conversion the other lookups
        // apply.
        return ObjectContainer.getInstance(DomainManager.class).getAllDomain();
    }

    /**
     * 获取数字域内的对象列表
     */
    public static List<Map<String, String>> getDomainEntitys(String domainName, EntityType entityType) {
        // This early check gives its own message; DomainServiceCall.get would otherwise throw with
        // a different text for the same case.
        DomainInfo domainInfo = getDomain(domainName);
        if (domainInfo == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域无效或不在线：%s", domainName));
        }

        // The raw DomainResponse.class is passed, so the generic type of the data is not checked
        // at runtime. The entity type's enum name forms the last path segment, for example
        // "/os/domain/got/list/" followed by that name.
        DomainResponse<List<Map<String, String>>> response= DomainServiceCall.get(domainName,
                "/os/domain/got/list/"+entityType.name(),
                DomainResponse.class);

        if(response.isOK()){
            return response.getData();
        }else{
            throw new ERPException(response.getMessage());
        }
    }

    /**
     * 获取数字域内对象信息
     */
    public static Map<String, Object> getDomainEntityDetail(String domainName, String entityId) {
        DomainInfo domainInfo = getDomain(domainName);
        if (domainInfo == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域无效或不在线：%s", domainName));
        }
        // A blank id is rejected before the request, because it would produce the path
        // "/os/domain/got//detail".
        if (StringUtils.isBlank(entityId)) {
            throw new ERPException(ERPExceptionType.ERROR, "entityId参数不允许为空");
        }
        DomainResponse<Map<String, Object>> response= DomainServiceCall.get(domainName,
                "/os/domain/got/"+entityId+"/detail",
                DomainResponse.class);

        if(response.isOK()){
            return response.getData();
        }else{
            throw new ERPException(response.getMessage());
        }
    }

}
