/*
 * Static entry points that forward calls to the BKBluetoothLEClient instance from getInstance()
 * and send asynchronous results back to Unity. Each method that takes a GameObject name and a
 * method name wraps them in a BKBluetoothLEUtils.CallBack. That CallBack hands every result string
 * to UnityPlayer.UnitySendMessage, so each reply reaches Unity as a string message. On the way in,
 * UUID strings are normalized by BKBluetoothLEUtils.GetValidUUID and scan mode names by
 * ParseClientLatencyMode. Other arguments pass through unchanged.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge {

    // From BKBluetoothLEClient
    public static void SetDidStartClientManagerCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidStartManagerCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidDetectDeviceCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidDetectDeviceCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidConnectToDeviceCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidConnectToDeviceCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidFailToConnectCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidFailToConnectCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidRegisterNotificationCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidRegisterNotificationCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidReceiveMessageCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidReceiveMessageCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidWriteCharacteristicCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidWriteCharacteristicCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDidWriteDescriptorCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDidWriteDescriptorCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetDeviceWasDisconnectedCallback(String callbackObjectName, String callbackMethodName) {
        BKBluetoothLEClient.getInstance().SetDeviceWasDisconnectedCallback(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void AddAcceptedDeviceName(String modelName) {
        BKBluetoothLEClient.getInstance().AddAcceptedDeviceName(modelName);
    }

    public static void ClearAcceptedDeviceNames() {
        BKBluetoothLEClient.getInstance().ClearAcceptedDeviceNames();
    }

    /**
     * A four-digit short UUID such as "180d" is expanded against the Bluetooth base UUID before
     * the client sees it. A string of any other unrecognized length becomes the base UUID with
     * 0000.
     */
    public static void AddServiceUUID(String UUID) {
        BKBluetoothLEClient.getInstance().AddServicesUUID(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static void ClearServicesUUID() {
        BKBluetoothLEClient.getInstance().ClearServicesUUID();
    }

    public static void StartClientManager() {
        BKBluetoothLEClient.getInstance().StartBluetoothManager();
    }

    /**
     * latenceMode takes "LOW_POWER", "MEDIUM" or "LOW_LATENCY", and any other text maps to 0, the
     * low-power scan mode. This call's own object and method names receive what this scan's
     * CallBack reports.
     */
    public static void StartScanning(String latenceMode, final String callbackObjectName, final String callbackMethodName) {
        BKBluetoothLEClient.getInstance().StartBluetoothScan(BKBluetoothLEUtils.ParseClientLatencyMode(latenceMode), new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void StopScanning() {
        BKBluetoothLEClient.getInstance().StopBluetoothScan();
    }

    public static void ConnnectToDevice(String fullName, boolean refreshServices) {
        BKBluetoothLEClient.getInstance().ConnectToDevice(fullName, refreshServices);
    }

    public static void DisonnnectFromDevice(String fullName) {
        BKBluetoothLEClient.getInstance().DisconnectFromDevice(fullName);
    }

    /**
     * Both the bytes and the write type are passed through as given, with no conversion here.
     */
    public static void WriteCharacteristic(byte[] writeValue, byte writeType) {
        BKBluetoothLEClient.getInstance().WriteCharacteristic(writeValue, writeType);
    }

    public static void PrepareFastTransfer(byte[] fileBytes, int startIndex) {
        BKBluetoothLEClient.getInstance().PrepareFastTransfer(fileBytes, startIndex);
    }

    /**
     * Unlike WriteCharacteristic, this write reports back through a receiver given with each call.
     */
    public static void WriteFastCharacteristic(byte ackModePacket, final String callbackObjectName, final String callbackMethodName) {
        BKBluetoothLEClient.getInstance().WriteFastCharacteristic(ackModePacket, new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void CancelFastTransfer() {
        BKBluetoothLEClient.getInstance().CancelFastTransfer();
    }

    public static void ReadCharacteristic() {
        BKBluetoothLEClient.getInstance().ReadCharacteristic();
    }

    /**
     * Returns the client's answer directly to the caller and not through UnitySendMessage.
     * SelectService, SelectCharacteristic, GetServices and GetCharacteristicsForService do the
     * same.
     */
    public static boolean SelectDevice(String deviceName) {
        return BKBluetoothLEClient.getInstance().SelectDevice(deviceName);
    }

    /**
     * Service and characteristic UUIDs go through GetValidUUID, so short and full forms both work.
     */
    public static boolean SelectService(String UUID) {
        return BKBluetoothLEClient.getInstance().SelectService(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static boolean SelectCharacteristic(String UUID) {
        return BKBluetoothLEClient.getInstance().SelectCharacteristic(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static void ClearPacketQueue() {
        BKBluetoothLEClient.getInstance().ClearPacketQueue();
    }

    public static void RegisterNotificationCharacteristic(boolean shouldNotify) {
        BKBluetoothLEClient.getInstance().RegisterCharacteristicNotification(shouldNotify);
    }

    /**
     * Descriptor UUIDs are normalized the same way, while WriteDescriptor's value bytes pass
     * through untouched.
     */
    public static void ReadDescriptor(String UUID) {
        BKBluetoothLEClient.getInstance().ReadDescriptor(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static void WriteDescriptor(String UUID, byte[] value) {
        BKBluetoothLEClient.getInstance().WriteDescriptor(BKBluetoothLEUtils.GetValidUUID(UUID), value);
    }

    /**
     * RSSI results use a receiver given with each call, like StartScanning; DisableRSSIUpdate
     * takes none.
     */
    public static void EnableRSSIUpdate(final String callbackObjectName, final String callbackMethodName) {
        BKBluetoothLEClient.getInstance().EnableRSSIUpdate(new BKBluetoothLEUtils.CallBack() {
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void DisableRSSIUpdate() {
        BKBluetoothLEClient.getInstance().DisableRSSIUpdate();
    }

    public static String GetServices(String deviceName) {
        return BKBluetoothLEClient.getInstance().GetServices(deviceName);
    }

    /**
     * Only the service UUID is normalized; deviceName reaches the client as given.
     */
    public static String GetCharacteristicsForService(String deviceName, String serviceUUID) {
        return BKBluetoothLEClient.getInstance().GetCharacteristicsForService(deviceName, BKBluetoothLEUtils.GetValidUUID(serviceUUID));
    }

    public static void ResetBluetooth() {
        BKBluetoothLEClient.getInstance().Reset();
    }

    public static void DestroyClientInstance() {
        BKBluetoothLEClient.DestroyInstance();
    }
}
