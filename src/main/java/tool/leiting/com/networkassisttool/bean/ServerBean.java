package tool.leiting.com.networkassisttool.bean;

/**
 * One server of a channel: its display name and its address (a host, an ip list or a URL).
 */
public class ServerBean {
    private String serverName;
    private String serverIp;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
}
