/*
 * Static request helpers for the app's endpoints. getData, postData, putData and delData hand a
 * Gson TypeToken's Type to RxUtils, keeping generic arguments such as StdpResponse<List<String>>
 * that erasure would drop, so those calls get the bearer header and JsonConvert's envelope check.
 * getBitmap and getFile build OkGo requests directly instead, send no Authorization header and
 * emit the whole Response rather than just its body.
 */
package cn.com.jalrilia.chinesemedicine.http;

import android.graphics.Bitmap;

import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.convert.BitmapConvert;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.model.HttpMethod;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;

import io.reactivex.Observable;

import java.io.File;
import java.lang.reflect.Type;

public class ServerApi {

    /**
     * String.class sends the body through JsonConvert's text branch, so it comes back unparsed.
     */
    public static Observable<String> getString(String tag, HttpParams params) {
        return RxUtils.request(HttpMethod.GET, "http://okgo-demo.example/OkHttpUtils/method", String.class, params);
    }

    public static <T> Observable<T> getData(TypeToken<T> typeToken, String tag, HttpParams params) {
        Type type = typeToken.getType();
        // The tag argument is used as the request URL.
        return RxUtils.request(HttpMethod.GET, tag, type, params);
    }

    public static <T> Observable<T> postData(TypeToken<T> typeToken, String tag, HttpParams params) {
        Type type = typeToken.getType();
        return RxUtils.request(HttpMethod.POST, tag, type, params);
    }

    public static <T> Observable<T> putData(TypeToken<T> typeToken, String tag, HttpParams params) {
        Type type = typeToken.getType();
        return RxUtils.request(HttpMethod.PUT, tag, type, params);
    }

    /**
     * Delete requests carry no parameters.
     */
    public static <T> Observable<T> delData(TypeToken<T> typeToken, String tag) {
        Type type = typeToken.getType();
        return RxUtils.request(HttpMethod.DELETE, tag, type, null);
    }

    public static Observable<Response<Bitmap>> getBitmap(String aaa, String bbb) {
        return com.lzy.okgo.OkGo.<Bitmap>post("http://okgo-demo.example/OkHttpUtils/image")
                .headers("aaa", aaa)
                .params("bbb", bbb)
                .converter(new BitmapConvert())
                .adapt(new ObservableResponse<Bitmap>());
    }

    /**
     * FileConvert stores the download as a file; aaa goes in a header and bbb in the parameters.
     */
    public static Observable<Response<File>> getFile(String aaa, String bbb) {
        return com.lzy.okgo.OkGo.<File>get("http://okgo-demo.example/OkHttpUtils/download")
                .headers("aaa", aaa)
                .params("bbb", bbb)
                .converter(new FileConvert())
                .adapt(new ObservableResponse<File>());
    }
}
