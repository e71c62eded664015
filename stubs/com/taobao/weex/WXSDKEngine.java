// Stand-in for the Weex SDK (com.taobao.weex): only what OxDlna uses.
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
