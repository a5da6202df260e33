/*
 * Picks a local IPv4 address by walking network interfaces in the order the JDK lists them. It
 * skips interfaces that are down, loopback, or whose name matches an ignore pattern. It returns
 * the first non-loopback IPv4 address found; IPv6 addresses are passed over. A SocketException is
 * logged and yields null.
 */
package dravedor.os.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 网络地址工具类
 */
public class InetUtils {

    private static Logger log = Logger.getLogger(InetUtils.class);

    /**
     * 第一个非回环的IPv4地址
     *
     * @param ignoredInterfaces 忽略的网卡名称（正则表达式，逗号分隔），可为空
     * @return 未找到时返回null
     */
    public static InetAddress findFirstNonLoopbackAddress(String ignoredInterfaces) {
        // Blank input ignores no interface, while "a, b" yields two patterns, each trimmed before
        // matching.
        String[] ignores = StringUtils.isBlank(ignoredInterfaces) ? new String[0] : ignoredInterfaces.split(",");
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback() || isIgnored(networkInterface.getName(), ignores))
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address;
                }
            }
        } catch (SocketException e) {
            log.warn("获取网卡地址错误", e);
        }
        return null;
    }

    private static boolean isIgnored(String name, String[] ignores) {
        for (String ignore : ignores) {
            // String.matches needs the whole name to match, so "docker" skips only an interface
            // named exactly that, while "docker.*" also skips docker0.
            if (name.matches(ignore.trim()))
                return true;
        }
        return false;
    }
}
