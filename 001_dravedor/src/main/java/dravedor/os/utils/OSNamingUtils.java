/*
 * Resolves internal service addresses through the Nacos naming service and caches each result in
 * ThreadLocalManager under a fixed key. Later calls on the same thread skip the lookup. Nothing is
 * cached when the lookup fails, so the next call on that thread tries again. A missing naming
 * service or a NacosException becomes an ERPException.
 */
package dravedor.os.utils;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.os.core.NacosService;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 内部服务地址查询
 */
public final class OSNamingUtils {

    /**
     * Returns the cached address if present, otherwise looks up the first healthy bus instance;
     * the result can be null.
     */
    public static InetSocketAddress getBUSAddress() {
        InetSocketAddress busServiceAddress = (InetSocketAddress) ThreadLocalManager.getProperty("BUSAddress");
        if (busServiceAddress != null) {
            return busServiceAddress;
        }

        NamingService namingService = ObjectContainer.getInstance(NacosService.class).getNamingService();
        if (namingService == null) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Bus服务注册地址错误，,名称服务对象为空");
        }

        try {
            // Requests page 1 with page size Integer.MAX_VALUE, so every service in the group is
            // listed in one call. The first name starting with "dravedor-boot-bus-" is taken.
            Optional<String> optional = namingService.getServicesOfServer(1, Integer.MAX_VALUE, ObjectContainer.getInstance(NacosService.class).getGroup()).getData().stream().filter(serviceName->serviceName.startsWith("dravedor-boot-bus-")).findFirst();
            if (optional.isPresent()) {
                Instance healthyInstance = namingService.selectOneHealthyInstance(optional.get(), ObjectContainer.getInstance(NacosService.class).getGroup());
                if (healthyInstance != null) {
                    busServiceAddress = new InetSocketAddress(healthyInstance.getIp(), healthyInstance.getPort());
                    // The address is cached only when a healthy instance was found.
                    ThreadLocalManager.setProperty("BUSAddress", busServiceAddress);
                }
            }
            // Returns null when no matching service name or healthy instance exists.
            return busServiceAddress;
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Bus服务注册地址错误", e);
        }

    }

    /**
     * Builds the address from the "ip" and "port" entries of getOSService, or returns null when
     * that is empty.
     */
    public static InetSocketAddress getOSServiceAddress() {
        Optional<Map<String, String>> optional = getOSService();
        if (optional.isPresent()) {
            // Integer.parseInt throws NumberFormatException if the "port" entry is not numeric.
            return new InetSocketAddress(optional.get().get("ip"), Integer.parseInt(optional.get().get("port")));
        }
        return null;
    }

    public static Optional<Map<String, String>> getOSService() {
        // The unchecked cast assumes only this method stores a Map under this key.
        Map<String, String> dataMap = (Map<String, String>)ThreadLocalManager.getProperty("DravedorOS.MetaData");
        if (dataMap != null) {
            return Optional.of(dataMap);
        }

        NamingService namingService = ObjectContainer.getInstance(NacosService.class).getNamingService();
        if (namingService == null) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Bus服务注册地址错误，,名称服务对象为空");
        }

        try {
            // The service name and group are both taken from NacosService, so a lookup in any
            // other group finds nothing.
            Instance instance = namingService.selectOneHealthyInstance(NacosService.GONGQIOS, ObjectContainer.getInstance(NacosService.class).getGroup());
            if (instance != null) {
                dataMap = new HashMap<>();
                dataMap.put("ip", instance.getIp());
                dataMap.put("port", Integer.toString(instance.getPort()));
                // Metadata is added after ip and port, so metadata keys named "ip" or "port"
                // overwrite the instance values.
                dataMap.putAll(instance.getMetadata());
                ThreadLocalManager.setProperty("DravedorOS.MetaData", dataMap);
            }
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Bus服务注册地址错误", e);
        }
        // Returns empty when no healthy instance exists; nothing is cached in that case.
        return dataMap==null ? Optional.empty() : Optional.of(dataMap);
    }
}
