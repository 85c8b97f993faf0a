/*
 * Bridges a uni-app/Weex script to a Gprinter device. Script calls open a Bluetooth, Wi-Fi or
 * serial link held in slot id of DeviceConnFactoryManager, then turn a JSON list of rows into ESC
 * receipt or TSC label command bytes and send them. Results are not returned directly: connection
 * and status news arrive as broadcasts at receiver and as messages at mHandler, which forward them
 * to _jsCallback. That field is overwritten by most entry points, so broadcast results go to the
 * callback of the latest such call. The flags isprintState, isLinkMac, isRceiverState and
 * isretState carry state between these asynchronous steps.
 */
package com.quanovex.uni_gprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.CpclCommand;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GprinterPulg extends WXSDKEngine.DestroyableModule {


    /**
     * Static, so it is shared by every module instance. BluetoothPort fills it from the
     * "setBackgroundColor" option, or with "#2088d2" when absent, and passes it to the device-list
     * activity.
     */
    private static String bgcolor;

    /**
     * The discovery receiver is unregistered if a search registered it. The state receiver is
     * unregistered only if registered, and its flag is reset so a new instance can register again.
     */
    public void destroy() {
        Log.i("BLUETOOTH", "注销广播");
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that was never
            // registered, which is the case when searchDevices never ran.
            mWXSDKInstance.getContext().unregisterReceiver(mFindBlueToothReceiver);
        } catch (IllegalArgumentException e) {
            Log.i("BLUETOOTH", "未搜索过蓝牙");
        }
        if (isRceiverState) {
            mWXSDKInstance.getContext().unregisterReceiver(receiver);
            isRceiverState = false;
        }
        // The queued message closes slot id later on the handler's thread, while closeAllPort
        // closes every slot at once, so the port is shut even if the handler never runs.
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
        DeviceConnFactoryManager.closeAllPort();
        if (threadPool != null) {
            threadPool.stopThreadPool();
        }

    }

    /**
     * Shared result channel for asynchronous events; receiver, mFindBlueToothReceiver and the
     * status tasks all invoke whatever callback was stored last.
     */
    private JSCallback _jsCallback;
    /**
     * These codes are the what values that mHandler switches on;
     * WifiParameterConfigDialog.CONNECT_IP is handled in the same switch.
     */
    private final static int CONN_STATE_DISCONN = 0x007;
    private static final int PRINTER_COMMAND_ERROR = 0x008;
    private static final int CONN_PRINTER = 0x12;
    private static final int READ_DATA = 10000;
    private ThreadPool threadPool;
    /**
     * Slot index into DeviceConnFactoryManager.getDeviceConnFactoryManagers(); every connect,
     * close, print and status call here uses it, and it stays 0.
     */
    private int id = 0;
    /**
     * Filled only from the device-list result in onActivityResult and cleared by BluetoothPort;
     * both are added to the "已连接" result when non-empty.
     */
    private String LinkMac;
    private String deviceName;
    /**
     * Blocks a second setLinkMac while one is in progress. Disconnect calls reset it, and so does
     * every broadcast that reaches receiver.
     */
    private boolean isLinkMac = false;
    private BluetoothServer bluetoothServer;
    private JSONArray addDevices;
    private JSONArray iscontains; // 解决搜索蓝牙时会多次搜索到相同名称的问题
    /**
     * True while a connect or print is the current operation, false after a status query. It
     * selects which message receiver sends for STATE_QUERY_OK, CONN_STATE_FAILED and
     * CONN_STATE_DISCONNECT.
     */
    private boolean isprintState = false;
    /**
     * Set by receiver when any status broadcast arrives, and cleared just before a label is sent,
     * so the delayed query in sendLabel can tell whether an answer already came.
     */
    private boolean isretState = false;
    /**
     * Tracks whether receiver is registered, so setReceiver runs at most once until destroy clears
     * the flag.
     */
    private boolean isRceiverState = false;
    private byte[] escbyte = {0x10, 0x04, 0x02};//查打印机状态
    /**
     * Sent by the delayed task in sendLabel when no status answer has arrived two seconds after a
     * label.
     */
    private byte[] tscbyte = {0x1b, '!', '?'};


    /**
     * 获取已配对的蓝牙设备
     */
    @JSMethod(uiThread = true)
    public void pairedDevices(JSCallback jsCallback) {

        // A fresh BluetoothServer is stored so that a later cancelSearch has an instance to call.
        bluetoothServer = new BluetoothServer();
        JSONArray data = bluetoothServer.getBluetoothList(mWXSDKInstance.getContext());

        JSONObject obj = new JSONObject();

        // A null list ends the call without invoking jsCallback, so the script gets no answer.
        if(data == null) {
            return;
        }

        // The server marks "no paired devices" with the single entry "no". Any other first entry
        // means a real list, returned with code 0; "no" gives code 1 with no list.
        if(data.size() > 0 && !data.get(0).equals("no")){
            obj.put("code", 0);
            obj.put("msg", "已配对的蓝牙设备");
            obj.put("list", data);
        }else if(data.get(0).equals("no")){
            obj.put("code", 1);
            obj.put("msg", "未有已配对的设备");
        }
        jsCallback.invoke(obj);

    }

    /**
     * 获取搜索到的蓝牙设备
     */
    @JSMethod(uiThread = true)
    public void searchDevices(JSCallback jsCallback) {
        // Each search starts with a fresh name filter and result list, so devices seen in an
        // earlier search are reported again.
        iscontains = new JSONArray();
        iscontains.add("a");
        // Kept so the receiver can stream results. mFindBlueToothReceiver uses invokeAndKeepAlive,
        // so this one callback receives every event of the search.
        _jsCallback = jsCallback;
        addDevices = new JSONArray();

        bluetoothServer = new BluetoothServer();
        // Discovery events are delivered to mFindBlueToothReceiver, which adds to addDevices and
        // iscontains; both must be initialised first, as done above.
        bluetoothServer.searchDevicesList(mWXSDKInstance.getContext(), mFindBlueToothReceiver);

    }

    /**
     * 连接蓝牙
     */
    @JSMethod(uiThread = true)
    public void connectDevices(JSONObject opt, JSCallback jsCallback) {

        _jsCallback = jsCallback;
        // An empty or missing "address" is answered with code "-1" and the devices found so far,
        // and no connect is attempted.
        String mac = opt.getString("address");
        if (TextUtils.isEmpty(mac)) {
            JSONObject s = new JSONObject();
            s.put("code", "-1");
            s.put("msg", "蓝牙设备 MAC 地址不能为空");
            s.put("list", addDevices);
            _jsCallback.invoke(s);
            return;
        }

        // Discovery is cancelled before connecting, through a new BluetoothServer instead of the
        // stored one.
        new BluetoothServer().cancelSearch();
        //连接蓝牙
        setLinkMac(mac);

    }

    /**
     * 停止搜索蓝牙
     */
    @JSMethod(uiThread = true)
    public void cancelSearch() {
        // Uses the server stored by the last pairedDevices or searchDevices call, so one of those
        // must have run first.
        bluetoothServer.cancelSearch();
    }


    /**
     * Turns Bluetooth discovery broadcasts into streamed script results: code "0" with the growing
     * list for each new device, "1" when discovery starts, "2" when it ends.
     */
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                JSONObject s = new JSONObject();
                // Bonded devices are skipped here because pairedDevices already reports them.
                if(device.getBondState() != BluetoothDevice.BOND_BONDED){ //搜索未配对设备

                    // Unnamed devices and names already seen are dropped. If "GP-58" is found
                    // twice, only the first broadcast adds it; a second device with the same name
                    // but another address is dropped too.
                    if(device.getName() == null || iscontains.contains(device.getName())) {
                        return;
                    }
                    iscontains.add(device.getName());
                    Log.i("getBluetoothList", "搜索蓝牙==" + device.getName() + "=====" + device.getAddress());
                    JSONObject obj = new JSONObject();
                    obj.put("deviceName", device.getName());
                    obj.put("address", device.getAddress());
                    // The whole accumulated list is sent on each find, so the script can replace
                    // its list instead of merging.
                    addDevices.add(obj);

                    s.put("code", "0");
                    s.put("msg", "搜索中");
                    s.put("list", addDevices);
                    _jsCallback.invokeAndKeepAlive(s);

                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                JSONObject s = new JSONObject();
                s.put("code", "2");
                s.put("msg", "搜索结束");
                _jsCallback.invokeAndKeepAlive(s);


                Log.i("tag", "finish discovery");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                JSONObject s = new JSONObject();
                s.put("code",  "1");
                s.put("msg",  "开始搜索");
                _jsCallback.invokeAndKeepAlive(s);

                Log.i("tag", "finish statr");

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                // The search switched Bluetooth on; discovery can start now.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        }
    };

    /**
     * 链接蓝牙
     */
    @JSMethod(uiThread = true)
    public void BluetoothPort(JSONObject options, JSCallback jsCallback) {

        // Nothing happens when the context is not an Activity, and the callback is never invoked,
        // because the device-list screen needs startActivityForResult.
        if (mWXSDKInstance.getContext() instanceof Activity) {

            _jsCallback = jsCallback;
            LinkMac = "";
            deviceName = "";
            // A live connection in slot id is answered with state "0" and left open, so the script
            // must disconnect before choosing another printer.
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                JSONObject result = new JSONObject();
                result.put("state", "0");
                result.put("msg", "已连接打印机,重新选择,请先断开打印机");
                jsCallback.invokeAndKeepAlive(result);
                return;
            }

            if (!isRceiverState) {
                setReceiver();
            }

            bgcolor = options.getString("setBackgroundColor");
            if (TextUtils.isEmpty(bgcolor)) {
                bgcolor = "#2088d2";
            }


            String mac = options.getString("mac");
            // When the script passes a remembered MAC, the device list is skipped and the connect
            // goes straight to setLinkMac.
            if (!TextUtils.isEmpty(mac)) {//连接上一次的MAC


                setLinkMac(mac);
                return;
            }


            // Set before closing the old port, so a failure or disconnect broadcast is reported as
            // a connection problem and not as "打印机已断开".
            isprintState = true;
            mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
            }

            //跳转蓝牙设备列表页
            Intent intent = new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
            // Request code 1 makes onActivityResult treat the returned address and deviceName as
            // the chosen printer.
            intent.putExtra("setBackgroundColor", bgcolor);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1);

            /**
             * 判断蓝牙是否打开
             */
            BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
            // With Bluetooth already on, nothing more is done. Otherwise request code 2 asks the
            // user to enable it; onActivityResult has no case for 2, so the answer only matters
            // through the device list.
            if (blueadapter != null && blueadapter.isEnabled()) {

                if (blueadapter.isEnabled()) {

                }

            } else {

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBtIntent, 2);

            }

        }

    }


    /**
     * 设置链接Mac
     **/
    private void setLinkMac(final String macAddress) {

        // Connects by MAC on a new thread; results reach the script only through receiver
        // broadcasts.
        Log.i("GprLinkMac=====:", macAddress);
        // Returns silently while an earlier connect is pending, until a broadcast or disconnect
        // clears isLinkMac.
        if (isLinkMac) {
            return;
        }

        if (!isRceiverState) {
            setReceiver();
        }
        isLinkMac = true;
        isprintState = true;

        JSONObject result = new JSONObject();
        result.put("state", "2");
        result.put("msg", "连接中");
        // State "2" is sent at once so the script can show progress before any connection
        // broadcast arrives.
        _jsCallback.invokeAndKeepAlive(result);

        // The old port in slot id is closed before the new manager is built, so the slot never
        // holds two live connections.
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
        }


        // 连接 || 连接打印机
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("BLUETOOTH====", "macAddress=====连接中==" + macAddress);

                // Gives the worker thread a Looper. It quits once openPort returns, so loop()
                // handles what openPort queued and this thread ends.
                Looper.prepare();
                // openPort is then called on whatever build() left in slot id, so this builder
                // must use the same id.
                new DeviceConnFactoryManager.Build()
                        .setId(id)
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                        .setMacAddress(macAddress)
                        .build();
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                Looper.myLooper().quitSafely();
                Looper.loop();

            }
        }).start();


    }


    /**
     * 连接IP
     **/
    @JSMethod(uiThread = true)
    public void connectIP(JSONObject obj, JSCallback jsCallback) {

        // Stored before any async step so that Wi-Fi connection broadcasts reach this call's
        // callback.
        _jsCallback = jsCallback;

        if (!isRceiverState) {
            setReceiver();
        }

        isprintState = true;
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
        }

        String strIp = obj.getString("ip"); //打印机的IP地址
        String strPort = obj.getString("port"); //打印机IP地址使用的端口

        // 连接 || 连接打印机
        if (!TextUtils.isEmpty(strIp) && !TextUtils.isEmpty(strPort)) {
            new DeviceConnFactoryManager.Build()
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                    .setIp(strIp)
                    .setId(id)
                    .setPort(Integer.parseInt(strPort))
                    .build();
            threadPool = ThreadPool.getInstantiation();
            // openPort runs on the shared pool so the UI thread is not held during the network
            // connect.
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                }
            });

        } else {

            // Without ip and port, a dialog collects them. It is given mHandler, whose CONNECT_IP
            // case performs the same Wi-Fi connect.
            WifiParameterConfigDialog wifiParameterConfigDialog = new WifiParameterConfigDialog((Activity) mWXSDKInstance.getContext(), mHandler);
            wifiParameterConfigDialog.show();

        }

    }


    /**
     * 断开连接
     **/
    @JSMethod(uiThread = true)
    public void disconnect(JSONObject obj, JSCallback jsCallback) {

        _jsCallback = jsCallback;
        // Closes the slot twice: once now and once when the handler message runs. Clearing
        // isLinkMac lets a later setLinkMac connect again.
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
        }

        isLinkMac = false;
        JSONObject result = new JSONObject();
        result.put("state", "1");
        result.put("msg", "已断开打印机!");
        // Uses invoke, not invokeAndKeepAlive, so this callback gets only this one result even
        // though _jsCallback still points at it for later broadcasts.
        jsCallback.invoke(result);

    }

    /**
     * 断开连接
     **/
    @JSMethod(uiThread = true)
    public void Disconnect(JSONObject obj, JSCallback jsCallback) {

        // Identical to disconnect; the script may call either name.
        _jsCallback = jsCallback;
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
        }

        isLinkMac = false;
        JSONObject result = new JSONObject();
        result.put("state", "1");
        result.put("msg", "已断开打印机!");
        jsCallback.invoke(result);

    }

    @JSMethod(uiThread = true)
    public void Print(JSONObject options, JSCallback jsCallback) {

        // Print and printer both route to setprinter, so the script may use either name.
        setprinter(options, jsCallback);

    }

    @JSMethod(uiThread = true)
    public void printer(JSONObject options, JSCallback jsCallback) {

        setprinter(options, jsCallback);

    }


    /**
     * Validates the connection, then queues one print job on the shared ThreadPool. Whether the
     * job is a receipt or a label depends only on whether options has a non-empty "ESC" value.
     */
    private void setprinter(JSONObject options, JSCallback jsCallback) {

        Log.i("DeviceConnFac", "===打印小票===");
        //接收蓝牙断开广播
        if (!isRceiverState) {
            // The receiver must be registered before printing, since print-done and error results
            // arrive only as broadcasts.
            setReceiver();
        }
        JSONObject result = new JSONObject();
        // Requires a manager in slot id that reports connected; otherwise state "1" is sent and
        // nothing is queued.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            result.put("state", "1");
            result.put("msg", "请先连接打印机!");
            jsCallback.invokeAndKeepAlive(result);
            return;
        }

        // Marks a print in progress, so a STATE_QUERY_OK status after the job is reported as
        // "打印完成".
        isprintState = true;
        threadPool = ThreadPool.getInstantiation();

        String types = options.getString("ESC");
        if (!TextUtils.isEmpty(types)) {

            // fastjson's getIntValue gives 0 for a missing key, so no cash-drawer pulse is sent
            // unless openbox is 1 or 2.
            final int openbox = options.getIntValue("openbox");
            /**
             * ESC小票打印
             */
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {

                    //查询打印机当前模式
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                        //小票打印
                        sendReceiptWithResponse(options, openbox);


                    } else {
                        mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                    }

                }
            });

        } else {

            /**
             * TSC标签打印
             */
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {

                    //查询打印机当前模式
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.TSC) {

                        sendLabel(options);

                    } else {

                        mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();

                    }
                }
            });

        }

        // Set after the task is queued, but still before any status broadcast caused by the print,
        // so print results reach this callback.
        _jsCallback = jsCallback;

    }

    /**
     * 查询打印机状态
     **/
    @JSMethod(uiThread = true)
    public void PrinterState(JSONObject obj, JSCallback jsCallback) {
        // Cleared so that a STATE_QUERY_OK answer is reported as "打印机已连接" and not as a finished
        // print.
        isprintState = false;

        _jsCallback = jsCallback;
        ThreadPool.getInstantiation().addTask(new Runnable() {
            @Override
            public void run() {

                // An empty slot is answered with state "1" from the pool thread. Otherwise the
                // query answer comes back as an "action_query_printer_state" broadcast to
                // receiver.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    //发送查询打印机状态指令
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].queryCommand();
                } else {

                    JSONObject result = new JSONObject();
                    result.put("state", "1");
                    result.put("msg", "请先连接打印机!");
                    _jsCallback.invoke(result);
                }

            }
        });

    }

    /**
     * 查询打印机状态
     **/
    @JSMethod(uiThread = true)
    public void state(JSONObject obj, JSCallback jsCallback) {
        // Identical to PrinterState; the script may call either name.
        isprintState = false;

        _jsCallback = jsCallback;
        ThreadPool.getInstantiation().addTask(new Runnable() {
            @Override
            public void run() {

                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    //发送查询打印机状态指令
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].queryCommand();
                } else {

                    JSONObject result = new JSONObject();
                    result.put("state", "1");
                    result.put("msg", "请先连接打印机!");
                    _jsCallback.invoke(result);
                }

            }
        });

    }


    /***** 发送面单 ******/
    void sendCpcl(JSONObject options) {

        // Builds a fixed CPCL page printing "Sample" centred at double size. The page content does
        // not depend on options.
        CpclCommand cpcl = new CpclCommand();
        cpcl.addInitializePrinter(15, 1);

        cpcl.addJustification(CpclCommand.ALIGNMENT.CENTER);
        cpcl.addSetmag(1, 1);
        cpcl.addText(CpclCommand.TEXT_FONT.FONT_4, 5, 0, "Sample");
        cpcl.addSetmag(0, 0);
        cpcl.addPrint();

        Vector<Byte> datas = cpcl.getCommand();

        Log.i("BLUETOOTH====", "Thread=====发送面单打印==");
        // Sending is skipped when slot id is empty.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            return;
        }
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);

    }


    /***** 标签打印 ******/
    void sendLabel(JSONObject options) {

        // Each array element is one label item. A row with "gap" also carries the page setup, and
        // any row may add text, a barcode, a QR code and an image. All of them go into one
        // LabelCommand.
        JSONArray printList = options.getJSONArray("TSC");

        LabelCommand tsc = new LabelCommand();

        for (int i = 0; i < printList.size(); i++) {

            JSONObject obj = printList.getJSONObject(i);
            Integer gap = obj.getInteger("gap");//是否是标签 间隙打印
            Log.i("GprinterPulg---gap:", gap + "");
            // A row with "gap" emits size, gap, direction, status reply, origin, tear mode and
            // buffer clear. A later gap row would begin another page setup and clear the buffer,
            // so page-setup rows normally come first.
            if (gap != null) {
                tsc.addSize(obj.getInteger("width"), obj.getInteger("height"));  // 设置标签尺寸
                tsc.addGap(gap);  // 设置标签间隙
                tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
                tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);// 开启带Response的打印
                tsc.addReference(0, 0);  //设置原点坐标
                tsc.addTear(EscCommand.ENABLE.ON); // 撕纸模式开启
                tsc.addCls();// 清除打印缓冲区
            }


            String text = obj.getString("text");
            if (!TextUtils.isEmpty(text)) {

                // Rotation and Scal unbox their Integer arguments, so rotation, xscal and yscal
                // must be present whenever text is given.
                LabelCommand.ROTATION rotation = Rotation(obj.getInteger("rotation"));//设置旋转角度
                LabelCommand.FONTMUL xscal = Scal(obj.getInteger("xscal"));//设置X缩放比例
                LabelCommand.FONTMUL yscal = Scal(obj.getInteger("yscal"));//设置Y缩放比例
                tsc.addText(obj.getInteger("x"), obj.getInteger("y"),
                        LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, rotation, xscal, yscal, text);
            }


            String barcode = obj.getString("barcode");
            if (!TextUtils.isEmpty(barcode)) {
                String type = obj.getString("type");
                // CODE128 is used unless type names another symbology. "ITF" maps to ITF25, and
                // any unknown name stays CODE128.
                LabelCommand.BARCODETYPE barcodetype = LabelCommand.BARCODETYPE.CODE128;
                if (type.equals("CODE93")) {
                    barcodetype = LabelCommand.BARCODETYPE.CODE93;
                }
                if (type.equals("CODE39")) {
                    barcodetype = LabelCommand.BARCODETYPE.CODE39;
                }
                if (type.equals("UPCA")) {
                    barcodetype = LabelCommand.BARCODETYPE.UPCA;
                }
                if (type.equals("UPCE")) {
                    barcodetype = LabelCommand.BARCODETYPE.UPCE;
                }
                if (type.equals("EAN13")) {
                    barcodetype = LabelCommand.BARCODETYPE.EAN13;
                }
                if (type.equals("EAN8")) {
                    barcodetype = LabelCommand.BARCODETYPE.EAN8;
                }

                if (type.equals("ITF")) {
                    barcodetype = LabelCommand.BARCODETYPE.ITF25;
                }
                if (type.equals("CODABAR")) {
                    barcodetype = LabelCommand.BARCODETYPE.CODABAR;
                }

                LabelCommand.READABEL readabel = LabelCommand.READABEL.EANBEL;
                // getBoolean returns a Boolean that is unboxed here, so "readable" must be present
                // in every barcode row. False hides the human-readable text.
                if (!obj.getBoolean("readable")) {
                    readabel = LabelCommand.READABEL.DISABLE;
                }

                //前两个坐标参数表示条码左上角的坐标
                tsc.add1DBarcode(obj.getInteger("x"), obj.getInteger("y"), barcodetype,
                        obj.getInteger("height"), readabel, Rotation(obj.getInteger("rotation")), 2, obj.getInteger("width"), barcode);


            }


            String qrcode = obj.getString("qrcode");
            if (!TextUtils.isEmpty(qrcode)) {

                Log.i("GprinterPulg:", "---qrcode==" + qrcode);
                // The error level is always L here, and "width" is passed for the QR code's size.
                // The ESC path instead reads "errorlevel" and "size".
                tsc.addQRCode(obj.getInteger("x"), obj.getInteger("y"), LabelCommand.EEC.LEVEL_L, obj.getInteger("width"), Rotation(obj.getInteger("rotation")), qrcode);

            }


            String image = obj.getString("image");
            if (!TextUtils.isEmpty(image)) {

                // getbitmap may return null when the file, asset or URL cannot be decoded.
                Bitmap b = getbitmap(image);
                tsc.addBitmap(obj.getInteger("x"), obj.getInteger("y"),
                        LabelCommand.BITMAP_MODE.OVERWRITE, obj.getInteger("width"), b);
            }


        }

        // The print count comes from the first row only. For [{gap:2,page:3,...},{text:"A"}], 3
        // copies are printed; if the first row has no gap, exactly one label is printed.
        JSONObject setpage = printList.getJSONObject(0);
        if (setpage.getInteger("gap") != null) {//是否是标签 间隙打印
            tsc.addPrint(setpage.getInteger("page"), 1);
        } else {
            tsc.addPrint(1, 1); // 打印标签 1:打印的张数
        }

        // A beep and a cash-drawer pulse are added after every label job, whatever the rows
        // contain.
        tsc.addSound(2, 100); // 打印标签后 蜂鸣器响
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);

        Vector<Byte> datas = tsc.getCommand(); // 发送数据

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            return;
        }
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);

        // Cleared right before the delayed query is scheduled. If a status broadcast arrives
        // within 2000 ms, receiver sets it back to true and the query is skipped.
        isretState = false;
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder("Timer");
        ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, threadFactoryBuilder);
        // Thread implements Runnable, so the executor calls this wrapper's run() on its own single
        // thread; the wrapper thread itself is never started.
        scheduledExecutorService.schedule(threadFactoryBuilder.newThread(new Runnable() {

            @Override
            public void run() {

                Log.i("BLUETOOTH", "==2秒后=执行查询===");
                //发送查询
                if (!isretState) {
                    Vector<Byte> data = new Vector<>(tscbyte.length);

                    for (int i = 0; i < tscbyte.length; i++) {
                        data.add(tscbyte[i]);
                    }
                    // The query reads slot id again when it fires, two seconds after the send.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data);

                }
            }

        }), 2000, TimeUnit.MILLISECONDS);
        // The query already scheduled still runs; the executor's thread then ends.
        scheduledExecutorService.shutdown();


    }

    /**
     * Maps degrees to label rotation: 90, 180 and 270 map directly, and any other value, such as
     * 45 or 360, gives ROTATION_0. r must be non-null because the comparison with an int unboxes
     * it.
     */
    private LabelCommand.ROTATION Rotation(Integer r) {

        if (r == 90) {
            return LabelCommand.ROTATION.ROTATION_90;
        } else if (r == 180) {
            return LabelCommand.ROTATION.ROTATION_180;
        } else if (r == 270) {
            return LabelCommand.ROTATION.ROTATION_270;
        } else {
            return LabelCommand.ROTATION.ROTATION_0;
        }

    }


    /**
     * Maps 2 to 10 onto MUL_2..MUL_10; any other value, such as 0, 1 or 11, gives MUL_1. As in
     * Rotation, a null argument fails on unboxing.
     */
    private LabelCommand.FONTMUL Scal(Integer r) {

        if (r == 2) {
            return LabelCommand.FONTMUL.MUL_2;
        } else if (r == 3) {
            return LabelCommand.FONTMUL.MUL_3;
        } else if (r == 4) {
            return LabelCommand.FONTMUL.MUL_4;
        } else if (r == 5) {
            return LabelCommand.FONTMUL.MUL_5;
        } else if (r == 6) {
            return LabelCommand.FONTMUL.MUL_6;
        } else if (r == 7) {
            return LabelCommand.FONTMUL.MUL_7;
        } else if (r == 8) {
            return LabelCommand.FONTMUL.MUL_8;
        } else if (r == 9) {
            return LabelCommand.FONTMUL.MUL_9;
        } else if (r == 10) {
            return LabelCommand.FONTMUL.MUL_10;
        } else {
            return LabelCommand.FONTMUL.MUL_1;
        }

    }

    /***** 小票打印 ******/
    void sendReceiptWithResponse(JSONObject options, int openbox) {

        // Each element of the "ESC" array is one receipt row. Its optional keys are applied in a
        // fixed order: reverse mode, font, alignment, text, columns, image, barcode, QR code,
        // feed, cut.
        JSONArray printList = options.getJSONArray("ESC");
        EscCommand esc = new EscCommand();

        esc.addInitializePrinter();


        // openbox 1 pulses the cash drawer before the receipt content; openbox 2 does it after all
        // rows.
        if (openbox == 1) {
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 0xff, (byte) 0xff);
        }

        for (int i = 0; i < printList.size(); i++) {

            JSONObject obj = printList.getJSONObject(i);

            String font = obj.getString("font");//字体
            String bottom = obj.getString("bottom");//下边距
            String center = obj.getString("center");//对齐
            JSONArray left = obj.getJSONArray("left");//左边对齐
            String text = obj.getString("text");//单独一行的文本
            JSONArray title = obj.getJSONArray("title");//两边对齐
            String image = obj.getString("image");//图片
            String width = obj.getString("width");//图片、条形码宽度
            String barcode = obj.getString("barcode");//条形码
            String type = obj.getString("type");//条形码类型
            String height = obj.getString("height");//条形码高度
            String position = obj.getString("position");//条形码文本打印的位置
            String qrcodes = obj.getString("qrcode");//QRcode文本
            String size = obj.getString("size");//QRcode大小
            String cut = obj.getString("cut");//切刀
            String ErrorLevel = obj.getString("errorlevel");//QRcode 错误等级
            String ismode = obj.getString("ismode");//黑底白字

            // QR error level defaults to L when the row gives none.
            if (TextUtils.isEmpty(ErrorLevel)) {
                ErrorLevel = "L";
            }

            if (!TextUtils.isEmpty(ismode)) {
                // ismode "0" turns white-on-black on, and any other non-empty value turns it off.
                // Like the other modes, it stays in effect for later rows until changed.
                esc.addTurnReverseModeOnOrOff("0".equals(ismode) ? EscCommand.ENABLE.ON : EscCommand.ENABLE.OFF); //黑底白字
            }
            /****  字体、样式 ****/
            if (!TextUtils.isEmpty(font)) {



                // Any font value first resets underline and selects the China character set. The
                // matching branches below then set size and emphasis, so modes from an earlier row
                // persist unless this row overrides them.
                esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF);//默认下划线模式
                esc.addSelectInternationalCharacterSet(EscCommand.CHARACTER_SET.CHINA);


                // Font names combine with "|": "underline|max-1" selects double-height/width print
                // modes, 3x size and 1-dot underline. "normal|bold" matches only this branch,
                // since the bold branch tests "bold" and "underline|bold".
                if (font.equals("normal") || font.equals("normal|bold")) {
                    //正常字体
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                }

                if (font.equals("max") || font.equals("underline|max")) {
                    //加粗、高宽均为2倍的超大字体
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
                }
                if (font.equals("max-1") || font.equals("underline|max-1")) {
                    //加粗、高宽均为3倍的超大字体
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_3, EscCommand.HEIGHT_ZOOM.MUL_3);
                }
                if (font.equals("max-2") || font.equals("underline|max-2")) {
                    //加粗、高宽均为4倍的超大字体
                    Log.i("GprinterPulg", "=====max-2===加粗的超大字体==" + text);
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_4, EscCommand.HEIGHT_ZOOM.MUL_4);
                }

                if (font.equals("max-3") || font.equals("underline|max-3")) {
                    //加粗、高宽均为5倍的超大字体
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_5, EscCommand.HEIGHT_ZOOM.MUL_5);
                }


                if (font.equals("bold") || font.equals("underline|bold")) {
                    //加粗字体
                    esc.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON);
                }
                if (font.equals("underline") || font.equals("underline|bold") || font.equals("underline|max")
                        || font.equals("underline|max-1") || font.equals("underline|max-2") || font.equals("underline|max-3")) {
                    //下划线字体
                    esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.UNDERLINE_1DOT);
                }
            }
            /****  对齐方式 ****/
            if (!TextUtils.isEmpty(center)) {
                // Only "center", "left" and "right" change alignment; any other value leaves the
                // previous alignment in place.
                if (center.equals("center")) {
                    //对齐方式   居中对齐
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                }
                if (center.equals("left")) {
                    //对齐方式   左对齐
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                }
                if (center.equals("right")) {
                    //对齐方式   右对齐
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
                }
            }
            /****  文本内容 ****/
            if (!TextUtils.isEmpty(text)) {
                esc.addText(text);
            }
            /****  对齐文本 ****/
            if (title != null && !title.isEmpty()) {

                // title and left are parallel arrays, so left needs at least as many entries as
                // title. For left [0, 200] and title ["Item","Qty"], "Item" uses the motion-unit
                // command and "Qty" starts at absolute position 200.
                for (int j = 0; j < title.size(); j++) {
                    int l = left.getInteger(j);
                    if (l == 0) {
                        esc.addSetHorAndVerMotionUnits((byte) 43, (byte) 0);

                    } else {

                        //设置单个 打印位置
                        esc.addSetAbsolutePrintPosition((short) l);
                    }
                    esc.addText(title.getString(j));
                }
            }
            /****  图片 ****/
            if (!TextUtils.isEmpty(image)) {

                Bitmap b = getbitmap(image);
                // The row's width is required with an image, because Integer.valueOf throws
                // NumberFormatException on null.
                esc.addRastBitImage(b, Integer.valueOf(width), 0);//宽度

            }
            /****  条形码 ****/
            if (!TextUtils.isEmpty(barcode)) {

                // position is optional; when it is missing, no HRI command is added and the
                // printer keeps its previous HRI placement.
                if ("BELOW".equals(position)) {
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                }
                if ("NO_PRINT".equals(position)) {
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
                }
                if ("ABOVE".equals(position)) {
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.ABOVE);
                }
                // Rows with a barcode must carry numeric height and width. The byte casts keep
                // only the low 8 bits, so 300 is sent as 44.
                int h = Integer.valueOf(height);
                int w = Integer.valueOf(width);

                esc.addSetBarcodeHeight((byte) h);//高度
                esc.addSetBarcodeWidth((byte) w);  //宽度

                if (type.equals("CODE128")) {

                    // CODE128 data shorter than 15 characters goes through genCodeB, and longer
                    // data through genCode128. For example, "12345" uses genCodeB and
                    // "123456789012345" uses genCode128. type must be present whenever barcode is
                    // set.
                    if (barcode.length() < 15) {
                        esc.addCODE128(esc.genCodeB(barcode)); //通用条码
                    } else {
                        esc.addCODE128(esc.genCode128(barcode));
                    }

                }
                if (type.equals("CODE93")) {
                    esc.addCODE93(esc.genCodeB(barcode)); //通用条码
                }
                if (type.equals("CODE39")) {
                    esc.addCODE39(esc.genCodeB(barcode)); //通用条码
                }

                if (type.equals("UPCA")) {
                    esc.addUPCA(esc.genCodeB(barcode)); //通用条码
                }
                if (type.equals("UPCE")) {
                    esc.addUPCE(esc.genCodeB(barcode)); //通用条码
                }
                if (type.equals("EAN13")) {
                    esc.addEAN13(esc.genCodeB(barcode)); //通用条码
                }
                if (type.equals("EAN8")) {
                    esc.addEAN8(esc.genCodeB(barcode)); //通用条码
                }

                if (type.equals("ITF")) {
                    esc.addITF(esc.genCodeB(barcode)); //通用条码
                }
                if (type.equals("CODABAR")) {
                    esc.addCODABAR(esc.genCodeB(barcode)); //通用条码
                }
            }

            /****  QRcode ****/
            if (!TextUtils.isEmpty(qrcodes)) {

                // Letters map to level bytes L→0x30, M→0x31, Q→0x32, H→0x33. Any other letter
                // keeps 0x30.
                int level = 0x30;
                if (ErrorLevel.equals("L")) {
                    level = 0x30;
                }
                if (ErrorLevel.equals("M")) {
                    level = 0x31;
                }
                if (ErrorLevel.equals("Q")) {
                    level = 0x32;
                }
                if (ErrorLevel.equals("H")) {
                    level = 0x33;
                }

                //纠错等级
                esc.addSelectErrorCorrectionLevelForQRCode((byte) level);
                //二维码大小
                int s = Integer.valueOf(size);
                esc.addSelectSizeOfModuleForQRCode((byte) s);
                //添加二维码数据
                esc.addStoreQRCodeData(qrcodes);
                //打印二维码
                esc.addPrintQRCode();

            }


            /****  坐标、移动 ****/
            if (!TextUtils.isEmpty(bottom)) {
                // bottom gives how many lines to feed after the row, for example "3" prints and
                // feeds 3 lines. Without it, a single line feed ends the row.
                int b = Integer.valueOf(bottom);
                esc.addPrintAndFeedLines((byte) b);
            } else {
                esc.addPrintAndLineFeed();
            }
            /****  切刀 ****/
            if (!TextUtils.isEmpty(cut)) {
                // A per-row cut lets one job produce several tickets; the value is cast to a byte
                // feed amount.
                esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));

            }


        }

        if (openbox == 2) {
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 0xff, (byte) 0xff);
        }

        // 切刀指令（走纸多少）
        esc.addCutAndFeedPaper((byte) 0x0A);
        esc.addQueryPrinterStatus();
        // 发送数据
        Vector<Byte> datas = esc.getCommand();

        // There is no null check here; setprinter has already required a connected manager in slot
        // id.
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
    }


    /**
     * onActivityResult返回处理数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results without data are ignored, so a cancelled device list or Bluetooth-enable prompt
        // sends nothing to the script.
        if (data == null) {
            return;
        }
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {

                    case 1:
                        Log.i("REQUEST_ENABLE_BT", "RESULT_OK=======000=");
                        // Request 1 is the device list started by BluetoothPort. Its address and
                        // deviceName are stored, so the later CONN_STATE_CONNECTED broadcast can
                        // report them.
                        final String macAddress = data.getStringExtra("address");
                        //连接打印机

                        JSONObject result = new JSONObject();
                        result.put("state", "2");
                        result.put("msg", "连接中");
                        // This path does not set isLinkMac, so a setLinkMac call during this
                        // connect is not blocked.
                        _jsCallback.invokeAndKeepAlive(result);
                        LinkMac = macAddress;
                        deviceName = data.getStringExtra("deviceName");

                        // 连接 || 连接打印机
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("BLUETOOTH====", "Thread=====连接中==" + macAddress);

                                // Same Looper pattern as setLinkMac: the connect thread ends
                                // after openPort.
                                Looper.prepare();
                                new DeviceConnFactoryManager.Build()
                                        .setId(id)
                                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                                        .setMacAddress(macAddress)
                                        .build();
                                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                                Looper.myLooper().quitSafely();
                                Looper.loop();

                            }
                        }).start();

                        break;

                    case 6:
                        //串口 || 连接打印机
                        int baudrate = data.getIntExtra("SerialPortBaudrate", 0);
                        String path = data.getStringExtra("SerialPortPath");
                        JSONObject result2 = new JSONObject();
                        result2.put("state", "2");
                        result2.put("msg", "连接中");
                        _jsCallback.invokeAndKeepAlive(result2);
                        if (!isRceiverState) {
                            setReceiver();
                        }

                        if (baudrate == 0 || TextUtils.isEmpty(path)) {
                            return;
                        }
                        new DeviceConnFactoryManager.Build()
                                .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.SERIAL_PORT)
                                .setId(id)
                                .setBaudrate(baudrate)
                                .setSerialPort(path)
                                .build();
                        // Unlike the Bluetooth and Wi-Fi paths, openPort is called directly on the
                        // thread delivering the activity result.
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        break;
                }
                break;

            case Activity.RESULT_CANCELED:
                break;

            default:
                break;
        }

    }


    /**
     * 接受广播
     */
    private void setReceiver() {

        // One receiver handles USB detach, Bluetooth ACL disconnect, the custom USB permission
        // action and the printer's status and connection-state actions.
        Log.i("BLUETOOTH", "注册广播");

        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("action_query_printer_state");
        filter.addAction("action_connect_state");


        // Setting the flag after registering keeps every caller's "if (!isRceiverState)" check
        // from registering the same receiver twice; destroy unregisters it and clears the flag.
        mWXSDKInstance.getContext().registerReceiver(receiver, filter);
        isRceiverState = true;

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BLUETOOTH", "广播===" + action);
            JSONObject result = new JSONObject();
            // Any broadcast here, including status answers, clears isLinkMac, so the next
            // setLinkMac is allowed to start a connect.
            isLinkMac = false;

            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_DETACHED: // USB断开连接
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: // 蓝牙断开连接
                    // A physical disconnect does not notify the script directly; it only closes
                    // slot id through mHandler, and any resulting connect-state broadcast is
                    // reported below.
                    mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
                    break;

                case "action_query_printer_state":

                    // 0=打印完成、1=缺纸、2=开盖、3=出错，4=查询
                    int printerStatus = intent.getIntExtra("id", -1);
                    Log.i("BLUETOOTH", "what--DEVICE_ID-=====-===-:" + printerStatus);
                    // Any status answer counts, so the delayed query in sendLabel is skipped after
                    // it.
                    isretState = true; //已查询到状态，不需要再发查询
                    switch (printerStatus) {
                        // Printer states map to script states: done "2", paper out "3", cover open
                        // "4", error "5".
                        case DeviceConnFactoryManager.STATE_PRINT_DONE:
                            result.put("state", "2");
                            result.put("msg", "打印完成");
                            _jsCallback.invokeAndKeepAlive(result);
                            break;
                        case DeviceConnFactoryManager.STATE_PAPER_OUT:
                            result.put("state", "3");
                            result.put("msg", "打印机缺纸");
                            _jsCallback.invokeAndKeepAlive(result);
                            break;
                        case DeviceConnFactoryManager.STATE_COVER_OPEN:
                            result.put("state", "4");
                            result.put("msg", "打印机开盖");
                            _jsCallback.invokeAndKeepAlive(result);
                            break;
                        case DeviceConnFactoryManager.STATE_ERROR:
                            result.put("state", "5");
                            result.put("msg", "打印机出错");
                            _jsCallback.invokeAndKeepAlive(result);
                            break;
                        case DeviceConnFactoryManager.STATE_QUERY_OK:

                            // A plain query answer means "printed" after a print, but "connected"
                            // after PrinterState or state, which clear isprintState.
                            if (isprintState) {
                                result.put("state", "2");
                                result.put("msg", "打印完成");
                                _jsCallback.invokeAndKeepAlive(result);

                            } else {
                                result.put("state", "0");
                                result.put("msg", "打印机已连接");
                                _jsCallback.invokeAndKeepAlive(result);
                            }

                            break;
                        default:
                            break;
                    }
                    break;

                case "action_connect_state": // 连接状态
                    int state = intent.getIntExtra("state", -1);
                    int deviceId = intent.getIntExtra("id", -1);
                    switch (state) {

                        // A failure during a connect or print is reported as state "4" with a
                        // retry hint. After a status query, it is reported as state "1",
                        // disconnected.
                        case DeviceConnFactoryManager.CONN_STATE_FAILED: // 连接失败
                            if (!isprintState) {
                                result.put("state", "1");
                                result.put("msg", "打印机已断开");
                                _jsCallback.invokeAndKeepAlive(result);
                            } else {
                                result.put("state", "4");
                                result.put("msg", "打印机连接失败,请检查打印机后再试");
                                _jsCallback.invokeAndKeepAlive(result);
                            }
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTING: // 连接中
                            result.put("state", "2");
                            result.put("msg", "连接中");
                            _jsCallback.invokeAndKeepAlive(result);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTED: // 已连接
                            result.put("state", "3");

                            // mac and deviceName are included only when the device list supplied
                            // them; connects through setLinkMac or connectIP leave them empty.
                            if (!TextUtils.isEmpty(LinkMac)) {
                                result.put("mac", LinkMac);
                            }
                            if (!TextUtils.isEmpty(deviceName)) {
                                result.put("deviceName", deviceName);
                            }

                            result.put("msg", "已连接");
                            _jsCallback.invokeAndKeepAlive(result);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_DISCONNECT: // 连接断开
                            // Disconnects from other slots are ignored. During a connect, a
                            // disconnect reports state "1" with "连接中", because connect paths close
                            // the old port first.
                            if (id == deviceId) {
                                if (!isprintState) {
                                    result.put("state", "1");
                                    result.put("msg", "打印机已断开");
                                    _jsCallback.invokeAndKeepAlive(result);

                                } else {
                                    result.put("state", "1");
                                    result.put("msg", "连接中");
                                    _jsCallback.invokeAndKeepAlive(result);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Created with the no-argument Handler constructor at field initialisation, so messages run on
     * the looper of the thread that built the module. Background threads use it to reach that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("BLUETOOTH", "what---:" + msg.what);
            switch (msg.what) {
                case CONN_STATE_DISCONN:   //连接状态断开
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
                    }
                    break;
                case PRINTER_COMMAND_ERROR:
                    // Shown when the printer's command mode does not match the chosen print type:
                    // ESC for receipts, TSC for labels.
                    Utils.toast(mWXSDKInstance.getContext(), mWXSDKInstance.getContext().getString(R.string.str_choice_printer_command));
                    break;
                case CONN_PRINTER:
                    Utils.toast(mWXSDKInstance.getContext(), mWXSDKInstance.getContext().getString(R.string.str_cann_printer));
                    break;

                case WifiParameterConfigDialog.CONNECT_IP: //连接IP
                    // The Wi-Fi dialog sends its values in the Bundle under "Ip" and "Port"; a
                    // non-numeric port throws NumberFormatException in parseInt.
                    String strIp = msg.getData().getString("Ip");
                    String strPort = msg.getData().getString("Port");

                    // 连接wifi
                    new DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(strIp)
                            .setId(id)
                            .setPort(Integer.parseInt(strPort))
                            .build();
                    threadPool = ThreadPool.getInstantiation();
                    threadPool.addTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
                default:
                    break;

            }
        }
    };


    /**
     * 解析本地或网络图片 返回Bitmap
     *
     * @return
     */

    public Bitmap getbitmap(String imageUri) {
        Log.e("getbitmap", "getbitmap:" + imageUri);
        Bitmap bitmap = null;
        // Any URI containing "http" is fetched from the network. Others containing "storage" are
        // read as file paths, and everything else is an app asset: "img/logo.png" becomes
        // "assets/apps/<appid>/www/img/logo.png".
        if (imageUri.indexOf("http") < 0 && imageUri.indexOf("https") < 0) {//本地图片

            try {

                if (imageUri.indexOf("storage") > -1) {
                    //安卓本地图片
                    File file = new File(imageUri);
                    FileInputStream instream = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(instream);
                    instream.close();
                } else {

                    String uniappid = getUniappid();
                    // The asset is loaded through the context's class loader, and the path depends
                    // on the app id read by getUniappid.
                    InputStream inputStream = mWXSDKInstance.getContext().getClass().getClassLoader().getResourceAsStream("assets/apps/" + uniappid + "/www/" + imageUri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                // On IOException control falls past the catch to the final return, so the caller
                // gets null.
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();


            }

        } else { //网络图片
            try {
                URL myFileUrl = new URL(imageUri);
                // The download runs on the calling thread; for prints this is the pool thread,
                // which keeps network I/O off the UI thread.
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (OutOfMemoryError e) {
                // Both a failed download and an image too large for memory yield null, so callers
                // pass null on to the command builders.
                bitmap = null;//防止OOM发生
                e.printStackTrace();
            } catch (IOException e) {
                bitmap = null;
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 获取uniappid
     *
     */
    private String getUniappid() {
        String appid = "";
        try {
            Log.i("assets", "=======p====0");
            // Reads the app's control XML from assets through the class loader and pull-parses it
            // from start to end.
            InputStream inputStream = mWXSDKInstance.getContext().getClass().getClassLoader().getResourceAsStream("assets/data/dcloud_control.xml");
            // 获得pull解析器对象
            XmlPullParser parser = Xml.newPullParser();
            // 指定解析的文件和编码格式
            parser.setInput(inputStream, "utf-8");

            int eventType = parser.getEventType(); // 获得事件类型

            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName(); // 获得解析器当前元素的名称
                        if("app".equals(tagName)){
                            // The first attribute of each "app" element is taken, so with several
                            // such elements the last one wins. An XML or IO error returns "".
                            appid = parser.getAttributeValue(0);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next(); // 获得下一个事件类型
            }
            inputStream.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return  appid;
    }

}
