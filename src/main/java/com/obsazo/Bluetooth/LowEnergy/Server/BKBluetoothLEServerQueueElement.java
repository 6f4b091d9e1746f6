package com.obsazo.Bluetooth.LowEnergy.Server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

/**
 * Holds one pending notification or indication for a device, so it can be queued and sent later.
 */
public class BKBluetoothLEServerQueueElement {
    private BluetoothGattServer server;
    private BluetoothDevice device;

    private BluetoothGattCharacteristic characteristic;
    private boolean isIndication;

    public BKBluetoothLEServerQueueElement(BluetoothGattServer _server, BluetoothDevice _device, BluetoothGattCharacteristic _characteristic, boolean _isIndication) {
        server = _server;
        device = _device;
        characteristic = _characteristic;
        isIndication = _isIndication;
    }

    /**
     * Returns false without sending if server, device or characteristic is null; otherwise returns
     * what notifyCharacteristicChanged reports.
     */
    protected boolean WriteElementToDevice() {
        boolean success = false;

        if(server != null && device != null && characteristic != null) {
            success = server.notifyCharacteristicChanged(device, characteristic, isIndication);
        }

        return success;
    }
}
