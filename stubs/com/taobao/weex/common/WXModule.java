// Stand-in for the uni-app (Weex) host's module base class, which no registry serves.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    /** Set by the host when it makes the module for a page. */
    public WXSDKInstance mWXSDKInstance;

    /** The host hands each result that comes back to the page on to its modules. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
