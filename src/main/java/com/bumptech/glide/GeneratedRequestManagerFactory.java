/*
 * Plugs into RequestManagerRetriever so that each request manager it creates is the app's
 * GlideRequests, built from the glide, lifecycle, tree node and context that Glide passes in.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.com.jalrilia.chinesemedicine.base.GlideRequests;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Generated for StdpGlideModule: builds the app's GlideRequests in place of plain RequestManagers.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // The declared return type stays RequestManager, which GlideRequests must extend.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
