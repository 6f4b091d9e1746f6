/*
 * Splits a raw BLE advertisement or scan-response byte array into length-type-payload records and
 * offers lookups over them. The constructor parses once and keeps the list. Each getter returns
 * the payload of the first record with a wanted type code, either as text, as reversed hex or as
 * plain hex, and returns "" when no record matches.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BKBluetoothLEAdvData {
    List<BluetoothAdvRecord> records;

    final private int NON_COMPLETE_NAME_TYPE = 8;
    final private int COMPLETE_NAME_TYPE = 9;
    final private int UUID16_TYPE = 3;
    final private int UUID128_TYPE = 7;
    /**
     * type is read as a signed byte, so the code 0xFF for manufacturer-specific data appears here
     * as -1.
     */
    final private int DATA_TYPE = -1;

    public BKBluetoothLEAdvData(byte[] bytes) {
        records = parseScanRecord(bytes);
    }

    /**
     * Each record starts with a length byte that counts the type byte plus the payload. Example:
     * {2,1,6, 3,3,0x0D,0x18, 0} yields type 1 with {6}, then type 3 with {0x0D,0x18}, then stops
     * at the zero length. When a record claims more bytes than remain, Arrays.copyOfRange pads its
     * payload with zeros.
     */
    public static List<BluetoothAdvRecord> parseScanRecord(byte[] data) {
        List<BluetoothAdvRecord> records = new ArrayList<BluetoothAdvRecord>();

        int index = 0;
        while (index < data.length) {
            int length = data[index++] & 0xff;
            //Zero value indicates that we are done with the record now
            if (length == 0 || index >= data.length)
                break;

            int type = data[index];
            //if the type is zero, then we are pass the significant section of the data,
            // and we are thud done
            if (type == 0)
                break;

            byte[] rawData = Arrays.copyOfRange(data, index + 1, index + length);

            records.add(new BluetoothAdvRecord(length, type, rawData));
            index += length;
        }

        return records;
    }

    /**
     * The complete name (type 9) wins over the shortened name (type 8), even when the shortened
     * one comes first.
     */
    public String GetName() {
        int i;
        for (i = 0; i < records.size(); i++) {
            if (records.get(i).type == COMPLETE_NAME_TYPE)
                return records.get(i).stringData;
        }

        for (i = 0; i < records.size(); i++) {
            if (records.get(i).type == NON_COMPLETE_NAME_TYPE)
                return records.get(i).stringData;
        }
        return "";
    }

    /**
     * The whole payload is reversed before hex conversion, so {0x0D,0x18} becomes "180d".
     * GetUUID128 works the same way for type 7.
     */
    public String GetUUID16() {
        int i;
        for (i = 0; i < records.size(); i++) {
            if (records.get(i).type == UUID16_TYPE) {
                return BKBluetoothLEUtils.BytesToString(BKBluetoothLEUtils.LittleToBigEndian(records.get(i).data));
            }
        }
        return "";
    }

    public String GetUUID128() {
        int i;
        for (i = 0; i < records.size(); i++) {
            if (records.get(i).type == UUID128_TYPE) {
                return BKBluetoothLEUtils.BytesToString(BKBluetoothLEUtils.LittleToBigEndian(records.get(i).data));
            }
        }
        return "";
    }

    public String GetData() {
        int i;
        for (i = 0; i < records.size(); i++) {
            if (records.get(i).type == DATA_TYPE) {
                return BKBluetoothLEUtils.BytesToString(records.get(i).data);
            }
        }
        return "";
    }

    public static class BluetoothAdvRecord {
        public int length;
        public int type;
        public byte[] data;
        public String stringData;

        /**
         * stringData is decoded as UTF-8 for every record whatever its type; GetName reads it.
         */
        public BluetoothAdvRecord(int _length, int _type, byte[] _data) {
            stringData = "";
            length = _length;
            type = _type;
            data = _data;
            try {
                stringData = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                stringData = "";
                e.printStackTrace();
            }
        }
    }
}
