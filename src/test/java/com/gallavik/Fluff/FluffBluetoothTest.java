/*
 * Tests FluffActivity's Bluetooth LE path on Robolectric's Bluetooth shadows: adapter checks,
 * scanning behind a location permission, connecting to a toy, and the traffic that follows.
 * toyService builds a primary service with three notify and three write characteristics, each
 * named by a four-digit id inside one UUID pattern. connect scans, takes the first result and
 * opens the GATT link. It then places a Link between the stack and the activity's callback and
 * reports the link as up. The open connection sits in the static FluffActivity.sBluetoothGatt,
 * which the tests read directly.
 */
package com.gallavik.Fluff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.eltelor.FurbyWorldAPPSTORE.UnityApp;
import com.eltelor.FurbyWorldAPPSTORE.engine.Engine;
import com.obsazo.Bluetooth.LowEnergy.Ble;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Fluff.class, Engine.GLView.class, Engine.Keyboard.class})
public class FluffBluetoothTest {
    // Shared tail of every UUID here; uuid puts "DAB9" and a four-digit id in front of it.
    private static final String BASE = "-B5A1-E29C-B041-BCD562613BDE";
    // Manufacturer data the activity counts as a toy; other data, such as {0x34, 0x15, 0, 0}, is
    // passed over during scans.
    private static final byte[] DEVICE_ID = {0x34, 0x14, 0x00, 0x00};

    private FluffActivity activity;
    private final BluetoothDevice toy = Ble.device("00:11:22:33:44:01", "Fluff-A");

    /** Stands between the Bluetooth stack and the activity: records descriptor writes and holds write completions back. */
    private static class Link extends BluetoothGattCallback {
        /**
         * The activity's own callback; tests call it directly for events Link does not override,
         * such as connection state and characteristic changes.
         */
        final BluetoothGattCallback app;
        /**
         * Characteristics whose write the stack has reported but Link has not yet passed on,
         * oldest first.
         */
        final List<BluetoothGattCharacteristic> pending = new ArrayList<BluetoothGattCharacteristic>();

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes are recorded and forwarded at once, so the activity moves on to
            // enabling the next notification without the test stepping it.
            Engine.called("enabled " + shortId(descriptor.getCharacteristic()) + " " + Arrays.toString(descriptor.getValue()));
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Engine.called("wrote " + shortId(characteristic) + " " + Arrays.toString(characteristic.getValue()));
            // Held back rather than forwarded: the activity treats this write as in flight until
            // complete is called, which lets a test check that later writes wait.
            pending.add(characteristic);
        }

