/*
 * Builds an OkGo request for the chosen HTTP method, attaches a bearer Authorization header taken
 * from StdpApplication.TOKEN plus a JSON Accept header, adds optional parameters, and returns an
 * Observable that emits the body converted by JsonConvert. The four shorter overloads all funnel
 * into the five-argument request, filling the unused type, class or params slot with null.
 */
package cn.com.jalrilia.chinesemedicine.http;

import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.http.convert.JsonConvert;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpMethod;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.base.Request;
import com.lzy.okrx2.adapter.ObservableBody;

import io.reactivex.Observable;

import java.lang.reflect.Type;

/**
 * 封装 OkGo 的 Rx 请求
 */

public class RxUtils {

    public static <T> Observable<T> request(HttpMethod method, String url, Type type) {
        return request(method, url, type, null);
    }

    public static <T> Observable<T> request(HttpMethod method, String url, Type type, HttpParams params) {
        return request(method, url, type, null, params);
    }

    public static <T> Observable<T> request(HttpMethod method, String url, Class<T> clazz) {
        return request(method, url, clazz, null);
    }

    public static <T> Observable<T> request(HttpMethod method, String url, Class<T> clazz, HttpParams params) {
        return request(method, url, null, clazz, params);
    }

    /**
     * When both type and clazz are given, type wins; when neither is, JsonConvert must work out T
     * by itself.
     */
    public static <T> Observable<T> request(HttpMethod method, String url, Type type, Class<T> clazz, HttpParams params) {
        Request<T, ? extends Request> request;
        if (method == HttpMethod.GET) {
            request = com.lzy.okgo.OkGo.get(url);
        } else if (method == HttpMethod.POST) {
            request = com.lzy.okgo.OkGo.post(url);
        } else if (method == HttpMethod.PUT) {
            request = com.lzy.okgo.OkGo.put(url);
        } else if (method == HttpMethod.DELETE) {
            request = com.lzy.okgo.OkGo.delete(url);
        } else if (method == HttpMethod.HEAD) {
            request = com.lzy.okgo.OkGo.head(url);
        } else if (method == HttpMethod.PATCH) {
            request = com.lzy.okgo.OkGo.patch(url);
        } else if (method == HttpMethod.OPTIONS) {
            request = com.lzy.okgo.OkGo.options(url);
        } else if (method == HttpMethod.TRACE) {
            request = com.lzy.okgo.OkGo.trace(url);
        } else {
            // Any other method value, including null, falls back to GET.
            request = com.lzy.okgo.OkGo.get(url);
        }
        HttpHeaders headers = new HttpHeaders();
        // TOKEN is read each time a request is built, so a token stored after login applies to
        // every later request; an empty token still sends the Bearer prefix.
        headers.put("Authorization", "Bearer " + StdpApplication.TOKEN);
        headers.put("Accept", "application/json");
        request.headers(headers);
        if (params != null) {
            request.params(params);
        }
        if (type != null) {
            request.converter(new JsonConvert<T>(type));
        } else if (clazz != null) {
            request.converter(new JsonConvert<T>(clazz));
        } else {
            request.converter(new JsonConvert<T>());
        }
        // ObservableBody emits only the converted body, so an exception thrown inside JsonConvert,
        // such as StdpException, reaches the subscriber's onError.
        return (Observable<T>) request.adapt(new ObservableBody<T>());
    }
}
