/*
 * Wraps the app's StdpGlideModule for Glide. Options and component registration go straight to it,
 * no other module is excluded, and the factory it returns makes Glide build GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.com.jalrilia.chinesemedicine.base.StdpGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor emits for StdpGlideModule: Glide loads this class by name and
 * takes its RequestManagerFactory, so every RequestManager is a GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final StdpGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new StdpGlideModule();
        // Logs only when the "Glide" tag is enabled at DEBUG level.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: cn.com.jalrilia.chinesemedicine.base.StdpGlideModule");
        }
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The app module's answer decides whether Glide also reads modules declared in the
        // manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no discovered module is skipped.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory on each call; the factory holds no state.
        return new GeneratedRequestManagerFactory();
    }
}
