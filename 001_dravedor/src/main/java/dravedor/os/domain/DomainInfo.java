/*
 * Holds one registered digital domain: its registration name, display label, service IP and port,
 * master flag and access token. It has no setters, and DomainManagerImpl.getDomain fills it from a
 * registry instance.
 */
package dravedor.os.domain;

/**
 * 数字域
 **/
public class DomainInfo {

    private String name; //注册名称
    private String label; //名称
    private String ip; //数字域服务Ip
    private int port; //数字域服务端口
    private boolean master;//主域标识
    private String accessToken; //访问令牌

    /**
     * Stores every value as given, with no checks; getDomain passes the name with the registration
     * prefix already removed.
     */
    public DomainInfo(String name, String label, String ip, int port, boolean master, String accessToken) {
        this.name = name;
        this.label = label;
        this.ip = ip;
        this.port = port;
        this.master = master;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Deprecated
    public boolean isMaster() {
        return master;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
