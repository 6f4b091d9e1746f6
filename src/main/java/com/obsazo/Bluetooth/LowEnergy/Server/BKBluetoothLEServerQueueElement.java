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
    private byte[] value;
    private boolean isIndication;

    public BKBluetoothLEServerQueueElement(BluetoothGattServer _server, BluetoothDevice _device, BluetoothGattCharacteristic _characteristic, byte[] _value, boolean _isIndication) {
        server = _server;
        device = _device;
        characteristic = _characteristic;
        value = _value;
        isIndication = _isIndication;
    }

    /**
     * Returns false without sending if server, device or characteristic is null; otherwise returns
     * what notifyCharacteristicChanged reports. The value queued with the element is set on the
     * characteristic just before it is sent.
     */
    protected boolean WriteElementToDevice() {
        boolean success = false;

        if(server != null && device != null && characteristic != null) {
            characteristic.setValue(value);
            success = server.notifyCharacteristicChanged(device, characteristic, isIndication);
        }

        return success;
    }
}
