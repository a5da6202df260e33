/*
 * Creates and holds the process-wide Nacos naming service, and once the server has started it
 * registers this node either as the OS service or as a digital domain. onApplicationEvent accepts
 * exactly one of os-configuration or domain-configuration, sets the group, builds the client and
 * then registers. getNamingService builds a client lazily with double-checked locking for callers
 * that need one, using whatever group is set at that moment. Both paths empty a per-group cache
 * directory and point the Nacos cache property at it before creating the client. The group is
 * shared with DomainManagerImpl through getGroup.
 */
package dravedor.os.domain.impl;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.os.core.NacosService;
import dravedor.os.utils.InetUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NacosServiceImpl implements NacosService, ApplicationListener<ServerStartedEvent> {

    private static Logger log = Logger.getLogger(NacosServiceImpl.class);

    /**
     * volatile so that the unlocked null check in getNamingService sees a client fully published
     * by another thread.
     */
    private volatile NamingService namingService = null;
    /**
     * Stays DEFAULT_GROUP unless the active section has a non-blank nacos.group when the start
     * event runs.
     */
    private String group = "DEFAULT_GROUP";

    @Override
    public NamingService getNamingService() {
        if (namingService == null) {
            // Locks on the NacosService class object; the second null check stops two racing
            // threads from each creating a client.
            synchronized (NacosService.class) {
                if (namingService == null) {
                    Configuration rootConfiguration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
                    //优先检查OS配置
                    ConfigurationSection configuration = rootConfiguration.getSection("os-configuration");
                    // Unlike onApplicationEvent, this path takes os-configuration first and falls
                    // back to domain-configuration, without rejecting a config that has both.
                    if (configuration == null) //其次检查域配置
                        configuration = rootConfiguration.getSection("domain-configuration");
                    // Returning null rather than throwing lets DomainManagerImpl treat a node with
                    // no registry configuration as having no domains; the next call checks again.
                    if (configuration == null) return null;

                    String serverAddr = configuration.getProperty("nacos.serverAddr");
                    if (StringUtils.isBlank(serverAddr))
                        throw new ERPException(ERPExceptionType.ERROR, "数字域配置domain-configuration未配置Nacos服务地址nacos.serverAddr");

                    try {
                        Properties properties = new Properties();
                        properties.put("serverAddr", serverAddr);
                        log.info(String.format("创建Nacos名称服务：%s", properties));

                        // The cache path ends in the group name; for example, group 'prod' gives
                        // <dravedor dir>/Temp/nacos/naming/prod. It is deleted first so the new
                        // client starts from an empty cache.
                        File cacheDir = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + ObjectContainer.getInstance(NacosService.class).getGroup());
                        if (cacheDir.exists()) {
                            try {
                                FileUtils.deleteDirectory(cacheDir);
                            } catch (IOException e) {
                                cacheDir = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + UUID.randomUUID().toString()); //如果目录无法删除，需要重新创建一个
                            }
                        }
                        cacheDir.mkdirs();
                        // Set before the client is created, so the client made next uses this
                        // directory.
                        System.setProperty("com.alibaba.nacos.naming.cache.dir", cacheDir.getAbsolutePath());
                        namingService = NamingFactory.createNamingService(properties);
                    } catch (NacosException e) {
                        throw new ERPException(ERPExceptionType.ERROR, "Nacos名称服务创建失败", e);
                    }
                }
            }
        }
        return namingService;
    }

    @Override
    public void onApplicationEvent(ServerStartedEvent event) {
        Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
        //OS配置
        ConfigurationSection osConfiguration = configuration.getSection("os-configuration");
        //域配置
        ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
        // Nodes with neither section take no part in the registry: nothing is created or
        // registered.
        if (osConfiguration == null && domainConfiguration == null)
            return;
        //如果OS、域两者都配置存在，则报错终止运行,OS、域只能存在一个
        if (osConfiguration != null && domainConfiguration != null)
            throw new ERPException(ERPExceptionType.ERROR, "Config.xml配置错误，不允许同时配置os-configuration、domain-configuration。");

        // 初始化Nacos
        log.info("初始化Nacos NamingService");
        // Exactly one section is non-null by this point, so this picks whichever one is
        // configured.
        ConfigurationSection section = osConfiguration != null ? osConfiguration : domainConfiguration;
        String serverAddr = section.getProperty("nacos.serverAddr");
        if (StringUtils.isBlank(serverAddr))
            throw new ERPException(ERPExceptionType.ERROR, "数字域配置domain-configuration未配置Nacos服务地址nacos.serverAddr");

        // Must run before registration below, which writes the instance into this group.
        if (StringUtils.isNotBlank(section.getProperty("nacos.group"))) {
            group = section.getProperty("nacos.group");
        }

        try {
            Properties properties = new Properties();
            properties.put("serverAddr", serverAddr);

            File cacheDir = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + ObjectContainer.getInstance(NacosService.class).getGroup());
            if (cacheDir.exists()) {
                try {
                    FileUtils.deleteDirectory(cacheDir);
                } catch (IOException e) {
                    cacheDir = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + UUID.randomUUID().toString()); //如果目录无法删除，需要重新创建一个
                }
            }
            cacheDir.mkdirs();
            System.setProperty("com.alibaba.nacos.naming.cache.dir", cacheDir.getAbsolutePath());
            // Assigns a new client to the shared field, so later getNamingService calls return
            // this one.
            namingService = NamingFactory.createNamingService(properties);
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Nacos名称服务创建失败", e);
        }

        //注册服务到Nacos
        if (osConfiguration != null) {
            registerDravedorOS(osConfiguration);
        } else if (domainConfiguration != null) {
            registerDomain(domainConfiguration);
        }
    }

    /**
     * Registers this node as a digital domain under the prefixed name, with the metadata that
     * DomainManagerImpl.getDomain reads back into a DomainInfo.
     */
    private void registerDomain(ConfigurationSection configuration) {
        //获取数字域名称，做为注册名称
        String domainName = configuration.getProperty("domain.name");
        if(StringUtils.isBlank(domainName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域名称未配置，无法域注册：%s", "domain-configuration/domain.name"));
        }

        //获取IP地址
        String networkInterfaceIP = configuration.getProperty( "registry.networkInterface.ip");
        String ipAddress;
        if (StringUtils.isBlank(networkInterfaceIP)) {
            InetAddress firstInetAddress = InetUtils.findFirstNonLoopbackAddress(
                    configuration.getProperty( "registry.networkInterface.ignore"));
            if (firstInetAddress != null) {
                ipAddress = firstInetAddress.getHostAddress();
            } else {
                ipAddress = "127.0.0.1";
            }
        } else {
            ipAddress = networkInterfaceIP;
        }

        //获取端口
        String networkInterfacePort = configuration.getProperty( "registry.networkInterface.port");
        int port;
        // An explicit port must parse as an integer, or NumberFormatException is thrown; otherwise
        // the web server's port is used, so '8080' gives 8080.
        if (StringUtils.isNotBlank(networkInterfacePort)) {
            port = Integer.parseInt(networkInterfacePort);
        } else {
            port = Integer.parseInt(WebServerUtils.getWebServerPort());
        }

        NamingService namingService = getNamingService();
        if (namingService == null)
            throw new ERPException(ERPExceptionType.ERROR, "获取Nacos名称服务错误，无法进行域注册");

        // Uses the same prefix normalization as getDomain: 'sales' and
        // 'dravedor-boot-namespace-sales' both register as 'dravedor-boot-namespace-sales'.
        if(domainName.startsWith(DomainManagerImpl.Register_Domain_Name_Prefix)) {
            domainName = domainName.substring(DomainManagerImpl.Register_Domain_Name_Prefix.length());
        }
        String registerName = DomainManagerImpl.Register_Domain_Name_Prefix + domainName;

        log.info(String.format("注册数字域：name=%s, ip=%s, port=%s, group=%s", registerName, ipAddress, port, group));

        try {
            Instance instance = new Instance();
            instance.setIp(ipAddress);
            instance.setPort(port);
            // A missing or non-'true' domain.master gives false, but the master key is still
            // written, and getDomain needs that key to accept the instance.
            boolean master = Boolean.parseBoolean(configuration.getProperty("domain.master"));
            instance.addMetadata("master", Boolean.toString(master));
            instance.addMetadata("domain", Boolean.TRUE.toString());
            // A new random token is made on each registration, and getDomain exposes it through
            // DomainInfo.getAccessToken.
            instance.addMetadata("access_token", UUID.randomUUID().toString()); //生成注册令牌
            // The label is the prefix-stripped domain name.
            instance.addMetadata("label", domainName); //友好名称
            namingService.registerInstance(registerName, group, instance);
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "数字域注册错误", e);
        }
    }

    /**
     * Registers this node as the OS service, with only an access token in its metadata; IP and
     * port follow the same rules as registerDomain.
     */
    private void registerDravedorOS(ConfigurationSection configuration) {
        //获取IP地址
        String networkInterfaceIP = configuration.getProperty("registry.networkInterface.ip");
        String ipAddress;
        if (StringUtils.isBlank(networkInterfaceIP)) {
            InetAddress firstInetAddress = InetUtils.findFirstNonLoopbackAddress(
                    configuration.getProperty("registry.networkInterface.ignore"));
            if (firstInetAddress != null) {
                ipAddress = firstInetAddress.getHostAddress();
            } else {
                ipAddress = "127.0.0.1";
            }
        } else {
            ipAddress = networkInterfaceIP;
        }

        //获取端口
        String networkInterfacePort = configuration.getProperty("registry.networkInterface.port");
        int port;
        if (StringUtils.isNotBlank(networkInterfacePort)) {
            port = Integer.parseInt(networkInterfacePort);
        } else {
            port = Integer.parseInt(WebServerUtils.getWebServerPort());
        }

        NamingService namingService = getNamingService();
        if (namingService == null)
            throw new ERPException(ERPExceptionType.ERROR, "获取Nacos名称服务错误，无法进行域注册");

        // Unlike a domain name, the OS registry name gets no prefix.
        String registerName = GONGQIOS;

        log.info(String.format("注册GongqiOS：name=%s, ip=%s, port=%s, group=%s", registerName, ipAddress, port, group));

        try {
            Instance instance = new Instance();
            instance.setIp(ipAddress);
            instance.setPort(port);
            // No master key is written, so getDomain would not accept this instance as a domain.
            instance.addMetadata("access_token", UUID.randomUUID().toString()); //生成注册令牌
            namingService.registerInstance(registerName, group, instance);
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "DravedorOS注册错误", e);
        }
    }

    @Override
    public String getGroup() {
        return group;
    }
}
