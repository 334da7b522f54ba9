/*
 * Gathers device, disk, carrier and network details and uploads a diagnosis report. The three list
 * getters delegate to the infoListBuilder inherited from BaseModel. loadNetworkInfo looks up the
 * public IP and carrier name once and passes them to both network list builders. uploadDiagnosis
 * builds the report on an IO thread, posts it through Retrofit and delivers the server reply on
 * the main thread.
 */
package tool.leiting.com.networkassisttool.diagnose;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.base.BaseModel;
import tool.leiting.com.networkassisttool.bean.NetworkBean;
import tool.leiting.com.networkassisttool.bean.UploadBackBean;
import tool.leiting.com.networkassisttool.privacy.ReportApi;
import tool.leiting.com.networkassisttool.privacy.RetrofitClient;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;
import tool.leiting.com.networkassisttool.rx.RxSchedulers;

public class NetworkInfoRepository extends BaseModel {

    /**
     * One bean is reused across calls, so every loadNetworkInfo emission is the same object with
     * its lists replaced.
     */
    private NetworkBean networkBean = new NetworkBean();
    private String ipAddress;
    private String carrierName;

    public List<HashMap<String, String>> getDeviceInfo() {
        return infoListBuilder.getDeviceInfo();
    }

    public List<HashMap<String, String>> getDiskInfo() {
        return infoListBuilder.getDiskInfo();
    }

    public List<HashMap<String, String>> getCarrierInfo() {
        return infoListBuilder.getCarrierInfo();
    }

    /**
     * 获取所有网络信息
     */
    public void loadNetworkInfo(BaseRxObserver observer) {
        Observable.create(new ObservableOnSubscribe<NetworkBean>() {
            @Override
            public void subscribe(ObservableEmitter<NetworkBean> emitter) throws Exception {
                try {
                    // The IP and carrier are looked up first because both list builders take them
                    // as input; they are also kept in fields.
                    ipAddress = deviceInfo.getPublicIpAddress();
                    carrierName = deviceInfo.getCarrierName();
                    networkBean.setNetworkList(infoListBuilder.getNetworkInfo(ipAddress, carrierName));
                    networkBean.setWifiList(infoListBuilder.getWifiInfo(ipAddress));
                    emitter.onNext(networkBean);
                } catch (Exception e) {
                    // Any failure in the lookups or list builders reaches the observer as onError,
                    // and no bean is emitted.
                    emitter.onError(e);
                }
            }
        }).compose(RxSchedulers.applySchedulers(this)).subscribe(observer);
    }

    /**
     * 上传日志
     */
    public void uploadDiagnosis(final String address, BaseRxObserver observer) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String jsonStr = ToolUtils.buildFullReport(address, false, false);
                // The first and last characters are dropped, so "[abc]" becomes "abc"; a report
                // shorter than two characters makes substring throw.
                e.onNext(jsonStr.substring(1, jsonStr.length() - 1));
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<UploadBackBean>>() {
            @Override
            public ObservableSource<UploadBackBean> apply(String jsonStr) throws Exception {
                // flatMap replaces the report text with the Retrofit upload observable, so the
                // observer receives the UploadBackBean reply rather than the text.
                return RetrofitClient.getRetrofit().create(ReportApi.class).uploadLog(jsonStr);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
