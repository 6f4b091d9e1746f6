/*
 * Wraps one reply to a client request so that it can be sent later through the GATT server, with
 * the bytes and the success flag kept readable through getters.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;

/**
 * Holds one prepared-write piece of a client, with its reply sent through sendResponse.
 */
public class BKBluetoothLEServerReponse {
    private BluetoothGattServer server;
    private BluetoothDevice device;

    private int requestId;
    private boolean successWrite;
    private int offset;
    private byte[] value;

    public BKBluetoothLEServerReponse(BluetoothGattServer _server, BluetoothDevice _device, int _requestId, boolean _successWrite, int _offset, byte[] _value) {
        server = _server;
        device = _device;
        requestId = _requestId;
        successWrite = _successWrite;
        offset = _offset;
        value = _value;
    }

    /**
     * Sends nothing and returns false when server, device or value is null. Otherwise the flag
     * picks GATT_SUCCESS or GATT_FAILURE as the status, the stored offset and bytes go with it,
     * and the method returns what sendResponse reports.
     */
    protected boolean WriteElementToDevice() {
        boolean success = false;

        if(server != null && device != null && value != null) {
            success = server.sendResponse(device, requestId, successWrite ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, value);
        }

        return success;
    }

    protected byte[] GetValue() {
        return value;
    }

    protected boolean IsSuccessWrite() {
        return successWrite;
    }
}
