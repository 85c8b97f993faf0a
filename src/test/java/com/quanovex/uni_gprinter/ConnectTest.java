package com.quanovex.uni_gprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PipedInputStream;

import standin.PrinterStandIn;

/** Connecting, disconnecting and the printer's state. */
public class ConnectTest extends PluginHarness {

    @Test
    public void connectDevicesOpensTheBluetoothPrinter() throws Exception {
        module.connectDevices(JSON.parseObject("{address:''}"), callback);
        assertEquals("-1", callback.results.get(0).getString("code"));
        pass(100);
        assertEquals(1, callback.results.size());

        enabledAdapter();
        PipedInputStream sink = bluetoothPrinter();
        module.connectDevices(JSON.parseObject("{address:'" + MAC + "'}"), callback);
        assertEquals("2", callback.results.get(1).getString("state"));
        bluetoothPrinterAnswers();
        await("state", "3");
        byte[] query = new byte[3];
        assertEquals(3, sink.read(query));
        assertArrayEquals(bytes(0x10, 0x04, 0x02), query);
        assertEquals(PrinterCommand.ESC, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getCurrentPrinterCommand());
    }

    @Test
    public void bluetoothPortWithMacConnectsAndThenRefuses() throws Exception {
        enabledAdapter();
        bluetoothPrinter();
        module.BluetoothPort(JSON.parseObject("{mac:'" + MAC + "'}"), callback);
        bluetoothPrinterAnswers();
        assertFalse(await("state", "3").containsKey("mac"));
        module.BluetoothPort(JSON.parseObject("{mac:'" + MAC + "'}"), callback);
        assertEquals("已连接打印机,重新选择,请先断开打印机", await("state", "0").getString("msg"));
    }

    @Test
    public void connectIPFindsTheLabelPrinter() throws Exception {
        PrinterStandIn printer = printer("tsc", "ok");
        int port = printer.listen(0);
        module.connectIP(JSON.parseObject("{ip:'127.0.0.1',port:'" + port + "'}"), callback);
        await("state", "3");
        assertEquals("2", callback.results.get(0).getString("state"));
        assertEquals(PrinterCommand.TSC, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getCurrentPrinterCommand());
    }

    @Test
    public void serialResultOpensThePortAtItsPath() throws Exception {
        PrinterStandIn printer = printer("esc", "ok");
        int port = printer.listen(0);
        File pty = new File(System.getProperty("java.io.tmpdir"), "gprinter-pty-" + port);
        Process socat = new ProcessBuilder("socat", "pty,link=" + pty + ",raw,echo=0", "tcp:127.0.0.1:" + port).start();
        try {
            for (int i = 0; i < 250 && !pty.exists(); i++) {
                Thread.sleep(20);
            }
            module.PrinterState(new JSONObject(), callback);
            await("state", "1");
            module.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("SerialPortPath", pty.getPath()));
            assertEquals("2", callback.results.get(1).getString("state"));
            pass(100);
            assertEquals(2, callback.results.size());

            module.onActivityResult(6, Activity.RESULT_OK, new Intent()
                    .putExtra("SerialPortBaudrate", 9600).putExtra("SerialPortPath", pty.getPath()));
            await("state", "3");
            assertTrue(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void disconnectClosesTheSlot() throws Exception {
        connectTo("esc", "ok");
        module.disconnect(new JSONObject(), callback);
        assertEquals("已断开打印机!", callback.results.get(0).getString("msg"));
        assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
    }

    @Test
    public void printerStateReportsTheStatusReply() throws Exception {
        module.state(new JSONObject(), callback);
        assertEquals("请先连接打印机!", await("state", "1").getString("msg"));
        callback.results.clear();

        connectTo("esc", "ok");
        module.PrinterState(new JSONObject(), callback);
        assertEquals("打印机已连接", await("state", "0").getString("msg"));

        connectTo("esc", "paper");
        module.state(new JSONObject(), callback);
        assertEquals("打印机缺纸", await("state", "3").getString("msg"));
    }

    @Test
    public void receiverTurnsBroadcastsIntoEvents() throws Exception {
        connectTo("tsc", "ok");
        module.printer(JSON.parseObject("{ESC:[{text:'x'}]}"), callback);
        pass(300);
        assertEquals(application.getString(R.string.str_choice_printer_command), ShadowToast.getTextOfLatestToast());

        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        await("state", "1");
        assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
    }

    @Test
    public void printerGoingAwayClosesThePort() throws Exception {
        connectTo("esc", "ok").close();
        await("state", "1");
        assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
    }
}
