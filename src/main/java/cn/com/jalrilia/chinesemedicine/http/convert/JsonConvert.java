/*
 * OkGo converter that turns an HTTP response into T. convertResponse picks the target from the
 * Type or Class given to the constructor (RxUtils supplies one), sending a plain Class to
 * parseClass and a Type to the parser for its kind. A parameterized StdpResponse envelope is
 * checked against Api.OK, and a mismatch is thrown as StdpException with the server's message and
 * code, which StdpObservable.onError then handles.
 */
package cn.com.jalrilia.chinesemedicine.http.convert;

import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.exception.StdpException;
import cn.com.jalrilia.chinesemedicine.http.model.SimpleResponse;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.libray.utils.Convert;

import com.google.gson.stream.JsonReader;
import com.lzy.okgo.convert.Converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConvert<T> implements Converter<T> {

    private Class<T> clazz;
    /**
     * Each constructor sets at most one of clazz and type; convertResponse checks type first.
     */
    private Type type;

    public JsonConvert() {
    }

    public JsonConvert(Type type) {
        this.type = type;
    }

    public JsonConvert(Class<T> clazz) {
        this.clazz = clazz;
    }


    @Override
    public T convertResponse(Response response) throws Throwable {
        // The body is closed even when parsing throws.
        try {
            if (type == null) {
                if (clazz != null)
                    return parseClass(response, clazz);
                // Example: for an anonymous new JsonConvert<StdpResponse<List<String>>>(){} the
                // superclass argument is StdpResponse<List<String>>; it is stored in type, so
                // later calls skip this lookup.
                Type genType = getClass().getGenericSuperclass();
                type = ((ParameterizedType) genType).getActualTypeArguments()[0];
            }
            if (type instanceof ParameterizedType) {
                return parseParameterizedType(response, (ParameterizedType) type);
            } else if (type instanceof Class) {
                return parseClass(response, (Class<?>) type);
            } else {
                return parseType(response, type);
            }
        } finally {
            response.close();
        }
    }


    private T parseClass(Response response, Class<?> rawType) throws Exception {
        if (rawType == null) return null;
        ResponseBody body = response.body();
        if (body == null) return null;
        JsonReader jsonReader = new JsonReader(body.charStream());
        // String, JSONObject and JSONArray are built from the whole body text; any other class,
        // StdpResponse.class included, goes through Gson with no code check.
        if (rawType == String.class) return (T) body.string();
        if (rawType == JSONObject.class) return (T) new JSONObject(body.string());
        if (rawType == JSONArray.class) return (T) new JSONArray(body.string());
        T result = Convert.fromJson(jsonReader, rawType);
        response.close();
        return result;
    }


    /**
     * Handles Types that are neither a Class nor a ParameterizedType, such as generic arrays, with
     * a plain Gson parse.
     */
    private T parseType(Response response, Type type) throws Exception {
        if (type == null) return null;
        ResponseBody body = response.body();
        if (body == null) return null;
        JsonReader jsonReader = new JsonReader(body.charStream());
        T result = Convert.fromJson(jsonReader, type);
        response.close();
        return result;
    }


    private T parseParameterizedType(Response response, ParameterizedType type) throws Exception {
        if (type == null) return null;
        ResponseBody body = response.body();
        if (body == null) return null;
        JsonReader jsonReader = new JsonReader(body.charStream());

        Type rawType = type.getRawType();                     //得到外部类型
        // StdpResponse has one type parameter, so index 0 is its data type.
        Type typeArgument = type.getActualTypeArguments()[0]; //得到泛型里的实际类型参数

        // Other generic types such as List<String> are parsed straight, without any code check.
        if (rawType != StdpResponse.class) {
            T result = Convert.fromJson(jsonReader, type);
            response.close();
            return result;
        } else {
            // StdpResponse<Void> is read as SimpleResponse, so data and meta stay null; its code is
            // checked as below.
            if (typeArgument == Void.class) {                         //无数据类型,表示没有data数据的情况（以 void 为泛型参数时）
                SimpleResponse simpleResponse = Convert.fromJson(jsonReader, SimpleResponse.class);
                response.close();
                if (simpleResponse.code != Api.OK) {
                    throw new StdpException(simpleResponse.message, simpleResponse.code);
                }
                return (T) simpleResponse.toLzyResponse();
            } else {                                                    //有数据类型，表示有data
                // Example: for StdpResponse<List<String>>, typeArgument is List<String>, so Gson
                // fills code, message, meta and data before the code is compared with Api.OK.
                StdpResponse lzyResponse = Convert.fromJson(jsonReader, type);
                response.close();
                int code = lzyResponse.code;
                if (code != Api.OK) {
                    //直接将服务端的错误信息抛出
                    throw new StdpException(lzyResponse.message, code);
                }
                return (T) lzyResponse;
            }
        }
    }
}
