/*
 * Tests the Bluetooth LE server bridge by calling its static entry points and checking two
 * outputs: the messages it sends to Unity, read from the UnityMessages rule, and the calls it
 * makes on the GATT server, recorded by the shadow below. Most tests first build a running server
 * with advertise(). They then act as remote clients by calling the server callback that the shadow
 * captured, just as the Bluetooth stack would. The shadow's static lists outlive each test, so
 * launch() clears them before the app is started and the Unity callbacks are registered.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.eltelor.FurbyWorldAPPSTORE.UnityApp;
import com.eltelor.FurbyWorldAPPSTORE.UnityMessages;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Ble;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers the recording shadow so that every BluetoothGattServer created in these tests uses it
 * instead of the real stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidBridgeTest.ShadowNotifyingServer.class)
public class AndroidBridgeTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    /**
     * These two clients appear in results as their names in notification records and as
     * "name/address" in subscribe reports and SelectDevice arguments.
     */
    private final BluetoothDevice phone = Ble.device("AA:BB:CC:DD:EE:01", "Phone");
    private final BluetoothDevice tablet = Ble.device("AA:BB:CC:DD:EE:02", "Tablet");

    /** Plays the Bluetooth stack: records notifications and responses, failing for unreachable devices. */
    @Implements(BluetoothGattServer.class)
    public static class ShadowNotifyingServer extends ShadowBluetoothGattServer {
        /**
         * Each entry is the device name, "indication" or "notification", then the value as hex
         * text; for example {3, 0x33} sent to the phone is recorded as "Phone notification 0333".
         */
        static final List<String> sent = new ArrayList<String>();
        /**
         * Each entry is "requestId/status"; a request that asks for no response adds nothing here.
         */
        static final List<String> responses = new ArrayList<String>();
        /**
         * Each entry is the bytes that one response carried, or "" when the response had no value.
         */
        static final List<String> values = new ArrayList<String>();
        /**
         * Devices listed here make both sendResponse and notifyCharacteristicChanged return false,
         * which lets tests imitate a client that has gone away.
         */
        static final Set<BluetoothDevice> unreachable = new HashSet<BluetoothDevice>();

        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            // A response is recorded even for an unreachable device; only the return value reports
            // the failure.
            responses.add(requestId + "/" + status);
            values.add(value == null ? "" : BKBluetoothLEUtils.BytesToString(value));
            return !unreachable.contains(device);
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            // The refusal comes before recording, so a notification that could not be sent never
            // appears in sent.
            if (unreachable.contains(device))
                return false;
            sent.add(device.getName() + (confirm ? " indication " : " notification ") + BKBluetoothLEUtils.BytesToString(characteristic.getValue()));
            return true;
        }
    }

    /**
     * Shadow lists are cleared before the app is launched, because any state left from a previous
     * test would change the list assertions.
     */
    @Before
    public void launch() {
        ShadowNotifyingServer.sent.clear();
        ShadowNotifyingServer.responses.clear();
        ShadowNotifyingServer.values.clear();
        ShadowNotifyingServer.unreachable.clear();
        UnityApp.launch();
        UnityApp.bluetoothOn();
        AndroidBridge.SetDidStartServerManagerCallback("Srv", "OnStart");
        AndroidBridge.SetDidStartAdvertisingCallback("Srv", "OnAdvertise");
        AndroidBridge.SetDidWriteValueCallback("Srv", "OnWrite");
        AndroidBridge.SetDidReadValueCallback("Srv", "OnRead");
        AndroidBridge.SetDidSubscribeClientCallback("Srv", "OnSubscribe");
        AndroidBridge.SetDidUnsubscribeClientCallback("Srv", "OnUnsubscribe");
    }

    /**
     * The first start runs with LE support and reports 5. The second start runs after the package
     * manager stops reporting FEATURE_BLUETOOTH_LE and reports 2.
     */
    @Test
    public void theManagerReportsOnOrUnsupported() {
        AndroidBridge.StartServerManager();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AndroidBridge.StartServerManager();
        assertEquals("[5, 2]", unity.sent("Srv", "OnStart").toString());
    }

    /**
     * The service is added with true and is the only one advertised, so the advertising data must
     * list exactly that UUID, together with the name "Pad" and manufacturer id 0x59 with bytes {1,
     * 2}.
     */
    @Test
    public void advertisingShowsTheNamePrimaryServiceAndManufacturerData() {
        BluetoothGattServer server = advertise();
        assertEquals("[1]", unity.sent("Srv", "OnAdvertise").toString());
        assertEquals("Pad", BluetoothAdapter.getDefaultAdapter().getName());
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertTrue(data.getIncludeDeviceName());
        assertEquals("[" + new ParcelUuid(Ble.SERVICE) + "]", data.getServiceUuids().toString());
        assertArrayEquals(new byte[]{1, 2}, data.getManufacturerSpecificData().get(0x59));
        assertNotNull(server.getService(Ble.SERVICE).getCharacteristic(Ble.CHARACTERISTIC));
        AndroidBridge.StopAdvertisement();
    }

    @Test
    public void clientsSubscribeAndUnsubscribeThroughTheConfigDescriptor() {
        BluetoothGattServer server = advertise();
        BluetoothGattDescriptor config = server.getService(Ble.SERVICE).getCharacteristic(Ble.CHARACTERISTIC).getDescriptor(Ble.CONFIG);
        // Service and characteristic are selected by their short UUID strings, but a device cannot
        // be selected until it has subscribed.
        assertTrue(AndroidBridge.SelectService("180D") && AndroidBridge.SelectCharacteristic("2A37"));
        assertTrue(!AndroidBridge.SelectDevice("Phone/AA:BB:CC:DD:EE:01"));

        // Writing ENABLE_NOTIFICATION_VALUE to the config descriptor with a response requested
        // subscribes the phone, reports it as "name/address" and answers request 1 with status 0.
        callback(server).onDescriptorWriteRequest(phone, 1, config, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals("[Phone/AA:BB:CC:DD:EE:01]", unity.sent("Srv", "OnSubscribe").toString());
        assertEquals("[1/0]", ShadowNotifyingServer.responses.toString());
        // The lower-case address still matches, so device selection compares addresses without
        // regard to case.
        assertTrue(AndroidBridge.SelectDevice("Phone/aa:bb:cc:dd:ee:01"));

        // Writing DISABLE_NOTIFICATION_VALUE unsubscribes the phone, after which it can no longer
        // be selected.
        callback(server).onDescriptorWriteRequest(phone, 2, config, false, false, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        assertEquals("[Phone/AA:BB:CC:DD:EE:01]", unity.sent("Srv", "OnUnsubscribe").toString());
        assertTrue(!AndroidBridge.SelectDevice("Phone/AA:BB:CC:DD:EE:01"));
    }

    /**
     * Only one notification is in flight at a time, and each onNotificationSent releases the next
     * queued one. Trace: 01 is sent at once, the first tablet callback sends 02, and the second
     * sends 0333 to the phone. The phone's callback then sends 0333 to the tablet, and the last
     * callback finds the queue empty and sends nothing.
     */
    @Test
    public void notificationsGoToTheSelectedDeviceOrAllSubscribersOneAtATime() {
        BluetoothGattServer server = advertise();
        subscribe(server, phone);
        subscribe(server, tablet);
        AndroidBridge.SelectService("180D");
        AndroidBridge.SelectCharacteristic("2A37");
        AndroidBridge.SelectDevice("Tablet/AA:BB:CC:DD:EE:02");

        AndroidBridge.SetValueAndNotifyDevice(new byte[]{1});
        AndroidBridge.SetValueAndNotifyDevice(new byte[]{2});
        // SetValueAndNotifyAll queues one notification per subscriber in subscription order, which
        // puts the phone before the tablet.
        AndroidBridge.SetValueAndNotifyAll(new byte[]{3, 0x33});
        assertEquals("[Tablet notification 01]", ShadowNotifyingServer.sent.toString());
        callback(server).onNotificationSent(tablet, 0);
        callback(server).onNotificationSent(tablet, 0);
        callback(server).onNotificationSent(phone, 0);
        callback(server).onNotificationSent(tablet, 0);
        assertEquals("[Tablet notification 01, Tablet notification 02, Phone notification 0333, Tablet notification 0333]", ShadowNotifyingServer.sent.toString());
    }

    /**
     * A notification that fails to send is dropped and the queue moves on at once, without waiting
     * for a callback. Value 07 fails for the phone and goes straight to the tablet. Value 08 waits
     * for the tablet's callback, fails again for the phone and then reaches the tablet.
     */
    @Test
    public void aNotificationThatCannotBeSentIsDropped() {
        BluetoothGattServer server = advertise();
        subscribe(server, phone);
        subscribe(server, tablet);
        AndroidBridge.SelectService("180D");
        AndroidBridge.SelectCharacteristic("2A37");
        ShadowNotifyingServer.unreachable.add(phone);

        AndroidBridge.SetValueAndNotifyAll(new byte[]{7});
        AndroidBridge.SetValueAndNotifyAll(new byte[]{8});
        assertEquals("[Tablet notification 07]", ShadowNotifyingServer.sent.toString());
        callback(server).onNotificationSent(tablet, 0);
        assertEquals("[Tablet notification 07, Tablet notification 08]", ShadowNotifyingServer.sent.toString());
    }

    @Test
    public void readRequestsAnswerTheValueAndWriteRequestsReportWhatWasWritten() {
        BluetoothGattServer server = advertise();
        BluetoothGattCharacteristic characteristic = server.getService(Ble.SERVICE).getCharacteristic(Ble.CHARACTERISTIC);
        AndroidBridge.SelectService("180D");
        AndroidBridge.SelectCharacteristic("2A37");
        // This sets the value that the read requests below return; with no subscribers, nothing is
        // notified.
        AndroidBridge.SetValueAndNotifyAll(new byte[]{0x0a, 0x0b});
        // Three reads at offsets 0, 3 and 1 are answered with 0a0b, 0a0b and 0b, the last giving
        // the bytes from offset 1. Only two of the reads produce OnRead reports.
        callback(server).onCharacteristicReadRequest(phone, 1, 0, characteristic);
        callback(server).onCharacteristicReadRequest(phone, 2, 3, characteristic);
        callback(server).onCharacteristicReadRequest(phone, 2, 1, characteristic);
        assertEquals("[1/0a0b, 1/0a0b]", unity.sent("Srv", "OnRead").toString());
        assertEquals("[0a0b, 0a0b, 0b]", ShadowNotifyingServer.values.toString());
        // The read responses are cleared so that the final assertion covers only the write
        // requests.
        ShadowNotifyingServer.responses.clear();

        // A plain write is reported to Unity at once. Request 3 asked for a response and gets 3/0,
        // while request 4 did not and adds nothing to responses.
        callback(server).onCharacteristicWriteRequest(phone, 3, characteristic, false, true, 0, new byte[]{1, 2});
        callback(server).onCharacteristicWriteRequest(phone, 4, characteristic, false, false, 0, new byte[]{9});
        // Long writes: each piece is answered as it comes, and reported on its device's execute.
        callback(server).onCharacteristicWriteRequest(phone, 5, characteristic, true, true, 0, new byte[]{3, 4});
        callback(server).onCharacteristicWriteRequest(tablet, 6, characteristic, true, true, 0, new byte[]{8});
        // Offset 2 follows the phone's two queued bytes and is accepted, but offset 9 leaves a gap
        // and is answered with status 257.
        callback(server).onCharacteristicWriteRequest(phone, 7, characteristic, true, true, 2, new byte[]{5});
        callback(server).onCharacteristicWriteRequest(phone, 8, characteristic, true, true, 9, new byte[]{6});
        assertEquals("[0102, 09]", unity.sent("Srv", "OnWrite").toString());
        // Executing with true reports each of the phone's accepted pieces as its own OnWrite
        // (0304, then 05). The tablet's execute with false discards its 08 unreported, yet both
        // executes are still answered with status 0.
        callback(server).onExecuteWrite(phone, 9, true);
        callback(server).onExecuteWrite(tablet, 10, false);
        assertEquals("[0102, 09, 0304, 05]", unity.sent("Srv", "OnWrite").toString());
        assertEquals("[3/0, 5/0, 6/0, 7/0, 8/257, 9/0, 10/0]", ShadowNotifyingServer.responses.toString());
    }

    @Test
    public void servicesAreAddedOneAtATimeAndUnsupportedLowPowerFails() throws Exception {
        // Adding 180F before the server starts shows that only one service is put on the server at
        // first; the second is added in response to onServiceAdded for the first.
        AndroidBridge.AddService("180F", false);
        BluetoothGattServer server = advertise();
        assertEquals(1, server.getServices().size());
        callback(server).onServiceAdded(0, server.getServices().get(0));
        assertEquals(2, server.getServices().size());

        // The first FEATURE_UNSUPPORTED failure produces another OnAdvertise of 1 once the main
        // looper runs. The second failure reports 0, which needs no looper run.
        advertiseCallback().onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
        shadowOf(Looper.getMainLooper()).idle();
        advertiseCallback().onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
        assertEquals("[1, 1, 0]", unity.sent("Srv", "OnAdvertise").toString());

        // Destroying the instance must close the server and leave no receiver registered for
        // ACTION_STATE_CHANGED.
        AndroidBridge.DestroyServerInstance();
        assertTrue(shadowOf(server).isClosed());
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertTrue(!receiver.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Reads the private advCallBack field from the singleton so the test can fire advertiser
     * failures; renaming that field breaks this helper.
     */
    private static AdvertiseCallback advertiseCallback() throws ReflectiveOperationException {
        Field field = BKBluetoothLEServer.class.getDeclaredField("advCallBack");
        field.setAccessible(true);
        return (AdvertiseCallback) field.get(BKBluetoothLEServer.getInstance());
    }

    /**
     * Builds the standard test server: service 180D as primary, characteristic 2A37 readable,
     * writable and notifying, and advertising under the name "Pad".
     */
    private BluetoothGattServer advertise() {
        AndroidBridge.StartServerManager();
        AndroidBridge.AddService("180D", true);
        AndroidBridge.AddCharacteristic("2A37", "180D", "PROPERTY_READ:PROPERTY_WRITE:PROPERTY_NOTIFY", "PERMISSION_READ:PERMISSION_WRITE");
        AndroidBridge.SetAdvertisingData("0", "TX_POWER_HIGH", true, 0x59, new byte[]{1, 2});
        AndroidBridge.StartAdvertisement("Pad", "LOW_LATENCY", "Srv", "OnRefused");
        // Running the main looper lets any work posted by the start calls finish before the server
        // field is read.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The server is taken from the private gattServer field of the singleton. A reflection
            // failure becomes an AssertionError, so callers fail without declaring checked
            // exceptions.
            Field field = BKBluetoothLEServer.class.getDeclaredField("gattServer");
            field.setAccessible(true);
            BluetoothGattServer server = (BluetoothGattServer) field.get(BKBluetoothLEServer.getInstance());
            return server;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void subscribe(BluetoothGattServer server, BluetoothDevice client) {
        BluetoothGattDescriptor config = server.getService(Ble.SERVICE).getCharacteristic(Ble.CHARACTERISTIC).getDescriptor(Ble.CONFIG);
        // Subscribes without asking for a response, so it adds nothing to the responses list.
        callback(server).onDescriptorWriteRequest(client, 1, config, false, false, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * The shadow keeps the callback that the bridge passed when it opened the server, so tests can
     * call it directly to imitate client events.
     */
    private static BluetoothGattServerCallback callback(BluetoothGattServer server) {
        return shadowOf(server).getGattServerCallback();
    }
}
