package tool.leiting.com.networkassisttool.diagnose;

import a.a.d.g;
import a.a.i.a_2;
import a.a.k;
import a.a.l;
import a.a.m;
import a.a.o;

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

    private NetworkBean networkBean = new NetworkBean();
    private String ipAddress;
    private String carrierName;

    public List<HashMap<String, String>> getLocalNetwork() {
        return sharedStore.queryLocal();
    }

    public List<HashMap<String, String>> getRouteInfo() {
        return sharedStore.queryRoute();
    }

    public List<HashMap<String, String>> getDnsInfo() {
        return sharedStore.queryDns();
    }

    /**
     * 获取所有网络信息
     */
    public void loadNetworkInfo(BaseRxObserver observer) {
        k.create(new m<NetworkBean>() {
            @Override
            public void a(l<NetworkBean> emitter) throws Exception {
                try {
                    ipAddress = networkUtil.getIpAddress();
                    carrierName = networkUtil.getCarrierName();
                    networkBean.setNetworkList(sharedStore.queryNetwork(ipAddress, carrierName));
                    networkBean.setWifiList(sharedStore.queryWifi(ipAddress));
                    emitter.a(networkBean);
                } catch (Exception e) {
                    emitter.a(e);
                }
            }
        }).compose(RxSchedulers.applySchedulers(this)).subscribe(observer);
    }

    /**
     * 上传日志
     */
    public void uploadDiagnosis(final String address, BaseRxObserver observer) {
        k.create(new m<String>() {
            @Override
            public void a(l<String> e) throws Exception {
                String jsonStr = ToolUtils.buildFullReport(address, false, false);
                e.a(jsonStr.substring(1, jsonStr.length() - 1));
            }
        }).subscribeOn(a_2.b()).observeOn(a_2.b()).flatMap(new g<String, o<UploadBackBean>>() {
            @Override
            public o<UploadBackBean> a(String jsonStr) throws Exception {
                return RetrofitClient.getRetrofit().create(ReportApi.class).uploadLog(jsonStr);
            }
        }).observeOn(a.a.a.b.a_2.a()).subscribe(observer);
    }
}
