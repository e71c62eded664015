// Stand-in for the Weex SDK (com.taobao.weex): only what OxDlna uses.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
