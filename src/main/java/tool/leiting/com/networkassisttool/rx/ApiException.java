package tool.leiting.com.networkassisttool.rx;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * An error turned into a message the user can read.
 */
public class ApiException extends Exception {

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Network and parse failures get a message that tells what failed; any other throwable keeps
     * its own message.
     */
    public static ApiException handle(Throwable e) {
        String message;
        if (e instanceof HttpException) {
            message = "服务器错误(" + ((HttpException) e).code() + ")";
        } else if (e instanceof UnknownHostException || e instanceof ConnectException) {
            message = "网络连接失败，请检查网络";
        } else if (e instanceof SocketTimeoutException) {
            message = "网络连接超时";
        } else if (e instanceof JsonParseException || e instanceof JSONException) {
            message = "数据解析错误";
        } else if (e instanceof IOException) {
            message = "网络异常";
        } else {
            message = e.getMessage() == null ? "未知错误" : e.getMessage();
        }
        return new ApiException(message, e);
    }
}
