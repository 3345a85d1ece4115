package com.zalsatec;

import android.provider.Settings;

/** Robolectric creates this in place of AppContext: a device always has an ANDROID_ID, Robolectric has none. */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
