/*
 * Sets up the app process before any activity starts: attachBaseContext installs MultiDex so
 * classes in extra dex files can load, and onCreate runs the DexBridge hook and the framework
 * setup before starting Adjust tracking through WarriorStat.
 */
package com.talviria.wxw.gp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.talviria.wxw.gp.stat.WarriorStat;

/**
 * @describe：容器Activity的Application
 */
public class CustomApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/talviria/wxw/gp/CustomApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        // init adjust
        WarriorStat.initAdjust(this);
    }
}
