/*
 * Loading and error callbacks shared by the view contracts in the app.
 */
package tool.leiting.com.networkassisttool.base;

public interface BaseView {
    public void hideLoading();

    public void showError(String msg);

    public void showLoading();

}
