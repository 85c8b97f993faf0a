/*
 * Checks the two screens the module opens for choosing a printer. The device list is started for a
 * result with request code 1 and built from that intent. Its pick is fed back through
 * onActivityResult and must end in a Bluetooth connect to the picked device. The Wi-Fi dialog must
 * refuse a missing port with a toast and connect once both fields are filled.
 */
package com.quanovex.uni_gprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.PrinterStandIn;

/** The device list page and the Wi-Fi dialog. */
public class ScreensTest extends PluginHarness {

    private BluetoothDeviceList openDeviceList(String options) {
        module.BluetoothPort(JSON.parseObject(options), callback);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // Building the page from the captured intent carries the module's options, such as the
        // title colour, to it.
        return Robolectric.buildActivity(BluetoothDeviceList.class, started.intent).setup().get();
    }

    private static int titleColour(Activity list) {
        return ((ColorDrawable) list.findViewById(R.id.title_bar).getBackground()).getColor();
    }

    @Test
    public void deviceListPageReturnsThePickedDevice() throws Exception {
        shadowOf(enabledAdapter()).setBondedDevices(Collections.singleton(device("00:11:22:33:44:66", "P1", BluetoothDevice.BOND_BONDED)));
        // Empty options leave the title bar at #2088d2.
        assertEquals(Color.parseColor("#2088d2"), titleColour(openDeviceList("{}")));

        BluetoothDeviceList list = openDeviceList("{setBackgroundColor:'#ff0000'}");
        assertEquals(Color.RED, titleColour(list));
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(MAC, "P2", BluetoothDevice.BOND_NONE)));
        // Lets the page handle the found broadcast before the rows are counted.
        idle();
        ListView devices = list.findViewById(R.id.device_list);
        // Two rows are expected: the bonded P1 and the found P2.
        assertEquals(2, devices.getCount());
        // Set up before the click, so the connect the click starts takes this socket.
        bluetoothPrinter();
        // Row 1 must be P2, the device built with MAC, as the later connect result shows.
        assertTrue(devices.performItemClick(null, 1, 1));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        module.onActivityResult(1, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // State "2" is reported at once, before the socket has answered.
        assertEquals("2", callback.results.get(0).getString("state"));
        // The reply byte is fed only now, so state "3" can come only after it.
        bluetoothPrinterAnswers();
        JSONObject connected = await("state", "3");
        assertEquals(MAC, connected.getString("mac"));
        assertEquals("P2", connected.getString("deviceName"));
    }

    @Test
    public void wifiDialogConnectsWithItsIpAndPort() throws Exception {
        PrinterStandIn printer = printer("esc", "ok");
        int port = printer.listen(0);
        module.connectIP(new JSONObject(), callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiParameterConfigDialog);
        ((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1");
        dialog.findViewById(R.id.button_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(application.getString(R.string.wifi_params_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.port_number)).setText(String.valueOf(port));
        dialog.findViewById(R.id.button_confirm).performClick();
        // With both fields filled, confirm closes the dialog and connects to the listening port.
        assertFalse(dialog.isShowing());
        await("state", "3");
    }
}
