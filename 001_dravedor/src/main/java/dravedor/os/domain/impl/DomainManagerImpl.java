/*
 * Looks up digital domains in the Nacos naming service that NacosService shares, and turns
 * registry instances into DomainInfo values. getDomain is the core step: it prefixes the name,
 * asks the configured group for one healthy instance and keeps it only if its metadata has a
 * master key. getAllDomain runs every service name in the group through getDomain, and
 * getMasterDomain and getCurrentDomain pick from those lookups. Registry failures are logged and
 * become empty results rather than exceptions.
 */
package dravedor.os.domain.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.os.core.NacosService;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;
import dravedor.os.utils.DravedorOSUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DomainManagerImpl implements DomainManager {

    private Logger log = Logger.getLogger(DomainManagerImpl.class);

    /**
     * Registry names of domains are this prefix plus the domain name;
     * NacosServiceImpl.registerDomain builds the same form, so both sides must agree on it.
     */
    static final String Register_Domain_Name_Prefix = "dravedor-boot-namespace-";

    @Override
    public Optional<DomainInfo> getMasterDomain() {
        // Makes one registry lookup per service through getAllDomain, then returns the first
        // domain whose master flag is true, in service-list order.
        return getAllDomain().stream().filter(domainInfo -> domainInfo.isMaster()).findFirst();
    }

    @Override
    public Optional<DomainInfo> getCurrentDomain() {
        Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
        ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
        // A node without a domain-configuration section, such as one set up with os-configuration,
        // has no current domain.
        if (domainConfiguration == null) return Optional.empty();
        String domainName = domainConfiguration.getProperty("domain.name");
        return getDomain(domainName);
    }


    @Override
    public Optional<DomainInfo> getDomain(String domainName) {
        NamingService namingService = ObjectContainer.getInstance(NacosService.class).getNamingService();
        if (namingService == null) return Optional.empty();
        // Accepts either form of name: 'dravedor-boot-namespace-sales' and 'sales' both become
        // 'sales', so the prefix is never doubled.
        if(domainName.startsWith(Register_Domain_Name_Prefix)) {
            domainName = domainName.substring(Register_Domain_Name_Prefix.length());
        }
        String registerName = Register_Domain_Name_Prefix + domainName;

        try {
            Instance instance = namingService.selectOneHealthyInstance(registerName, ObjectContainer.getInstance(NacosService.class).getGroup());
            // registerDomain always writes the master key, so instances without it are not treated
            // as domains.
            if (instance != null && instance.getMetadata().containsKey("master")) {
                String domainLabel = instance.getMetadata().get("label");
                // Falls back to the bare domain name when the label metadata is missing or blank.
                if(StringUtils.isBlank(domainLabel)) domainLabel = domainName;
                DomainInfo domainInfo = new DomainInfo(domainName,
                        domainLabel,
                        instance.getIp(),
                        instance.getPort(),
                        Boolean.parseBoolean(instance.getMetadata().get("master")),
                        instance.getMetadata().get("access_token"));
                return Optional.of(domainInfo);
            }
        } catch (Exception e) {
            log.debug(String.format("获取数字域注册信息错误：%s", domainName), e);
        }
        return Optional.empty();
    }

    /**
     * Posts to the OS service's doMainDetail endpoint with an admin token and reads
     * result.ownName. A nonzero code or an IOException gives back the domain name instead.
     */
    private String queryDomainLabel(String domainName){
        InetSocketAddress serviceAddress = DravedorOSUtils.getOSServiceAddress();
        String url = String.format("http://%s:%s/manage/doMainDetail?doMain=%s", serviceAddress.getHostName(), serviceAddress.getPort(), domainName);
        Map<String, String> headers = new HashMap<>();
        headers.put("token", DravedorOSUtils.generateToken("admin"));
        try {
            String responseBody = HttpUtils.sendPost(url, headers, Collections.emptyMap());
            JSONObject responseJson = JSONObject.parseObject(responseBody);
            if(responseJson.getIntValue("code") != 0) return domainName;
            return  responseJson.getJSONObject("result").getString("ownName");
        } catch (IOException e) {
            log.info(String.format("获取数字域【%s】标签错误", domainName), e);
            return domainName;
        }
    }

    @Override
    public Collection<DomainInfo> getAllDomain() {
        NamingService namingService = ObjectContainer.getInstance(NacosService.class).getNamingService();
        // Gives an empty list when no naming service could be built, for example when neither
        // configuration section exists.
        if (namingService == null) return Collections.EMPTY_LIST;
        try {
            List<DomainInfo> domainList = new ArrayList<>();
            // Asks for page 1 with page size Integer.MAX_VALUE, so every service name in the group
            // comes back in one call.
            List<String> serviceNames = namingService.getServicesOfServer(1, Integer.MAX_VALUE, ObjectContainer.getInstance(NacosService.class).getGroup()).getData();
            for (String serviceName : serviceNames) {
                // Names here already carry the prefix, which getDomain strips and re-adds;
                // services that are not domains drop out as empty results.
                Optional<DomainInfo> optional = getDomain(serviceName);
                if (optional.isPresent()) domainList.add(optional.get());
            }
            return domainList;
        } catch (NacosException e) {
            log.warn("获取数字域列表错误", e);
            return Collections.EMPTY_LIST;
        }
    }
}
