/*
 * Glide's entry to the app's configuration. Options come only from the app's module. Components
 * are registered by the OkHttp library module, then CloudOkHttpGlideModule, then the app's module.
 * Request managers come from GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.zalsatec.util.glide.CloudOkHttpGlideModule;
import com.zalsatec.util.glide.LenovoCloudGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide's annotation processor writes for the app (the build runs with -proc:none): Glide
 * looks it up by name and through it applies the app's module and the library modules, in the
 * processor's order (libraries first, the app last).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final LenovoCloudGlideModule appGlideModule = new LenovoCloudGlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Registration order matters: the app's module runs last and sees what the two library
        // modules registered before it.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
        new CloudOkHttpGlideModule().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no library module is skipped.
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
