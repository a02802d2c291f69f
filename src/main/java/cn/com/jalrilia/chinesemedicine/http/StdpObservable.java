/*
 * Base RxJava observer for the app's requests. It cancels a subscription when no login token
 * exists, toasts the server message of each StdpResponse it receives, and turns StdpException
 * codes into actions: forced logout, an empty onNext, or a toast of the server message. Other
 * errors are only printed.
 */
package cn.com.jalrilia.chinesemedicine.http;

import cn.com.jalrilia.chinesemedicine.activity.LoginActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.exception.StdpException;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;
import cn.com.jalrilia.libray.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.rong.imkit.RongIM;

public class StdpObservable<T> implements Observer<T> {

    /**
     * On by default; the no-argument constructor keeps it.
     */
    private boolean isShowToast = true;

    public StdpObservable(boolean isShowToast) {
        this.isShowToast = isShowToast;
    }

    public StdpObservable() {
    }

    public void setShowToast(boolean showToast) {
        isShowToast = showToast;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (StringUtils.isEmpty(StdpApplication.TOKEN)) {
            // Without a token the subscription is disposed and onComplete is called right away, so
            // the request result is dropped.
            d.dispose();
            onComplete();
        }
    }

    @Override
    public void onNext(T t) {
        // A null t, as passed from the NOT_FOUND branch, fails instanceof and shows nothing.
        if (isShowToast && t instanceof StdpResponse) {
            StdpResponse response = (StdpResponse) t;
            ToastUtils.showShort(response.message);
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (e instanceof StdpException) {
            StdpException exception = (StdpException) e;
            if (exception.code == Api.TOKEN_FAILED) {
                // Clearing TOKEN here also makes later subscriptions stop in onSubscribe until a
                // new login sets it again.
                SPUtils.init(Utils.getApp(), "user").remove("api_token");
                StdpApplication.TOKEN = "";
                StdpApplication.doctorModel = null;
                RongIM.getInstance().logout();
                ToastUtils.showShort("您的账号已在其他手机登录, 请重新登录");
                ActivityUtils.finishToActivity(MainActivity.class, true);
                ActivityUtils.startActivity(LoginActivity.class);
            } else if (exception.code == Api.NOT_FOUND) {
                onNext(null);
            } else {
                ToastUtils.showShort(exception.getMessage());
            }
        }
    }

    @Override
    public void onComplete() {

    }
}
