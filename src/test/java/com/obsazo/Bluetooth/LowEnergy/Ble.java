/*
 * Test helpers that act as the remote Bluetooth LE device for the client tests: they start
 * scanning through AndroidBridge, build advertisements and a GATT service, and fire the
 * Robolectric shadow GATT callbacks. connect scans, connects and fires the connected callback, and
 * select adds the device, service and characteristic choices on top, in the order AndroidBridge
 * requires. The UUID constants are the ones the tests select as "180D" and "2A37", plus the
 * configuration descriptor "2902".
 */
package com.obsazo.Bluetooth.LowEnergy;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/** Plays the remote Bluetooth LE devices of the client and server tests. */
public class Ble {
    public static final UUID SERVICE = BKBluetoothLEUtils.GetValidUUID("180D");
    public static final UUID CHARACTERISTIC = BKBluetoothLEUtils.GetValidUUID("2A37");
    public static final UUID CONFIG = BKBluetoothLEUtils.GetValidUUID("2902");

    public static ScanCallback startScanning() {
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartClientManager();
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartScanning("LOW_LATENCY", "Ble", "OnRefused");
        // Returns the first scan callback registered with the shadow LE scanner; the caller then
        // feeds it scan results by hand.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** The client scans, finds the device as "Pad", connects and discovers its service. */
    public static BluetoothGatt connect(BluetoothDevice device) {
        // The device is first seen in a scan under its name, since ConnnectToDevice looks it up by
        // "name/address" and a name never scanned fails.
        startScanning().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(device, "Pad", new byte[]{0x34, 0x14}));
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.ConnnectToDevice("Pad/" + device.getAddress(), false);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest GATT, because earlier connects to the same device within one test leave
        // their GATTs in the shadow's list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service is registered before the connected callback fires, so it is there when the
        // client discovers services after connecting.
        shadowOf(gatt).addDiscoverableService(service());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** Connects and selects the device, its service and its characteristic. */
    public static BluetoothGatt select(BluetoothDevice device) {
        BluetoothGatt gatt = connect(device);
        // Each selection needs the one before it: first the device, then the service, then the
        // characteristic.
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.SelectDevice("Pad/" + device.getAddress());
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.SelectService("180D");
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.SelectCharacteristic("2A37");
        return gatt;
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement record holding a complete name and a manufacturer data record. */
    public static ScanResult advertisement(BluetoothDevice device, String name, byte[] data) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each structure's length byte counts the type byte plus its data: name "Pad" with data
        // {0x34, 0x14} gives 4, 0x09, 'P', 'a', 'd', 3, 0xFF, 0x34, 0x14. The name is taken as one
        // byte per character, since name.length() bytes are written.
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        // The RSSI is fixed at -50 and the timestamp at 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
    }

    /** A service with one readable, writable and notifying characteristic and its config descriptor. */
    public static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The properties are READ 2 | WRITE 8 | WRITE_NO_RESPONSE 4 | NOTIFY 16 = 30, and the
        // permissions are READ 1 | WRITE 16 = 17, which is the "+30+17" the bridge lists.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BKBluetoothLEUtils.ParseProperties("PROPERTY_READ:PROPERTY_WRITE:PROPERTY_WRITE_NO_RESPONSE:PROPERTY_NOTIFY"),
                BKBluetoothLEUtils.ParsePermissions("PERMISSION_READ:PERMISSION_WRITE"));
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // The descriptor starts with notifications disabled, {0, 0}, so turning them on shows up
        // as {1, 0}.
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(config);
        service.addCharacteristic(characteristic);
        return service;
    }
}
