package com.quanovex.uni_gprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the uni-app host on Robolectric: the app hook, a page with the module on it, then each line
 * of the calls file named by -Dcalls ("method {json}", "wait N", "result CODE {extras}"), printing
 * every callback, page, dialog and toast; at the end the page closes. The default test run leaves it out:
 * mvn -q test -Dtest=HostExample -Dcalls=examples/wifi-receipt.calls
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private Activity page;
    private Dialog dialog;
    private int toasts;

    @Test
    public void run() throws Exception {
        new App().onCreate(RuntimeEnvironment.getApplication());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        GprinterPulg module = new GprinterPulg();
        module.mWXSDKInstance = new WXSDKInstance(page);
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("host: " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("wait")) {
                run(Long.parseLong(rest));
            } else if (words[0].equals("result")) {
                String[] result = rest.split("\\s+", 2);
                Intent data = new Intent();
                JSONObject extras = result.length > 1 ? JSON.parseObject(result[1]) : new JSONObject();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof Integer) {
                        data.putExtra(key, (int) value);
                    } else {
                        data.putExtra(key, String.valueOf(value));
                    }
                }
                module.onActivityResult(Integer.parseInt(result[0]), Activity.RESULT_OK, data);
            } else {
                call(module, words[0], rest.isEmpty() ? new JSONObject() : JSON.parseObject(rest), callback);
            }
            run(0);
        }
        System.out.println("host: page closes");
        module.destroy();
        run(0);
    }

    /** Calls the @JSMethod by name, as the page's JavaScript does. */
    private static void call(GprinterPulg module, String name, JSONObject options, JSCallback callback) throws Exception {
        for (Method method : GprinterPulg.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == JSCallback.class ? callback : options;
                }
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("no @JSMethod " + name);
    }

    /** Runs the main looper, as the UI thread would, for the given time. */
    private void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(page).getNextStartedActivityForResult()) != null) {
                System.out.println("page: " + started.intent + " request " + started.requestCode);
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog) {
                dialog = latest;
                System.out.println("dialog: " + latest.getClass().getSimpleName());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
