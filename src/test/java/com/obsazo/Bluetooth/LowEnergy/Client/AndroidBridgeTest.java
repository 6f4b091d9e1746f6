/*
 * Robolectric tests for the AndroidBridge entry points of the Bluetooth LE client, run against a
 * launched Unity player activity with Bluetooth switched on. launch binds each callback to the
 * object "Ble" and a method name, and the UnityMessages rule records the messages sent, so a test
 * reads what one method received, in order, through unity.sent. The Ble helper plays the remote
 * device "Pad", and the tests fire its shadow GATT callbacks and run the main looper by hand, so
 * that queued writes and posted packets go out at controlled points.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.eltelor.FurbyWorldAPPSTORE.UnityApp;
import com.eltelor.FurbyWorldAPPSTORE.UnityMessages;
import com.eltelor.FurbyWorldAPPSTORE.UnityPlayerActivity;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Ble;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String PAD = "Pad/" + ADDRESS;
    /**
     * The connect callback reports "name/address" followed by the address again, one more
     * "/address" than the id passed to the other calls.
     */
    private static final String PAD_ID = PAD + "/" + ADDRESS;

    /**
     * Records the messages sent to Unity objects; as a JUnit rule it wraps each test.
     */
    @Rule
    public UnityMessages unity = new UnityMessages();

    private UnityPlayerActivity activity;
    private BluetoothDevice device;

    @Before
    public void launch() {
        activity = UnityApp.launch().get();
        UnityApp.bluetoothOn();
        device = Ble.device(ADDRESS, "Pad");
        // Callbacks are set before any call that reports through them; each names the receiving
        // object and method.
        AndroidBridge.SetDidStartClientManagerCallback("Ble", "OnStart");
        AndroidBridge.SetDidDetectDeviceCallback("Ble", "OnDetect");
        AndroidBridge.SetDidConnectToDeviceCallback("Ble", "OnConnect");
        AndroidBridge.SetDidFailToConnectCallback("Ble", "OnFail");
        AndroidBridge.SetDidRegisterNotificationCallback("Ble", "OnRegister");
        AndroidBridge.SetDidReceiveMessageCallback("Ble", "OnMessage");
        AndroidBridge.SetDidWriteCharacteristicCallback("Ble", "OnWrite");
        AndroidBridge.SetDidWriteDescriptorCallback("Ble", "OnWriteDescriptor");
        AndroidBridge.SetDeviceWasDisconnectedCallback("Ble", "OnDisconnect");
    }

    @Test
    public void theManagerReportsOnOrUnsupportedOrAsksToEnable() {
        // Three starts but only two OnStart messages: the disabled adapter leads to the
        // enable-request activity instead, while the powered-on start and the start without the LE
        // feature send 5 and then 2.
        AndroidBridge.StartClientManager();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AndroidBridge.StartClientManager();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AndroidBridge.StartClientManager();
        assertEquals("[5, 2]", unity.sent("Ble", "OnStart").toString());
    }

    @Test
    public void scanningReportsNamedDevicesThatPassTheAcceptedNames() {
        ScanCallback scan = Ble.startScanning();
        BluetoothDevice other = Ble.device("66:77:88:99:AA:BB", "Other");
        // With no accepted names, every named device is reported; once "Pad" is accepted, "Other"
        // is dropped.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(other, "Other", new byte[]{1}));
        AndroidBridge.AddAcceptedDeviceName("Pad");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(other, "Other", new byte[]{1}));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(device, "Pad", new byte[]{0x34, 0x14}));
        // Each detection reads "name/address/hex data", with the data {1} written as "01".
        assertEquals("[Other/66:77:88:99:AA:BB/01, " + PAD + "/3414]", unity.sent("Ble", "OnDetect").toString());
    }

    @Test
    public void connectingReportsTheDeviceOrFailsWithItsName() {
        // A device never seen in a scan fails at once and is reported with the name it was asked
        // for.
        AndroidBridge.ConnnectToDevice("Ghost/" + ADDRESS, false);
        assertEquals("[Ghost/" + ADDRESS + "]", unity.sent("Ble", "OnFail").toString());
        Ble.connect(device);
        assertEquals("[" + PAD_ID + "]", unity.sent("Ble", "OnConnect").toString());
    }

    @Test
    public void selectionRunsDeviceThenServiceThenCharacteristic() {
        // Selecting needs a connected device, a selected device before a service, and a selected
        // service before a characteristic; an id the service lacks, such as 2A38, fails.
        assertTrue(!AndroidBridge.SelectDevice(PAD));
        Ble.connect(device);
        assertTrue(!AndroidBridge.SelectService("180D"));
        assertTrue(AndroidBridge.SelectDevice(PAD));
        assertTrue(!AndroidBridge.SelectCharacteristic("2A37"));
        assertTrue(AndroidBridge.SelectService("180D"));
        assertTrue(!AndroidBridge.SelectCharacteristic("2A38"));
        assertTrue(AndroidBridge.SelectCharacteristic("2A37"));
    }

    @Test
    public void writesGoOutOneAtATimeAndAreAnswered() {
        BluetoothGatt gatt = Ble.select(device);
        // Only one write is in flight at a time: the second waits until running the posted
        // main-thread tasks completes the first, and each write is answered 1.
        AndroidBridge.WriteCharacteristic(new byte[]{1}, (byte) 0);
        AndroidBridge.WriteCharacteristic(new byte[]{2}, (byte) 0);
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        ShadowLooper.runUiThreadTasks();
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("[1, 1]", unity.sent("Ble", "OnWrite").toString());
    }

    @Test
    public void aFailedWriteIsAnsweredOnceAndTheNextIsSent() {
        BluetoothGatt gatt = Ble.select(device);
        // A failed write is answered 0 once and does not hold back the queued write that follows.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        AndroidBridge.WriteCharacteristic(new byte[]{7}, (byte) 0);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        AndroidBridge.WriteCharacteristic(new byte[]{8}, (byte) 0);
        ShadowLooper.runUiThreadTasks();
        assertArrayEquals(new byte[]{8}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("[0, 1]", unity.sent("Ble", "OnWrite").toString());

        // Subscribing where the configuration descriptor is missing fails once.
        gatt.getService(Ble.SERVICE).addCharacteristic(new BluetoothGattCharacteristic(BKBluetoothLEUtils.GetValidUUID("2A38"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        AndroidBridge.SelectCharacteristic("2A38");
        AndroidBridge.RegisterNotificationCharacteristic(true);
        ShadowLooper.runUiThreadTasks();
        assertEquals(1, unity.sent("Ble", "OnRegister").size());
        assertTrue(unity.sent("Ble", "OnRegister").get(0).endsWith("/0"));
    }

    @Test
    public void aLinkLostBeforeDiscoveryFailsAndAStoppedScanKeepsAPendingConnection() {
        Ble.startScanning().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(device, "Pad", new byte[]{0x34, 0x14}));
        AndroidBridge.ConnnectToDevice(PAD, false);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Status 133 with STATE_DISCONNECTED before any discovery counts as a failed connection,
        // reported under the name used to connect.
        callback(gatt).onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("[" + PAD + "]", unity.sent("Ble", "OnFail").toString());

        Ble.startScanning().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(device, "Pad", new byte[]{0x34, 0x14}));
        AndroidBridge.ConnnectToDevice(PAD, false);
        // Stopping the scan leaves the connection already asked for in place; it later connects
        // and lists its service.
        AndroidBridge.StopScanning();
        gatt = shadowOf(device).getBluetoothGatts().get(1);
        shadowOf(gatt).addDiscoverableService(Ble.service());
        callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("[" + PAD_ID + "]", unity.sent("Ble", "OnConnect").toString());
        assertEquals(Ble.SERVICE + "+1", AndroidBridge.GetServices(PAD));
    }

    @Test
    public void readsAndNotificationsReportTheValueAndRegisteringIsAnswered() {
        BluetoothGatt gatt = Ble.select(device);
        BluetoothGattCharacteristic characteristic = gatt.getService(Ble.SERVICE).getCharacteristic(Ble.CHARACTERISTIC);
        // The read reports the value set at that moment, 0x0a 0xff as "0aff", before the
        // notification's 0x42 replaces it; both messages use "device/service/characteristic/hex".
        characteristic.setValue(new byte[]{0x0a, (byte) 0xff});
        AndroidBridge.ReadCharacteristic();
        characteristic.setValue(new byte[]{0x42});
        callback(gatt).onCharacteristicChanged(gatt, characteristic);
        String prefix = PAD + "/" + Ble.SERVICE + "/" + Ble.CHARACTERISTIC + "/";
        assertEquals("[" + prefix + "0aff, " + prefix + "42]", unity.sent("Ble", "OnMessage").toString());

        // Notifications are allowed on the shadow first; registering then writes
        // ENABLE_NOTIFICATION_VALUE {1, 0} to the 2902 descriptor and answers 1.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        AndroidBridge.RegisterNotificationCharacteristic(true);
        assertArrayEquals(new byte[]{1, 0}, characteristic.getDescriptor(Ble.CONFIG).getValue());
        assertEquals("[" + prefix + "1]", unity.sent("Ble", "OnRegister").toString());
    }

    @Test
    public void descriptorsAreReadAndWritten() {
        BluetoothGatt gatt = Ble.select(device);
        // A descriptor write is answered 1, and a read reports the descriptor uuid after the
        // characteristic, with {2, 0} written as "0200".
        AndroidBridge.WriteDescriptor("2902", new byte[]{2, 0});
        AndroidBridge.ReadDescriptor("2902");
        assertEquals("[1]", unity.sent("Ble", "OnWriteDescriptor").toString());
        assertEquals("[" + PAD + "/" + Ble.SERVICE + "/" + Ble.CHARACTERISTIC + "/" + Ble.CONFIG + "/0200]", unity.sent("Ble", "OnMessage").toString());
    }

    @Test
    public void rssiIsReportedEverySecondUntilDisabled() throws Exception {
        BluetoothGatt gatt = Ble.select(device);
        shadowOf(gatt).setRssi(-61);
        AndroidBridge.EnableRSSIUpdate("Ble", "OnRssi");
        // Polls up to 100 × 100 ms = 10 s for the first report, because the RSSI is read on its
        // own schedule rather than by the looper the test drives; each report reads
        // "name/address/1/rssi".
        for (int wait = 0; wait < 100 && unity.sent("Ble", "OnRssi").isEmpty(); wait++)
            Thread.sleep(100);
        AndroidBridge.DisableRSSIUpdate();
        assertEquals(PAD + "/1/-61", unity.sent("Ble", "OnRssi").get(0));
    }

    @Test
    public void aFastTransferSendsTwentyBytePacketsInBatchesOnEachAck() {
        BluetoothGatt gatt = Ble.select(device);
        BluetoothGattCharacteristic characteristic = gatt.getService(Ble.SERVICE).getCharacteristic(Ble.CHARACTERISTIC);
        // 200 bytes make ten 20-byte packets; the progress values 40, 70 and 100 mean the first
        // batch sends four packets and each ack asking for three adds three: 4, then 7, then 10 of
        // 10.
        AndroidBridge.PrepareFastTransfer(new byte[200], 0);
        AndroidBridge.WriteFastCharacteristic((byte) 0x7a, "Ble", "OnProgress");
        ack(gatt, characteristic);
        ack(gatt, characteristic);
        assertEquals(20, shadowOf(gatt).getLatestWrittenBytes().length);
        assertEquals("[40, 70, 100]", unity.sent("Ble", "OnProgress").toString());

        // Once the transfer ends, the ack header is an ordinary message again.
        ack(gatt, characteristic);
        assertEquals(1, unity.sent("Ble", "OnMessage").size());
    }

    /** The device acknowledges a batch and asks for three more packets. */
    private static void ack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Runs the pending packet tasks first, so the batch is out before the ack arrives, and
        // afterwards runs the tasks the ack posted.
        ShadowLooper.runUiThreadTasks();
        characteristic.setValue(new byte[]{0x7a, 3});
        callback(gatt).onCharacteristicChanged(gatt, characteristic);
        ShadowLooper.runUiThreadTasks();
    }

    @Test
    public void theLastFastPacketHoldsTheRest() {
        BluetoothGatt gatt = Ble.select(device);
        // 45 bytes split into 20, 20 and 5: the first packet goes out at once, each next one waits
        // for a main-looper task, and progress is reported only once, at 100.
        AndroidBridge.PrepareFastTransfer(new byte[45], 0);
        AndroidBridge.WriteFastCharacteristic((byte) 0x7a, "Ble", "OnProgress");
        assertEquals(20, shadowOf(gatt).getLatestWrittenBytes().length);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(20, shadowOf(gatt).getLatestWrittenBytes().length);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(5, shadowOf(gatt).getLatestWrittenBytes().length);
        assertEquals("[100]", unity.sent("Ble", "OnProgress").toString());
    }

    @Test
    public void servicesAndCharacteristicsAreListed() {
        Ble.connect(device);
        assertEquals(Ble.SERVICE + "+1", AndroidBridge.GetServices(PAD));
        // Characteristics are listed as "uuid+properties+permissions", here 30 and 17 from
        // Ble.service; an unknown device gives an empty string.
        assertEquals(Ble.CHARACTERISTIC + "+30+17", AndroidBridge.GetCharacteristicsForService(PAD, "180D"));
        assertEquals("", AndroidBridge.GetServices("Ghost/66:77:88:99:AA:BB"));
    }

    @Test
    public void disconnectingResettingAndDestroyingForgetTheDevice() {
        BluetoothGatt gatt = Ble.connect(device);
        // Disconnecting closes the GATT and forgets the device, so its services are no longer
        // listed.
        AndroidBridge.DisonnnectFromDevice(PAD);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("", AndroidBridge.GetServices(PAD));

        gatt = Ble.select(device);
        // Resetting does the same for the selected device; the write that follows runs with
        // nothing selected and must not throw.
        AndroidBridge.ResetBluetooth();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("", AndroidBridge.GetServices(PAD));
        AndroidBridge.WriteCharacteristic(new byte[]{1}, (byte) 0);

        // Unregistering the state receiver closes every connection.
        gatt = Ble.connect(device);
        BluetoothGatt other = Ble.connect(Ble.device("66:77:88:99:AA:BB", "Pad"));
        BKBluetoothLEClient.getInstance().UnregisterStateDelegate();
        assertTrue(shadowOf(gatt).isClosed() && shadowOf(other).isClosed());

        // A link lost by the device reports the name it was connected with.
        gatt = Ble.connect(device);
        callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("[" + PAD + "]", unity.sent("Ble", "OnDisconnect").toString());

        gatt = Ble.connect(device);
        BKBluetoothLEClient client = BKBluetoothLEClient.getInstance();
        // Destroying closes the connection, stops the client and drops the instance, so
        // getInstance afterwards returns a new one.
        AndroidBridge.DestroyClientInstance();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(!BKBluetoothLEClient.IsRunning());
        assertTrue(client != BKBluetoothLEClient.getInstance());
    }

    /**
     * Returns the callback the client registered with the shadow GATT, through which the test
     * plays the remote device.
     */
    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return shadowOf(gatt).getGattCallback();
    }
}
