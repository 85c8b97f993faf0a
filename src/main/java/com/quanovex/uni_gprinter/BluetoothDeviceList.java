package com.quanovex.uni_gprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those that discovery finds; a tap returns the device's "address"
 * and "deviceName" to the caller.
 */
public class BluetoothDeviceList extends Activity {
    private BluetoothAdapter mBluetoothAdapter;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                addDevice(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_list);
        findViewById(R.id.title_bar).setBackgroundColor(Color.parseColor(getIntent().getStringExtra("setBackgroundColor")));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBluetoothAdapter.cancelDiscovery();
                BluetoothDevice device = devices.get(position);
                Intent intent = new Intent();
                intent.putExtra("address", device.getAddress());
                intent.putExtra("deviceName", device.getName());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(mFindBlueToothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        adapter.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBluetoothAdapter.cancelDiscovery();
        unregisterReceiver(mFindBlueToothReceiver);
    }
}
