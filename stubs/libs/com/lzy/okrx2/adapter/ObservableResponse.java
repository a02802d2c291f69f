// Stand-in for okrx2 (OkGo 3.0.x): an Observable that enqueues the call when subscribed and
// emits the converted response once; disposing cancels the call.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.exception.HttpException;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.Callback;

public class ObservableResponse<T> implements CallAdapter<T, Observable<Response<T>>> {

    @Override
    public Observable<Response<T>> adapt(Request<T, ?> request) {
        return Observable.create(emitter -> {
            if (emitter.isDisposed()) return;
            Call call = request.getRawCall();
            emitter.setCancellable(call::cancel);
            // Enqueueing delivers the result on an OkHttp worker thread, while okrx2 in OkGo's
            // default no-cache mode executes the call synchronously on the subscribing thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    emitter.tryOnError(e);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response raw) {
                    T body;
                    try {
                        if (raw.code() == 404 || raw.code() >= 500) {
                            raw.close();
                            throw new HttpException(raw.code());
                        }
                        body = request.getConverter().convertResponse(raw);
                    } catch (Throwable t) {
                        emitter.tryOnError(t);
                        return;
                    }
                    emitter.onNext(new Response<>(body, raw));
                    emitter.onComplete();
                }
            });
        });
    }
}
