/*
 * Runs an update check configured through a Builder. create returns the Builder; its setters store
 * the url, parser, failure listener and manual flag, and check runs the request. The body is
 * parsed on an io thread, and the result returns on the main thread to onChecked or to the failure
 * listener. setUrl and setParser have to be called before check, because both are used without a
 * null check.
 */
package cn.com.jalrilia.chinesemedicine.utils.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the version URL off the main thread, hands the body to the parser and offers the update
 * in a dialog on the top activity. A manual check also says when there is nothing new.
 */
public class UpdateManager {

    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private String url;
        private IUpdateParser parser;
        private OnFailureListener failureListener;
        /**
         * When true, a check that finds no update shows a toast; otherwise it stays silent.
         */
        private boolean manual;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        public Builder setOnFailureListener(OnFailureListener listener) {
            this.failureListener = listener;
            return this;
        }

        public Builder setManual(boolean manual) {
            this.manual = manual;
            return this;
        }

        public void check() {
            Observable.fromCallable(() -> {
                // Builds a new OkHttpClient for each check. try-with-resources closes the response
                // even when the parser throws.
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    // string() reads the whole body. Any exception from the request or the parser
                    // reaches the error consumer.
                    UpdateInfo info = parser.parse(response.body().string());
                    // fromCallable takes no null, so "no update" travels as an empty info.
                    return info == null ? new UpdateInfo() : info;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onChecked, e -> {
                        // Without a listener, failures are dropped. A Throwable that is not an
                        // Exception is wrapped, so the listener always receives an Exception.
                        if (failureListener != null) {
                            failureListener.onFailure(e instanceof Exception ? (Exception) e : new Exception(e));
                        }
                    });
        }

        private void onChecked(UpdateInfo info) {
            if (!info.hasUpdate) {
                if (manual) {
                    ToastUtils.showShort("已是最新版本");
                }
                return;
            }
            // A dialog needs an activity window, so a non-activity context falls back to the top
            // activity. With no live activity, no dialog is shown.
            Activity activity = context instanceof Activity ? (Activity) context : ActivityUtils.getTopActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // For a forced update the dialog stays open after the button is pressed and cannot be
            // dismissed by back or an outside tap, so the download is the only way out.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title("发现新版本" + (info.versionName == null ? "" : " v" + info.versionName))
                    .content(info.updateContent == null ? "" : info.updateContent)
                    .positiveText("立即更新")
                    .autoDismiss(!info.isForce)
                    .cancelable(!info.isForce)
                    .onPositive((dialog, which) -> {
                        // Opens the url with whichever app handles ACTION_VIEW. NEW_TASK lets a
                        // non-activity context start it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    });
            // Only an optional update gets a second button for putting it off.
            if (!info.isForce) {
                builder.negativeText("以后再说");
            }
            builder.show();
        }
    }
}
