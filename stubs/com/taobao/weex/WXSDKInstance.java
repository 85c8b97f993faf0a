// Stand-in for the uni-app (Weex) host's page instance, which no registry serves.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    /** The page's context: the Activity that shows it. */
    public Context getContext() {
        return mContext;
    }
}
