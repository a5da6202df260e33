/*
 * Supplies a Nacos NamingService together with the group name used with it.
 */
package dravedor.os.core;

import com.alibaba.nacos.api.naming.NamingService;

public interface NacosService {
    public static final String GONGQIOS = "DravedorOS";
    public NamingService getNamingService();
    public String getGroup();
}
