package tool.leiting.com.networkassisttool.presenter;

import android.content.Context;

import tool.leiting.com.networkassisttool.base.BasePresenter;
import tool.leiting.com.networkassisttool.bean.NetworkBean;
import tool.leiting.com.networkassisttool.bean.UploadBackBean;
import tool.leiting.com.networkassisttool.contract.NetworkContract;
import tool.leiting.com.networkassisttool.diagnose.NetworkInfoRepository;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;

/**
 * Each presenter creates its own NetworkInfoRepository as the model.
 */
public class NetworkPresenter extends BasePresenter<NetworkContract.NetworkView, NetworkInfoRepository> {

    public NetworkPresenter(Context context, NetworkContract.NetworkView view) {
        super(context, view, new NetworkInfoRepository());
    }

    public void showDeviceInfo() {


        // Both reads run on the calling thread and go straight to the view, with no loading state.
        view.onDeviceInfoLoaded(model.getDeviceInfo(), model.getDiskInfo());
    }

    public void showProviderInfo() {
        view.onListLoaded(model.getCarrierInfo());
    }

    /**
     * showLoading is called before the request and hideLoading in each callback. Any new callback
     * branch needs the same pairing to keep the view's loading state balanced.
     */
    public void loadNetworkInfo() {
        view.showLoading();

        model.loadNetworkInfo(new BaseRxObserver<NetworkBean>() {
            @Override
            public void onSuccess(NetworkBean ipBean) {
                view.hideLoading();
                view.onNetworkBeanLoaded(ipBean);
            }

            @Override
            public void onFailure(String message) {
                view.hideLoading();
                view.showError(message);
            }
        });
    }

    public void uploadLog(String file) {
        view.showLoading();
        model.uploadDiagnosis(file, new BaseRxObserver<UploadBackBean>() {
            @Override
            public void onSuccess(UploadBackBean upLoadBackBean) {
                view.hideLoading();
                // The server marks success with ret "0". The success text goes through
                // view.onUploaded; any other ret shows the server's msg, and so does a failed
                // request.
                if ("0".equals(upLoadBackBean.getRet()))
                    view.onUploaded("上传成功");
                else
                    view.showError(upLoadBackBean.getMsg());
            }

            @Override
            public void onFailure(String message) {
                view.hideLoading();
                view.showError(message);
            }
        });
    }
}
