/*
 * Stands in for the app class under Robolectric. It publishes itself as AppContext's static
 * instance as soon as its base context is attached, and it stores an ANDROID_ID before
 * AppContext.onCreate runs.
 */
package com.zalsatec;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of AppContext. Two things differ from a device: Robolectric has no
 * ANDROID_ID, and it makes the manifest's receivers before onCreate (a device makes one per broadcast,
 * after it), so the instance they read in their field initializers is set here first.
 */
public class TestAppContext extends AppContext {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Field instance = AppContext.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The target is null because the field is static; a missing field fails app creation.
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        // Written before super.onCreate, so code there that reads the id finds a value.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