        /**
         * Passes on the oldest held write as a success; with nothing pending, remove(0) throws
         * IndexOutOfBoundsException.
         */
        void complete(BluetoothGatt gatt) {
            app.onCharacteristicWrite(gatt, pending.remove(0), BluetoothGatt.GATT_SUCCESS);
        }
    }

    private static String shortId(BluetoothGattCharacteristic characteristic) {
        // UUID.toString is lowercase, so uuid("0755") prints as dab90755-b5a1-..., and characters
        // 4 to 7 give back 0755.
        return characteristic.getUuid().toString().substring(4, 8);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("DAB9" + id + BASE);
    }

    private static BluetoothGattService toyService() {
        BluetoothGattService service = new BluetoothGattService(uuid("1435"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each notify characteristic carries a Ble.CONFIG descriptor, so notifications can be
        // switched on by a descriptor write; they are listed in the order the connect test expects
        // them enabled.
        for (String listen : new String[]{"0755", "1382", "0756"}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(listen), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(Ble.CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        // In the write test, writeCharacteristicGeneralPlus lands on 1383,
        // writeCharacteristicNordic on 0757 and writeCharacteristicFileWriter on 0758.
        for (String write : new String[]{"1383", "0757", "0758"})
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(write), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    @Before
    public void launch() {
        Engine.calls.clear();
        UnityApp.bluetoothOn();
        activity = Robolectric.buildActivity(FluffActivity.class).setup().get();
        activity.InitBT();
    }

    @Test
    public void theAdapterIsCheckedAndEnablingIsRequestedWhenOff() {
        assertTrue(activity.IsBLESupported());
        assertFalse(activity.IsBLEInit());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, GetBTAdapater asks for it to be enabled through an
        // ACTION_REQUEST_ENABLE started for result and leaves BLE uninitialised; once the adapter
        // is on, it starts nothing and initialises.
        activity.GetBTAdapater();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.IsBTEnabled());
        assertFalse(activity.IsBLEInit());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.GetBTAdapater();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.IsBTEnabled());
        assertTrue(activity.IsBLEInit());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Support is read from the package manager's feature list on each call, so turning the
        // feature off after initialisation still changes the answer.
        assertFalse(activity.IsBLESupported());
    }

    @Test
    public void scanningWaitsForLocationAndCountsOnlyDevicesAdvertisingTheDeviceId() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.GetBTAdapater();
        activity.StartScan();
        // An interrupted request, with no entries, is refused and may be made again.
        UnityApp.answerPermissions(activity, 1, new String[0], new int[0]);
        assertFalse(activity.IsRequestingPermission());
        activity.StartScan();
        // A denied location permission makes StartScan ask for it instead of scanning; scanning
        // starts only when the grant comes back.
        assertTrue(activity.IsRequestingPermission());
        assertFalse(activity.IsScanning());
        UnityApp.answerPermissions(activity, 1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.IsScanning());

        ScanCallback scan = scanner();
        BluetoothDevice other = Ble.device("00:11:22:33:44:02", "Other");
        BluetoothDevice second = Ble.device("00:11:22:33:44:03", "Fluff-B");
        // Four results: the toy, a device with other manufacturer data, the toy again, and a
        // second toy. Only the first and last are new toys, so they take indexes 0 and 1 and are
        // each reported once.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(toy, "Fluff-A", DEVICE_ID));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(other, "Other", new byte[]{0x34, 0x15, 0, 0}));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(toy, "Fluff-A", DEVICE_ID));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(second, "Fluff-B", DEVICE_ID));

        assertEquals("[found 0 34140000, found 1 34140000]", Engine.calls.toString());
        assertEquals(2, activity.GetNumScanResults());
        assertEquals("Fluff-A", activity.GetResultNameByIndex(0));
        assertEquals("00:11:22:33:44:03", activity.GetResultAddressByIndex(1));
        // -50 is the RSSI kept for the first result; an index past the end, 2 here, returns null
        // rather than throwing.
        assertEquals(-50, activity.GetResultRSSIByIndex(0));
        assertNull(activity.GetResultAddressByIndex(2));
        activity.StopScan();
        assertFalse(activity.IsScanning());
    }

    @Test
    public void connectingEnablesTheThreeNotificationsInTurnBeforeReportingTheConnection() {
        connect();
        // After the link comes up, services are discovered and each notify characteristic is
        // enabled in turn with [1, 0], the notification-enable descriptor value; connect 0 is
        // reported only after the third.
        assertEquals("[found 0 34140000, enabled 0755 [1, 0], enabled 1382 [1, 0], enabled 0756 [1, 0], connect 0]", Engine.calls.toString());
        assertTrue(activity.IsConnected());
    }

    @Test
    public void writesToTheThreeWriteCharacteristicsGoOutOneAtATime() {
        Link link = connect();
        Engine.calls.clear();
        // Three writes in a row: only the first goes out, and each complete lets the next one out,
        // in the order requested.
        activity.writeCharacteristicGeneralPlus(new byte[]{1});
        activity.writeCharacteristicNordic(new byte[]{2});
        activity.writeCharacteristicFileWriter(new byte[]{3});
        assertEquals("[wrote 1383 [1]]", Engine.calls.toString());
        link.complete(FluffActivity.sBluetoothGatt);
        link.complete(FluffActivity.sBluetoothGatt);
        assertEquals("[wrote 1383 [1], wrote 0757 [2], wrote 0758 [3]]", Engine.calls.toString());

        // A write that fails is dropped, and the next goes out.
        activity.writeCharacteristicGeneralPlus(new byte[]{4});
        // pending still holds the third write, 0758 [3]; answering it with GATT_FAILURE must let
        // [4] out as the fourth record.
        link.app.onCharacteristicWrite(FluffActivity.sBluetoothGatt, link.pending.remove(0), BluetoothGatt.GATT_FAILURE);
        assertEquals("wrote 1383 [4]", Engine.calls.get(3));
    }

    @Test
    public void aScanOrAMissingServiceEndsTheLinkAndTellsNativeCode() {
        connect(toyService());
        // Starting a scan while connected drops the link and reports disconnect 0 exactly once.
        activity.StartScan();
        assertFalse(activity.IsConnected());
        assertEquals(1, Engine.count("disconnect 0"));

        // Connecting again with Ble.service() in place of toyService must leave the activity not
        // connecting and report a second disconnect.
        connect(Ble.service());
        assertFalse(activity.IsConnecting());
        assertEquals(2, Engine.count("disconnect 0"));
    }

    @Test
    public void characteristicChangesReachTheirNativeCallbacksAndADisconnectIsReportedOnce() {
        Link link = connect();
        BluetoothGatt gatt = FluffActivity.sBluetoothGatt;
        BluetoothGattService service = gatt.getService(uuid("1435"));
        Engine.calls.clear();
        // (byte) 200 is stored as -56, yet the record reads rssi 200, so the RSSI byte is taken as
        // unsigned. 1382 and 0756 pass their bytes and length to Java2CppCallbackGeneralPlus and
        // Java2CppCallbackNordic.
        changed(link, gatt, service.getCharacteristic(uuid("0755")), new byte[]{(byte) 200});
        changed(link, gatt, service.getCharacteristic(uuid("1382")), new byte[]{1, 2});
        changed(link, gatt, service.getCharacteristic(uuid("0756")), new byte[]{3});
        assertEquals("[rssi 200, generalPlus [1, 2] 2, nordic [3] 1]", Engine.calls.toString());

        // A disconnect from the stack followed by DisconnectGatt must report the disconnect only
        // once and leave the GATT object closed.
        link.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        activity.DisconnectGatt();
        assertEquals(1, Engine.count("disconnect 0"));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(activity.IsConnected());
    }

    private static void changed(Link link, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        link.app.onCharacteristicChanged(gatt, characteristic);
    }

    private ScanCallback scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private Link connect() {
        return connect(toyService());
    }

    private Link connect(BluetoothGattService service) {
        activity.GetBTAdapater();
        activity.StartScan();
        scanner().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Ble.advertisement(toy, "Fluff-A", DEVICE_ID));
        activity.ConnectGattByIndex(0);
        assertTrue(activity.IsConnecting());
        BluetoothGatt gatt = FluffActivity.sBluetoothGatt;
        // Swapping in a Link keeps the activity's callback reachable as link.app, while descriptor
        // and write completions pass through Link first.
        Link link = new Link(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);
        // The service is added before the connected state is reported, so the discovery that
        // follows that report can find it.
        shadowOf(gatt).addDiscoverableService(service);
        link.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return link;
    }
}
