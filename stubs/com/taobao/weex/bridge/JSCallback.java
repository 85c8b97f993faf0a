// Stand-in for the uni-app (Weex) host's callback into the page's JavaScript, which no registry serves.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Hands a result to the page; the callback is spent. */
    void invoke(Object data);

    /** Hands a result to the page and keeps the callback for more. */
    void invokeAndKeepAlive(Object data);
}
