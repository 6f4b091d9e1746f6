/*
 * Wraps one pending GATT write so it can be held in a queue and issued later by
 * WriteElementToDevice. The write is one of three kinds: a characteristic value, a change to
 * notification or indication subscription, or a raw descriptor value. The constructor used picks
 * the kind: the subscription constructor sets isNotificationWrite, the value constructor carries a
 * write type and a log number, and the descriptor constructor leaves characteristic null.
 * WriteElementToDevice branches on these fields, and the question methods let a caller tell the
 * kinds apart.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

import java.util.UUID;

public class BKBluetoothLEClientQueueElement
{
    private BluetoothGatt device;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    private byte[] value;
    private boolean isNotificationWrite;
    private int writeType;
    private boolean enableNotifications;
    private boolean isNotify;

    /**
     * -1 means unnumbered; any other value prefixes the log line, so 5 gives "Writing: 5 - "
     * followed by the bytes.
     */
    private int number = -1;

    /**
     * Descriptor fetched from the characteristic during a subscription change; the enable or
     * disable value is written to it.
     */
    private final UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Subscription change: _enableNotifications chooses on or off, and when on, _isNotify picks
     * notifications over indications.
     */
    public BKBluetoothLEClientQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, boolean _enableNotifications, boolean _isNotify)
    {
        SetDeviceAndCharacteristic(_device, _characteristic, null);

        enableNotifications = _enableNotifications;
        isNotificationWrite = true;
        isNotify = _isNotify;
    }

    public BKBluetoothLEClientQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, byte[] _value, int _writeType, int _number)
    {
        SetDeviceAndCharacteristic(_device, _characteristic, null);

        value = _value;
        writeType = _writeType;
        number = _number;
        isNotificationWrite = false;
    }

    /**
     * Descriptor-only write, so characteristic stays null and IsCharacteristicWrite and
     * WantResponse return false.
     */
    public BKBluetoothLEClientQueueElement(BluetoothGatt _device, BluetoothGattDescriptor _descriptor, byte[] _value)
    {
        SetDeviceAndCharacteristic(_device, null, _descriptor);

        descriptor = _descriptor;
        value = _value;
        isNotificationWrite = false;
    }

    public void SetDeviceAndCharacteristic(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, BluetoothGattDescriptor _descriptor)
    {
        device = _device;
        characteristic = _characteristic;
        descriptor = _descriptor;
    }

    /**
     * Returns false as soon as a value cannot be set, the descriptor is absent or Android refuses
     * to start the GATT call; true from Android means the operation was started, not acknowledged.
     */
    protected boolean WriteElementToDevice()
    {
        // With nothing to write, the element reports success.
        if (device == null || (characteristic == null && descriptor == null)) return true;

        if (characteristic != null)
        {
            if (!isNotificationWrite)
            {
                // The write type is set before writeCharacteristic, so this element's mode is used
                // rather than whatever the shared characteristic object last held.
                characteristic.setWriteType(writeType);
                if (!characteristic.setValue(value)) return false;
                Log.d("Unity", "Writing: " + (number == -1 ? "" : number + " - ") + BKBluetoothLEUtils.BytesToString(value));
                return device.writeCharacteristic(characteristic);
            }

            // Local delivery is switched first; the descriptor write below asks the remote device
            // to start or stop sending.
            device.setCharacteristicNotification(characteristic, enableNotifications);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
            if (descriptor == null) return false;
            boolean success;
            if (enableNotifications)
            {
                success = descriptor.setValue(isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            else
            {
                success = descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (!success) return false;
            if (!device.writeDescriptor(descriptor)) return false;

        }
        else if (descriptor != null)
        {
            if (!descriptor.setValue(value)) return false;
            return device.writeDescriptor(descriptor);
        }

        return true;
    }

    // Questions

    public boolean IsRegisterNotification()
    {
        return isNotificationWrite;
    }

    public boolean IsCharacteristicWrite()
    {
        return characteristic != null;
    }

    public boolean WantResponse()
    {
        // The properties bitmask must contain PROPERTY_WRITE; a characteristic offering only
        // write-without-response gives false.
        return IsCharacteristicWrite() && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    // Getters

    public BluetoothGattCharacteristic GetCharacteristic() {return characteristic;}
    public BluetoothGatt GetDevice() {return device;}
    public String StringValue() {return BKBluetoothLEUtils.BytesToString(value);}
}
