package tool.leiting.com.networkassisttool.base;

/**
 * Loading and error hooks shared by every screen contract.
 */
public interface BaseView {
    public void showLoading();

    public void showError(String msg);

    public void hideLoading();

}
