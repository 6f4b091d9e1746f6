/*
 * Static entry points that forward each call to the BKBluetoothLEServer singleton, first turning
 * string arguments such as UUIDs, latency, timeout and transmit power into the server's types.
 * Event callbacks are registered by naming a Unity object and method. Each registration is wrapped
 * in a BKBluetoothLEUtils.CallBack whose result string is delivered through
 * UnityPlayer.UnitySendMessage. A callback only exists on the server once its Set call has run, so
 * events raised before that, for example by StartServerManager, cannot reach it.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge
{

    /**
     * The names are final so the anonymous CallBack can capture them; every later result from the
     * server is sent as a string message to that method on that Unity object.
     */
    public static void SetDidStartServerManagerCallback     ( final String callbackOjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().SetDidStartManagerCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackOjectName, callbackMethodName, result);
            }
        });
    }
    public static void SetDidStartAdvertisingCallback       ( final String callbackOjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().SetDidStartAdvertisingCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackOjectName, callbackMethodName, result);
            }
        });
    }
    public static void SetDidWriteValueCallback             ( final String callbackOjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().SetDidWriteValueCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackOjectName, callbackMethodName, result);
            }
        });
    }
    public static void SetDidReadValueCallback              ( final String callbackOjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().SetDidReadValueCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackOjectName, callbackMethodName, result);
            }
        });
    }
    public static void SetDidSubscribeClientCallback        ( final String callbackOjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().SetDidSubscribeClientCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackOjectName, callbackMethodName, result);
            }
        });
    }
    public static void SetDidUnsubscribeClientCallback      ( final String callbackOjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().SetDidUnsubscribeClientCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackOjectName, callbackMethodName, result);
            }
        });
    }

    // Server actions calls

    public static void AddService(String uuid, boolean isPrimary)
    {
        // The UUID text goes through GetValidUUID before reaching the server; every UUID argument
        // in this class is converted the same way.
        BKBluetoothLEServer.getInstance().AddService(BKBluetoothLEUtils.GetValidUUID(uuid), isPrimary);
    }

    public static void ClearServices()
    {
        BKBluetoothLEServer.getInstance().ClearServices();
    }

    public static void AddCharacteristic(String characteristicUUID, String serviceUUID, String properties, String permissions)
    {
        // Properties and permissions stay strings here and are handed to the server for it to
        // interpret.
        BKBluetoothLEServer.getInstance().AddCharacteristicToService(
                BKBluetoothLEUtils.GetValidUUID(characteristicUUID), BKBluetoothLEUtils.GetValidUUID(serviceUUID),
                properties, permissions);
    }

    public static void StartServerManager()
    {
        BKBluetoothLEServer.getInstance().StartBluetoothManager();
    }

    /**
     * Unlike the Set…Callback methods, this callback travels with the advertising request itself;
     * the latency text is converted by ParseServerLatencyMode first.
     */
    public static void StartAdvertisement(String devName, String latency, final String callbackObjectName, final String callbackMethodName)
    {
        BKBluetoothLEServer.getInstance().StartAdvertising(devName, BKBluetoothLEUtils.ParseServerLatencyMode(latency), new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) { UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result); }
        });
    }

    public static void StopAdvertisement()
    {
        BKBluetoothLEServer.getInstance().StopAdvertising();
    }

    /**
     * The three Select methods return the server's boolean unchanged, so the Unity side receives
     * the server's own answer for each selection.
     */
    public static boolean SelectDevice(String deviceName)
    {
        return BKBluetoothLEServer.getInstance().SelectDevice(deviceName);
    }

    public static boolean SelectService(String serviceUUID)
    {
        return BKBluetoothLEServer.getInstance().SelectService(BKBluetoothLEUtils.GetValidUUID(serviceUUID));
    }

    public static boolean SelectCharacteristic(String characteristicUUID)
    {
        return BKBluetoothLEServer.getInstance().SelectCharacteristic(BKBluetoothLEUtils.GetValidUUID(characteristicUUID));
    }

    public static void SetAdvertisingData(String _advTimout, String _advTxPower, boolean _advConnectable, int _manufId, byte[] _manufData)
    {
        // Integer.parseInt throws NumberFormatException for timeout text that is not a decimal
        // integer, such as "10s", before the server is called; the transmit power text is
        // converted by ParseServerTxPower.
        BKBluetoothLEServer.getInstance().SetAdvertisingData(Integer.parseInt(_advTimout), BKBluetoothLEUtils.ParseServerTxPower(_advTxPower), _advConnectable, _manufId, _manufData);
    }

    public static void SetValueAndNotifyDevice(byte[] value)
    {
        // Differs from SetValueAndNotifyAll only in which server method receives the bytes; the
        // array is passed on as given.
        BKBluetoothLEServer.getInstance().SetValueAndNotifyDevice(value);
    }

    public static void SetValueAndNotifyAll(byte[] value)
    {
        BKBluetoothLEServer.getInstance().SetValueAndNotifyAll(value);
    }

    public static void DestroyServerInstance()
    {
        // Uses the static DestroyInstance instead of getInstance, which every other method here
        // calls.
        BKBluetoothLEServer.DestroyInstance();
    }
}
