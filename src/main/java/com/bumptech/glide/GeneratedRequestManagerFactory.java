/*
 * Builds every RequestManager that Glide asks for as a CloudRequestManager, passing on the Glide
 * instance, lifecycle, tree node and context unchanged. A new factory comes from
 * GeneratedAppGlideModuleImpl.getRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.zalsatec.util.glide.CloudRequestManager;

/** Written by Glide's annotation processor beside GeneratedAppGlideModuleImpl: hands out the app's request manager. */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new CloudRequestManager(glide, lifecycle, treeNode, context);
    }
}
