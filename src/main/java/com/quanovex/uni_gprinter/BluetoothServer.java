/*
 * Reads the phone's bonded Bluetooth devices into a fastjson array and runs device discovery
 * through a broadcast receiver that the caller supplies. Both getBluetoothList and
 * searchDevicesList refresh the shared adapter field, which cancelSearch then uses to stop
 * discovery. Until one of them has run, cancelSearch does nothing. Each instance remembers whether
 * its receiver is already registered for the found, started and finished actions, so repeated
 * searches do not register it again. Both entry points cast the context to Activity, so they need
 * an Activity and not an application context.
 */
package com.quanovex.uni_gprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

public class BluetoothServer {
    private BluetoothAdapter mBluetoothAdapter;
    private  static String TAG ="getBluetoothList";
    /**
     * Set after the first registration and never reset in this class, so registration happens at
     * most once per instance.
     */
    private  boolean isreg =false;     //用于判断是否注册蓝牙搜索广播
    /**
     * Holds the names already emitted by the latest getBluetoothList call; it is rebuilt on every
     * call, so deduplication never spans calls.
     */
    private JSONArray iscontains;
    /*
    //获取蓝牙列表
     */
    public JSONArray getBluetoothList(Context context){
        iscontains = new JSONArray();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //记录已添加过的蓝牙名称，用于去重
        iscontains.add("a");

        JSONArray result = new JSONArray();
        if (!mBluetoothAdapter.isEnabled()) {   // 判断是否开启蓝牙连接
            //如果手机蓝牙是没有开启的时候，就会通过弹出系统对话框来请求用户打开手机蓝牙
            //但是在当前应用界面是无法显示系统对话框的，所以需要通过startActivityForResult的方法来打开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(intent, 2);     //打开蓝牙(开启系统对话框)
            // Null means the user was just asked to enable Bluetooth with request code 2, so the
            // caller must try again once the adapter is on.
            return  null;
        }
        //getBondedDevices()设备方法，如果蓝牙开启返回的是配对过并且可用的设备信息列表
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.i(TAG,"蓝牙==01==="+pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Deduplication is by name only: two bonded devices both named Printer yield one
                // entry, with the address of whichever one the set iterates first.
                if(!iscontains.contains(device.getName())){
                    JSONObject devices = new JSONObject();
                    iscontains.add(device.getName());
                    devices.put("deviceName", device.getName());
                    devices.put("address", device.getAddress());
                    Log.i(TAG, "蓝牙==" + device.getName() + "=====" + device.getAddress());
                    result.add(devices);
                }

            }
        }else{
            // With no bonded devices, the array holds the single string no instead of objects, so
            // callers must check the element type.
            result.add("no");
        }

        return result;
    }
    /**
     * 取消蓝牙搜索
     */
    public void cancelSearch(){
        Log.i(TAG, "取消蓝牙搜索==01");
        // Null until getBluetoothList or searchDevicesList has assigned the adapter.
        if (mBluetoothAdapter != null) {
            Log.i(TAG, "取消蓝牙搜索==02");

            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 搜索蓝牙列表
     */
    public void searchDevicesList(Context context,BroadcastReceiver mFindBlueToothReceiver){
        Log.i(TAG, "蓝牙搜索==00002222");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "蓝牙搜索==开启定位权限");
            // The request is asynchronous, and code 200 identifies it in the activity's result
            // callback; discovery below starts without waiting for the answer.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    200);
        }else{
            Log.i(TAG, "蓝牙搜索==开启定位权限001");
        }
        // 注册蓝牙查询广播接收器
        // android.bluetooth.adapter.action.DISCOVERY_FINISHED 蓝牙完成搜索
        if(!isreg){
            IntentFilter devicesFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(mFindBlueToothReceiver, devicesFound);
            devicesFound = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(mFindBlueToothReceiver, devicesFound);
            // android.bluetooth.adapter.action.DISCOVERY_STARTED 蓝牙开始搜索
            devicesFound = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            context.registerReceiver(mFindBlueToothReceiver, devicesFound);
            isreg = true;
        }

        // 实例化蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 如果正在搜索，就先取消搜索
        if (mBluetoothAdapter.isDiscovering()) {
            // Cancelling first makes startDiscovery begin a fresh scan instead of continuing one
            // that is already running.
            mBluetoothAdapter.cancelDiscovery();
        }
        // 开启蓝牙搜索
        mBluetoothAdapter.startDiscovery();

        // 开启蓝牙. Discovery fails while the adapter is off, so the receiver starts it once the
        // adapter reports STATE_ON.
        if (!mBluetoothAdapter.isEnabled()) {
            context.registerReceiver(mFindBlueToothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        mBluetoothAdapter.enable();
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 150);
    }


}
