/*
 * Finds the HTTP port of the running Tomcat by querying the platform MBean server for Connector
 * MBeans in any JMX domain.
 */
package dravedor.os.domain.impl;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * Web服务器（Tomcat）信息
 */
class WebServerUtils {

    /**
     * Tomcat的HTTP端口
     */
    static String getWebServerPort() {
        MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            // Only connectors whose protocol attribute equals exactly HTTP/1.1 are kept;
            // connectors reporting any other protocol string are skipped.
            Set<ObjectName> connectors = beanServer.queryNames(new ObjectName("*:type=Connector,*"),
                    Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
            if (connectors.isEmpty())
                throw new ERPException(ERPExceptionType.ERROR, "未找到Web服务器的HTTP端口");
            // With several matches, the set's iteration order decides which port is returned. The
            // port is read from the ObjectName's port key as a string, not from an MBean
            // attribute.
            return connectors.iterator().next().getKeyProperty("port");
        } catch (MalformedObjectNameException e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Web服务器端口错误", e);
        }
    }
}
