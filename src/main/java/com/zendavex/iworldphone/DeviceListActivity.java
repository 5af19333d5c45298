/*
 * Builds a pick list of Bluetooth devices. onCreate adds the bonded devices, then starts
 * discovery, and the ACTION_FOUND receiver adds each device the scan finds. mAddresses and the
 * adapter's rows grow in the same order, so a clicked row's position indexes its address. The
 * result stays RESULT_CANCELED unless a row is clicked, which returns RESULT_OK with the address
 * under EXTRA_DEVICE_ADDRESS. Discovery is cancelled both on a pick and in onDestroy.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those a scan finds. Picking one returns its address.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBluetoothAdapter = null;
	private ArrayAdapter<String> mDevicesAdapter = null;
	private List<String> mAddresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// Set before anything else, so leaving with Back reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);

		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView devices = (ListView) findViewById(R.id.devices);
		devices.setAdapter(mDevicesAdapter);
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mBluetoothAdapter.cancelDiscovery();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// Registered before discovery starts, so no ACTION_FOUND broadcast is missed; onDestroy
		// unregisters it.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device);
		}
		mBluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void addDevice(BluetoothDevice device) {
		// Deduplicates by address, so a bonded device that the scan also finds keeps one row and
		// the two lists stay aligned.
		if (!mAddresses.contains(device.getAddress())) {
			mAddresses.add(device.getAddress());
			mDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};
}
