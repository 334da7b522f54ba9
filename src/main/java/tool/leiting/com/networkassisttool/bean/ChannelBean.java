/*
 * Holds one channel's name and its list of servers, with plain getters and setters; the list is
 * stored as the reference given, and both fields stay null until set.
 */
package tool.leiting.com.networkassisttool.bean;

import java.util.List;

/**
 * One channel of a game with its servers.
 */
public class ChannelBean {
    private String channelName;
    private List<ServerBean> serverlist;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public List<ServerBean> getServerlist() {
        return serverlist;
    }

    public void setServerlist(List<ServerBean> serverlist) {
        this.serverlist = serverlist;
    }
}
