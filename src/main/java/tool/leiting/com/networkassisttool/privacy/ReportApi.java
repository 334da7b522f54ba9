/*
 * Retrofit endpoints: uploadLog posts a form field parm to a fixed absolute URL as an Observable,
 * and fetchUrl GETs whatever full URL it is given as a raw body.
 */
package tool.leiting.com.networkassisttool.privacy;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import tool.leiting.com.networkassisttool.bean.UploadBackBean;

public interface ReportApi {
    @FormUrlEncoded
    @POST("http://logmonitor.example/ltreport")
    Observable<UploadBackBean> uploadLog(@Field("parm") String parm);

    @GET
    Call<ResponseBody> fetchUrl(@Url String url);
}
