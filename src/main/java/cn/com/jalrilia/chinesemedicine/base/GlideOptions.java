package cn.com.jalrilia.chinesemedicine.base;

import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions of the generated API. RequestOptions copies itself through clone(), so the casts
 * keep the GlideOptions type.
 */
@SuppressWarnings("unused")
public final class GlideOptions extends RequestOptions {

    @Override
    @NonNull
    @CheckResult
    public GlideOptions placeholder(@DrawableRes int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }
}
