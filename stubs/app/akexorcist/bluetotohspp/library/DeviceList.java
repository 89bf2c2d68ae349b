// Stand-in for the Bluetooth serial library that the app was built against (no registry serves
// it), written from the app's calls: the device picker, its views made in code.
package app.akexorcist.bluetotohspp.library;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the paired devices under the caller's captions (extras bluetooth_devices,
 * no_devices_found, scanning, scan_for_devices, select_device), adds those that a scan finds, and
 * returns the picked one's address under BluetoothState.EXTRA_DEVICE_ADDRESS and its name
 * under BluetoothState.EXTRA_DEVICE_NAME.
 */
public class DeviceList extends Activity {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> names;
    private TextView title;
    private Button scan;

    private final BroadcastReceiver discovery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                title.setText(caption("select_device"));
                scan.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setText(caption("bluetooth_devices"));
        layout.addView(title);
        TextView empty = new TextView(this);
        empty.setText(caption("no_devices_found"));
        layout.addView(empty);
        ListView list = new ListView(this);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        list.setEmptyView(empty);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(devices.get(position));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        scan = new Button(this);
        scan.setText(caption("scan_for_devices"));
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan.setVisibility(View.GONE);
                title.setText(caption("scanning"));
                adapter.startDiscovery();
            }
        });
        layout.addView(scan);
        setContentView(layout);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discovery, filter);
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            add(device);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.cancelDiscovery();
        unregisterReceiver(discovery);
    }

    private String caption(String key) {
        return getIntent().getStringExtra(key);
    }

    private void add(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
            names.add(device.getName() + "\n" + device.getAddress());
        }
    }

    private void pick(BluetoothDevice device) {
        adapter.cancelDiscovery();
        Intent result = new Intent();
        result.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, device.getAddress());
        result.putExtra(BluetoothState.EXTRA_DEVICE_NAME, device.getName());
        setResult(RESULT_OK, result);
        finish();
    }
}
