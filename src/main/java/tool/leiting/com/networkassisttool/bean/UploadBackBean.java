package tool.leiting.com.networkassisttool.bean;

/**
 * The report server's answer: ret "0" for an accepted report, msg its message.
 */
public class UploadBackBean {
    private String ret;
    private String msg;

    public String getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
