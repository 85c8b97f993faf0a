/*
 * Stores the application context in a static field when the host calls this hook's onCreate, so
 * getContext returns null until then.
 */
package com.quanovex.uni_gprinter;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.dcloud.weex.AppHookProxy;

public class App implements AppHookProxy{
    private static Context mContext;

    @Override
    public void onCreate(Application application) {
        //此处可以放一些初始化的东西
        Log.i("BLUETOOTH","初始化");
        mContext = application.getApplicationContext();
        //获取全局上下文
    }
    public static Context getContext(){
        return mContext;
    }
}
