// Stand-in for the uni-app (Weex) host's WXSDKEngine, which no registry serves: only what this plug-in extends.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    /** A module that the host destroys when its page closes. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
