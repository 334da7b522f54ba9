/*
 * Describes one permission entry: key, icon, name, description, whether it is required and whether
 * it is selected.
 */
package tool.leiting.com.networkassisttool.bean;

public class PrivacyPermissionBean {

    /**
     * Required flag, kept apart from mChoose, the selection state read by isChoose.
     */
    private boolean must;
    private String descript;
    private String mKey;
    private String icon;
    private String name;
    private boolean mChoose;

    public String getKey() {
        return mKey;
    }

    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    /**
     * Accessors with an m prefix map to unprefixed fields: getmIcon reads icon, getmPerName reads
     * name, getmPerDesc reads descript.
     */
    public String getmIcon() {
        return icon;
    }

    public void setmIcon(String mIcon) {
        this.icon = mIcon;
    }

    public String getmPerName() {
        return name;
    }

    public void setmPerName(String mPerName) {
        this.name = mPerName;
    }

    public String getmPerDesc() {
        return descript;
    }

    public void setmPerDesc(String mPerDesc) {
        this.descript = mPerDesc;
    }

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    public boolean isChoose() {
        return mChoose;
    }

    public void setChoose(boolean choose) {
        mChoose = choose;
    }
}
