/*
 * Runs OxDlna calls listed in a text file named by the system property "calls". Each line is a
 * method name and a JSON argument, or "wait" and a number of milliseconds. A line invokes every
 * @JSMethod of that name. Each callback parameter gets a callback that prints the answer; every
 * other parameter gets the parsed JSON.
 */
package com.valretro.app;

import com.alibaba.fastjson.JSON;
import com.gardavex.oxeplayer.OxDlna;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WeexHostExample {
    @Test
    public void run() throws Exception {
        OxDlna module = new OxDlna();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            final String[] call = line.trim().split("\\s+", 2);
            // A wait line also goes through the method loop, where Object's wait methods lack
            // @JSMethod and are skipped.
            if (call[0].equals("wait")) {
                Thread.sleep(Long.parseLong(call[1]));
            }
            for (Method method : OxDlna.class.getMethods()) {
                if (method.getName().equals(call[0]) && method.isAnnotationPresent(JSMethod.class)) {
                    Object[] arguments = new Object[method.getParameterCount()];
                    for (int i = 0; i < arguments.length; i++) {
                        // Each non-callback parameter gets its own parse of the same JSON text.
                        arguments[i] = method.getParameterTypes()[i] != JSCallback.class ? JSON.parseObject(call[1])
                                : (JSCallback) data -> System.out.println(call[0] + " <- " + JSON.toJSONString(data));
                    }
                    method.invoke(module, arguments);
                }
            }
        }
    }
}
