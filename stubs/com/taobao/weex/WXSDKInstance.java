// Stand-in for the Weex SDK (com.taobao.weex): only what OxDlna uses.
package com.taobao.weex;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        // Only prints the event; Weex would deliver it to JavaScript.
        System.out.println(eventName + " " + JSON.toJSONString(params));
    }
}
