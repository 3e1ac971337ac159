/*
 * Lists the phone's paired Bluetooth devices so one can be chosen as the default printer. onCreate
 * builds the list view around a shared devices list and adapter, registers a receiver for adapter
 * state changes, and then either loads paired devices at once or asks the system to turn Bluetooth
 * on. When the adapter later reports STATE_ON, the receiver calls loadPairedDevices, which
 * rebuilds the list; onDestroy unregisters the receiver that onCreate registered.
 */
package fendaRia.v4.nbcash;

import app.adapter.DeviceAdapter;
import app.adapter.DeviceItem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Set;

public class ac_Printer extends AppCompatActivity {
    private RecyclerView deviceList;
    /**
     * Backs deviceAdapter; loadPairedDevices changes it in place and then notifies, so the adapter
     * must keep this same instance.
     */
    private ArrayList devices;
    private DeviceAdapter deviceAdapter;

    BluetoothAdapter bluetoothAdapter;
    TextView statusText, emptyText;

    /**
     * Opens the system Bluetooth settings screen, where devices can be paired or the radio turned
     * on.
     */
    public void goBluetooth(View v) {
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Only STATE_ON triggers a reload; turning Bluetooth off leaves the current list on screen.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                if (state == BluetoothAdapter.STATE_ON) {
                    loadPairedDevices();
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);

        statusText = findViewById(R.id.bt_status);
        emptyText = findViewById(R.id.bt_empty);
        devices = new ArrayList();
        deviceList = findViewById(R.id.bt_list);
        deviceList.setHasFixedSize(true);
        deviceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        deviceAdapter = new DeviceAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);

        // Null means the device has no Bluetooth adapter, so only the unsupported toast is shown
        // and the list stays empty.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Toast toast = Toast.makeText(ac_Printer.this, "Bluetooth is disable", Toast.LENGTH_SHORT);
                toast.show();

                // Only warns; the enable request is still tried, and its refusal for want of the
                // permission on newer Android versions is caught below.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast permissionToast = Toast.makeText(ac_Printer.this, "Bluetooth permission missing", Toast.LENGTH_SHORT);
                    permissionToast.show();
                }

                // Uses request code 1; once the user turns Bluetooth on, the state receiver fills
                // the list.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    startActivityForResult(intent, 1);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            } else {
                loadPairedDevices();
            }

        } else {
            Toast unsupportedToast = Toast.makeText(ac_Printer.this, "Bluetooth Not Supported", Toast.LENGTH_SHORT);
            unsupportedToast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(stateReceiver);
    }

    @SuppressLint({"NotifyDataSetChanged", "MissingPermission"})
    void loadPairedDevices() {
        devices.clear();
        deviceAdapter.notifyDataSetChanged();

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast permissionToast = Toast.makeText(ac_Printer.this, "Bluetooth permission missing..", Toast.LENGTH_SHORT);
                permissionToast.show();
            }
            Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
            System.out.println("pairedDevice.size() ====>> "+pairedDevice.size());
            // With no paired devices only the empty message is made visible; the status line keeps
            // whatever visibility it already had.
            if (pairedDevice.size() > 0) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Please select your default printer");
                for (BluetoothDevice device : pairedDevice) {
                    // Each item keeps the device name for display and the device's String.valueOf
                    // form as its second value.
                    devices.add(new DeviceItem(device.getName(), String.valueOf(device)));
                }

                deviceAdapter.notifyDataSetChanged();
            } else {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No device found 2");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
