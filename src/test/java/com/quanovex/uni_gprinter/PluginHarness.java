/*
 * Hosts the plug-in under Robolectric. Before each test, App's hook runs on a fresh application, a
 * plain Activity serves as the page, and a new GprinterPulg is bound to a WXSDKInstance on that
 * page. Every result the module returns goes to one Callback list. Tests call the module, then
 * poll with await or receivedEndingWith; await idles the main looper between checks, because
 * posted work runs only when the looper is idled. stopHost undoes a test's ports, slot 0, printers
 * and shadow devices, in that order.
 */
package com.quanovex.uni_gprinter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.PrinterStandIn;

/** The host's part for the tests: the app hook, a page, the module on it and its callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {
    /**
     * The device address the Bluetooth helpers build their socket for; a picked device needs this
     * address for the module to reach those streams.
     */
    static final String MAC = "00:11:22:33:44:55";

    Application application;
    Activity page;
    GprinterPulg module;
    final Callback callback = new Callback();
    final List<PrinterStandIn> printers = new ArrayList<>();

    /** Records every result the module hands to the page. */
    static class Callback implements JSCallback {
        /**
         * Synchronized because results may come from other threads; await holds the list's lock
         * while it iterates, which a synchronized list needs.
         */
        final List<JSONObject> results = Collections.synchronizedList(new ArrayList<JSONObject>());

        @Override
        public void invoke(Object data) {
            // JSON.toJSON turns a map or bean from the module into a JSONObject; data that
            // converts to anything else, such as a plain string, fails the cast.
            results.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Before
    public void startHost() {
        application = RuntimeEnvironment.getApplication();
        new App().onCreate(application);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new GprinterPulg();
        module.mWXSDKInstance = new WXSDKInstance(page);
    }

    @After
    public void stopHost() throws Exception {
        DeviceConnFactoryManager.closeAllPort();
        // Runs what closeAllPort posted to the main looper before slot 0 is cleared.
        idle();
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] = null;
        for (PrinterStandIn printer : printers) {
            printer.close();
        }
        ShadowBluetoothDevice.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a result has the key at the value, and returns it. */
    JSONObject await(String key, String value) throws InterruptedException {
        // Gives up after 8 s; each round idles the looper, scans all results in arrival order and
        // sleeps 20 ms. A result lacking the key gives null and never matches, but older results
        // do match, which is why connectTo clears the list.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (callback.results) {
                for (JSONObject result : callback.results) {
                    if (value.equals(result.getString(key))) {
                        return result;
                    }
                }
            }
            Thread.sleep(20);
        }
        // fail throws with every result listed; the return is there only to satisfy the compiler.
        fail("no " + key + " " + value + " in " + callback.results);
        return null;
    }

    /** Lets the main looper run for the given time. */
    static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    PrinterStandIn printer(String language, String status) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(language, status);
        printers.add(printer);
        return printer;
    }

    /** Connects slot 0 over Wi-Fi to a new stand-in and waits for "connected". */
    PrinterStandIn connectTo(String language, String status) throws Exception {
        PrinterStandIn printer = printer(language, status);
        // Port 0 lets the system pick a free port; the chosen port is returned here and sent to
        // connectIP as a string.
        int port = printer.listen(0);
        module.connectIP(JSON.parseObject("{ip:'127.0.0.1',port:'" + port + "'}"), callback);
        await("state", "3");
        callback.results.clear();
        return printer;
    }

    /** The bytes the stand-in has got once they end with the tail, waiting for them. */
    static byte[] receivedEndingWith(PrinterStandIn printer, byte[] tail) throws InterruptedException {
        // Polls every 20 ms for up to 8 s and returns the last snapshot even if the tail never
        // came, so the caller's own checks do the failing.
        long end = System.currentTimeMillis() + 8000;
        byte[] got = printer.received();
        while (!endsWith(got, tail) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            got = printer.received();
        }
        return got;
    }

    static boolean endsWith(byte[] data, byte[] tail) {
        // Tries the tail only where it would end the data: 10 bytes with a 3-byte tail check index
        // 7 alone. An empty tail always matches.
        return data.length >= tail.length && indexOf(data, tail, data.length - tail.length) >= 0;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        // Plain search from the given start; it returns -1 when the part is longer than what
        // remains, and the start itself for an empty part.
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    static BluetoothAdapter enabledAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static BluetoothDevice device(String mac, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static BluetoothSocket bluetoothSocket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Robolectric's one Bluetooth socket, which the module's connect gets too: what it writes. */
    static PipedInputStream bluetoothPrinter() throws Exception {
        // A 1 MiB buffer lets the module's writes go through even when nothing reads them, since a
        // full pipe blocks its writer.
        PipedInputStream sink = new PipedInputStream(1 << 20);
        shadowOf(bluetoothSocket()).setOutputStream(new PipedOutputStream(sink));
        return sink;
    }

    /**
     * The ESC printer's status reply on the Bluetooth socket, given once the main looper has run the
     * close that the connect posted, as a real connect is slower than that.
     */
    static void bluetoothPrinterAnswers() throws Exception {
        idle();
        // The single byte 0x12 goes onto the socket's input, where the connect's read of the reply
        // finds it.
        shadowOf(bluetoothSocket()).getInputStreamFeeder().write(0x12);
    }
}
