package com.torvavio.wuliu;

import android.app.Activity;
import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import java.util.List;

import net.duohuo.dhroid.Dhroid;

public class App extends Application {

    /**
     * Valid only after onCreate. A ContentProvider is created before Application.onCreate, so
     * reading it from one gives null.
     */
    public static App instance;
    /**
     * Filled by BaseActivity; each activity is removed when it is destroyed.
     */
    public static List<Activity> activities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: AppConfig, NetRequest and Tools read it.
        instance = this;
        Dhroid.init(this);
        JPushInterface.init(this);
    }
}
