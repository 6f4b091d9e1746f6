/*
 * Plain JUnit tests, without Robolectric, for the Bluetooth LE text helpers: UUID parsing,
 * property, permission and latency names joined by ":", and the advertisement record parser.
 */
package com.obsazo.Bluetooth.LowEnergy;

import static org.junit.Assert.assertEquals;

import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEAdvData;

import org.junit.Test;

public class BKBluetoothLEUtilsTest {

    @Test
    public void uuidsTakeShortIdsAndFullFormsAndFallBackToTheBaseUuid() {
        // A four-hex-digit id goes into the Bluetooth base UUID
        // 0000xxxx-0000-1000-8000-00805f9b34fb; a full UUID is kept, lowercased by UUID.toString;
        // any other length gives the base UUID with zeros, as "18" shows.
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", BKBluetoothLEUtils.GetValidUUID("180D").toString());
        assertEquals("dab91435-b5a1-e29c-b041-bcd562613bde", BKBluetoothLEUtils.GetValidUUID("DAB91435-B5A1-E29C-B041-BCD562613BDE").toString());
        assertEquals("00000000-0000-1000-8000-00805f9b34fb", BKBluetoothLEUtils.GetValidUUID("18").toString());
    }

    @Test
    public void propertyPermissionAndModeNamesParseToTheirBits() {
        // Names are ORed together, so the repeated PROPERTY_READ counts once and UNKNOWN is
        // ignored: READ 0x02 | NOTIFY 0x10 = 0x12.
        assertEquals(0x12, BKBluetoothLEUtils.ParseProperties("PROPERTY_READ:PROPERTY_NOTIFY:PROPERTY_READ:UNKNOWN"));
        assertEquals(0, BKBluetoothLEUtils.ParseProperties(""));
        // PERMISSION_READ 0x01 | PERMISSION_WRITE 0x10 = 0x11, and the two signed writes give 0x80
        // | 0x100 = 0x180.
        assertEquals(0x11, BKBluetoothLEUtils.ParsePermissions("PERMISSION_READ:PERMISSION_WRITE"));
        assertEquals(0x180, BKBluetoothLEUtils.ParsePermissions("PERMISSION_WRITE_SIGNED:PERMISSION_WRITE_SIGNED_MITM"));
        assertEquals(1, BKBluetoothLEUtils.ParseClientLatencyMode("MEDIUM"));
        assertEquals(2, BKBluetoothLEUtils.ParseClientLatencyMode("LOW_LATENCY"));
        // An unknown latency name gives 0.
        assertEquals(0, BKBluetoothLEUtils.ParseClientLatencyMode("FAST"));
    }

    @Test
    public void advertisementRecordsGiveNameDataAndUuidAndStopAtAZeroLength() {
        // Each structure is a length byte, which counts the type byte plus the data, followed by
        // the type: 0x08 short name, 0x09 complete name, 0xFF manufacturer data, 0x03 16-bit UUID
        // list. The zero length ends parsing, so the trailing 'X' is never read and only four
        // structures are returned.
        byte[] record = {
                3, 0x08, 'P', 'a',
                4, 0x09, 'P', 'a', 'd',
                3, (byte) 0xFF, 0x34, 0x14,
                3, 0x03, 0x0D, 0x18,
                0, 0x09, 'X'};
        BKBluetoothLEAdvData data = new BKBluetoothLEAdvData(record);
        // The complete name wins over the short one, data comes back as hex, and the UUID bytes
        // 0x0D 0x18 are little-endian, which gives "180d".
        assertEquals("Pad", data.GetName());
        assertEquals("3414", data.GetData());
        assertEquals("180d", data.GetUUID16());
        assertEquals(4, BKBluetoothLEAdvData.parseScanRecord(record).size());

        // With no complete name the short name is used; a record holding neither gives an empty
        // name.
        BKBluetoothLEAdvData shortOnly = new BKBluetoothLEAdvData(new byte[]{3, 0x08, 'P', 'a', 0});
        assertEquals("Pa", shortOnly.GetName());
        assertEquals("", new BKBluetoothLEAdvData(new byte[]{2, 0x00, 1}).GetName());
        assertEquals("", new BKBluetoothLEAdvData(new byte[0]).GetData());
    }
}
