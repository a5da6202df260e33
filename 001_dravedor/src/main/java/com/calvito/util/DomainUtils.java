/*
 * Passes every domain lookup unchanged to dravedor.os.utils.DomainUtils, so callers of this class
 * get exactly what that class returns. It is marked deprecated.
 */
package com.calvito.util;

import dravedor.os.domain.DomainInfo;

import java.util.Collection;

/**
 * DomainUtils<br/>
 * 系统域工具类
 * 
 */
@Deprecated
public class DomainUtils {

	public static DomainInfo getCurrentDomain() {
		return dravedor.os.utils.DomainUtils.getCurrentDomain();
	}

	public static DomainInfo getMasterDomain() {
		return dravedor.os.utils.DomainUtils.getMasterDomain();
	}

	public static DomainInfo getDomain(String domainName) {
		return dravedor.os.utils.DomainUtils.getDomain(domainName);
	}

	public static Collection<DomainInfo> getAllDomain() {
		return dravedor.os.utils.DomainUtils.getAllDomain();
	}
}
