/*
 * Lookup contract for digital domains: the master domain, the one this node is configured as, one
 * by name, or all registered ones.
 */
package dravedor.os.domain;

import java.util.Collection;
import java.util.Optional;

/**
 * 数字域管理
 */
public interface DomainManager {

    /**
     * 获取主域
     */
    Optional<DomainInfo> getMasterDomain();

    Optional<DomainInfo> getCurrentDomain();

    Optional<DomainInfo> getDomain(String domain);

    Collection<DomainInfo> getAllDomain();
}
