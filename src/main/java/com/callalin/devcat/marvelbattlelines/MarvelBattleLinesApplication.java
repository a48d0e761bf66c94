/*
 * Hooks the SDK into process start: the attach hook runs once the base context is set, and the
 * create hook runs before the activity relay is registered, so the relay is in place before any
 * activity of the app starts.
 */
package com.callalin.devcat.marvelbattlelines;

import android.app.Application;
import android.content.Context;

import com.callalin.core.android.NXPApplictaionLifeCycleManager;

import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackManager;

/**
 * The Application declared in the manifest: runs the SDK's application hooks and registers the
 * activity lifecycle relay.
 */
public class MarvelBattleLinesApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        NXPApplictaionLifeCycleManager.getInstance().onAttachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NXPApplictaionLifeCycleManager.getInstance().onCreateApplication(this);
        NXPActivityLifecycleCallbackManager.getInstance().registerToApplication(this);
    }
}
