package cn.com.jalrilia.chinesemedicine.base;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; GlideApp, GlideRequests, GlideRequest and GlideOptions are its generated API.
 */
@GlideModule
public final class StdpGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
