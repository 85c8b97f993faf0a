package com.quanovex.uni_gprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's start and hook, the Bluetooth lists and search, and the module's destroy. */
public class HostAndSearchTest extends PluginHarness {

    @Test
    public void appHookCarriesTheManagersBroadcasts() throws Exception {
        assertSame(application, App.getContext());
        // Nothing listens on the stand-in's port once it is closed: the failure comes back.
        standin.PrinterStandIn printer = printer("esc", "ok");
        int port = printer.listen(0);
        printer.close();
        module.connectIP(JSON.parseObject("{ip:'127.0.0.1',port:'" + port + "'}"), callback);
        await("state", "2");
        assertEquals("打印机连接失败,请检查打印机后再试", await("state", "4").getString("msg"));
    }

    @Test
    public void pairedDevicesListsBondedOnesOrSaysNone() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        module.pairedDevices(callback);
        ShadowActivity.IntentForResult prompt = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertEquals(2, prompt.requestCode);
        assertTrue(callback.results.isEmpty());

        enabledAdapter();
        module.pairedDevices(callback);
        assertEquals(1, callback.results.get(0).getIntValue("code"));

        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device(MAC, "P1", BluetoothDevice.BOND_BONDED));
        bonded.add(device("00:11:22:33:44:66", "P2", BluetoothDevice.BOND_BONDED));
        shadowOf(adapter).setBondedDevices(bonded);
        module.pairedDevices(callback);
        JSONObject result = callback.results.get(1);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(2, result.getJSONArray("list").size());
        assertTrue(result.getJSONArray("list").toString().contains("\"address\":\"" + MAC + "\""));
    }

    @Test
    public void searchDevicesReportsStartEachNewNameAndEnd() {
        enabledAdapter();
        module.searchDevices(callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[1]);

        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(device(MAC, "P1", BluetoothDevice.BOND_NONE));
        found(device("00:11:22:33:44:66", "P2", BluetoothDevice.BOND_NONE));
        found(device("00:11:22:33:44:77", "P2", BluetoothDevice.BOND_NONE));
        found(device("00:11:22:33:44:88", "P3", BluetoothDevice.BOND_BONDED));
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        assertEquals(4, callback.results.size());
        assertEquals("1", callback.results.get(0).getString("code"));
        assertEquals("0", callback.results.get(2).getString("code"));
        assertEquals(2, callback.results.get(2).getJSONArray("list").size());
        assertEquals("2", callback.results.get(3).getString("code"));
    }

    private void found(BluetoothDevice device) {
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void searchWithBluetoothOffDiscoversOnceItIsOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        module.searchDevices(callback);
        // Robolectric starts discovery in any state; a real adapter refuses it while off.
        adapter.cancelDiscovery();
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void cancelSearchStopsDiscovery() {
        BluetoothAdapter adapter = enabledAdapter();
        module.searchDevices(callback);
        assertTrue(adapter.isDiscovering());
        module.cancelSearch();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void destroyLetsGoOfReceiversPortsAndPool() throws Exception {
        enabledAdapter();
        module.searchDevices(callback);
        connectTo("esc", "ok");

        module.destroy();
        idle();
        assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            assertNotEquals(GprinterPulg.class, wrapper.getBroadcastReceiver().getClass().getEnclosingClass());
        }
        CountDownLatch ran = new CountDownLatch(1);
        ThreadPool.getInstantiation().addTask(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void destroyWithoutASearchStillClosesThePorts() throws Exception {
        connectTo("esc", "ok");
        module.destroy();
        assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
    }
}
