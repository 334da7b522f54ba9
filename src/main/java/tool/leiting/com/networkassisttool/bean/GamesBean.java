package tool.leiting.com.networkassisttool.bean;

/**
 * One game of the games list: its name and the url of its channel list.
 */
public class GamesBean {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
