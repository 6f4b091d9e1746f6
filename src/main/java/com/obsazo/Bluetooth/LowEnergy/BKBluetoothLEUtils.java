/*
 * Static helpers for the Bluetooth LE code: they normalize UUID strings, split "name/address"
 * device labels, find a GATT service, turn colon-separated names into Android constant values,
 * convert byte arrays to and from hex or bit strings, and handle the location-permission request.
 * Most methods are pure and keep no state. The permission pair is the exception.
 * RequestLocationPermission stores the caller's CallBack in a static field only when the system
 * dialog is needed. DidReceivePermissionResult, fed from the activity's
 * onRequestPermissionsResult, later answers "true" or "false" through that stored CallBack.
 */
package com.obsazo.Bluetooth.LowEnergy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BKBluetoothLEUtils {

    public static final int ANDROID_LOLLIPOP = 21;
    /**
     * API level compared against Build.VERSION.SDK_INT; below it RequestLocationPermission answers
     * at once without asking.
     */
    public static final int ANDROID_MARSHMALLOW = 23;
    /**
     * Request code passed to requestPermissions and matched again in DidReceivePermissionResult,
     * which ignores results with any other code.
     */
    public static final int REQUEST_LOCATION_BT = 3038;
    public static final int REQUEST_ENABLE_BT = 3038;
    /**
     * The Bluetooth base UUID with its 16-bit slot left as XXXX, so a four-digit short UUID can be
     * placed there to form the full 128-bit value.
     */
    private static final String DEFAULT_UUID_128 = "0000XXXX-0000-1000-8000-00805F9B34FB";

    /**
     * Accepts a four-digit short UUID or a full dashed UUID (32 hex digits once dashes are
     * dropped). Example: "180d" becomes 0000180d-0000-1000-8000-00805F9B34FB. A string of any
     * other length falls through to the base UUID with 0000 in the slot.
     */
    public static UUID GetValidUUID(String uuid) {
        if (uuid.length() == 4)
            return UUID.fromString(DEFAULT_UUID_128.replace("XXXX", uuid));
        else if (uuid.replace("-", "").length() == 32)
            return UUID.fromString(uuid);
        return UUID.fromString(DEFAULT_UUID_128.replace("XXXX", "0000"));
    }

    /**
     * Labels have the form "name/address", and the name is the part before the slash. Example:
     * "Pad/12" gives "Pad". A label with no slash, or a name that itself holds a slash, does not
     * split into exactly two parts and yields "".
     */
    public static String NameFromFullName(String fullName) {
        String name = "";
        String[] deviceInfo = fullName.split("/");
        if (deviceInfo.length == 2) {
            name = deviceInfo[0];
        }
        return name;
    }

    /**
     * Returns the part after the slash, under the same two-part rule as NameFromFullName.
     * String.split drops a trailing empty part, so "Pad/" gives "".
     */
    public static String AdressFromFullName(String fullName) {
        String name = "";
        String[] deviceInfo = fullName.split("/");
        if (deviceInfo.length == 2) {
            name = deviceInfo[1];
        }
        return name;
    }

    /**
     * Returns the first service whose UUID equals serviceUUID, or null when none matches, so
     * callers must check for null.
     */
    public static BluetoothGattService GetService(List<BluetoothGattService> services, UUID serviceUUID) {
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getUuid().equals(serviceUUID)) {
                return services.get(i);
            }
        }
        return null;
    }

    /**
     * Looks up a no-argument method named refresh on the BluetoothGatt object through reflection
     * and returns its Boolean result. Any exception from lookup or invocation, including a missing
     * method, is logged and gives false.
     */
    public static boolean RefreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt, new Object[0]);
            }
        } catch (Exception e) {
            Log.e("BluetoothCache", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Tests the notify bit, and with withIndicate also the indicate bit. Example:
     * PROPERTY_INDICATE alone (0x20) gives false when withIndicate is false and true when it is
     * true.
     */
    public static boolean IsNotifyCharacteristic(int property, boolean withIndicate) {
        if (!withIndicate) {
            return (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        } else {
            return (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 | (property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        }
    }

    public static boolean IsReadCharacteristic(int property) {
        return (property & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    /**
     * ORs the BluetoothGattCharacteristic constant for each colon-separated token. Unknown tokens
     * are ignored and repeats change nothing. Example: "PROPERTY_READ:PROPERTY_NOTIFY" gives 0x02
     * | 0x10 = 0x12, and an empty string gives 0.
     */
    public static int ParseProperties(String properties) {
        String[] splits = properties.split(":");
        int property = 0;
        for (int i = 0; i < splits.length; i++) {
            if (splits[i].equals("PROPERTY_BROADCAST")) {
                property |= BluetoothGattCharacteristic.PROPERTY_BROADCAST;
            }

            if (splits[i].equals("PROPERTY_READ")) {
                property |= BluetoothGattCharacteristic.PROPERTY_READ;
            }

            if (splits[i].equals("PROPERTY_WRITE_NO_RESPONSE")) {
                property |= BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            }

            if (splits[i].equals("PROPERTY_WRITE")) {
                property |= BluetoothGattCharacteristic.PROPERTY_WRITE;
            }

            if (splits[i].equals("PROPERTY_NOTIFY")) {
                property |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            }

            if (splits[i].equals("PROPERTY_INDICATE")) {
                property |= BluetoothGattCharacteristic.PROPERTY_INDICATE;
            }

            if (splits[i].equals("PROPERTY_SIGNED_WRITE")) {
                property |= BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
            }

            if (splits[i].equals("PROPERTY_EXTENDED_PROPS")) {
                property |= BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
            }
        }
        return property;
    }

    /**
     * Uses the same colon-separated scheme as ParseProperties, but for permission bits. Example:
     * "PERMISSION_READ:PERMISSION_WRITE" gives 0x01 | 0x10 = 0x11.
     */
    public static int ParsePermissions(String permissions) {
        String[] splits = permissions.split(":");
        int permission = 0;
        for (int i = 0; i < splits.length; i++) {
            if (splits[i].equals("PERMISSION_READ")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_READ;
            }

            if (splits[i].equals("PERMISSION_READ_ENCRYPTED")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED;
            }

            if (splits[i].equals("PERMISSION_READ_ENCRYPTED_MITM")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM;
            }

            if (splits[i].equals("PERMISSION_WRITE")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_WRITE;
            }

            if (splits[i].equals("PERMISSION_WRITE_ENCRYPTED")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;
            }

            if (splits[i].equals("PERMISSION_WRITE_ENCRYPTED_MITM")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM;
            }

            if (splits[i].equals("PERMISSION_WRITE_SIGNED")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED;
            }

            if (splits[i].equals("PERMISSION_WRITE_SIGNED_MITM")) {
                permission |= BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM;
            }

        }
        return permission;
    }

    /**
     * Maps a mode name to a ScanSettings scan mode. Unrecognized names keep the initial 0, which
     * equals SCAN_MODE_LOW_POWER, so they scan as LOW_POWER.
     */
    @SuppressLint("NewApi")
    public static int ParseClientLatencyMode(String mode) {
        int latencyMode = 0;
        if (mode.equals("LOW_POWER"))
            latencyMode = ScanSettings.SCAN_MODE_LOW_POWER;
        else if (mode.equals("MEDIUM"))
            latencyMode = ScanSettings.SCAN_MODE_BALANCED;
        else if (mode.equals("LOW_LATENCY"))
            latencyMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        return latencyMode;
    }

    /**
     * Maps the same three names to AdvertiseSettings advertise modes. Unrecognized names keep 0,
     * the value of ADVERTISE_MODE_LOW_POWER.
     */
    @SuppressLint("NewApi")
    public static int ParseServerLatencyMode(String mode) {
        int latencyMode = 0;
        if (mode.equals("LOW_POWER"))
            latencyMode = AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
        else if (mode.equals("MEDIUM"))
            latencyMode = AdvertiseSettings.ADVERTISE_MODE_BALANCED;
        else if (mode.equals("LOW_LATENCY"))
            latencyMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
        return latencyMode;
    }

    @SuppressLint("NewApi")
    public static int ParseServerTxPower(String mode) {
        // Unknown values fall back to medium power
        int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
        if (mode.equals("TX_POWER_HIGH"))
            txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        else if (mode.equals("TX_POWER_LOW"))
            txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
        else if (mode.equals("TX_POWER_MEDIUM"))
            txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
        else if (mode.equals("TX_POWER_ULTRA_LOW"))
            txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
        return txPowerLevel;
    }

    // ----------- Data manipulation/parsing ------------
    public static String BytesToString(byte[] data) {
        // Each byte becomes two lowercase hex digits. Masking with 0xff stops sign extension, so
        // byte -1 prints as "ff" and not "ffffffff". Example: {0x0A, 0xFF} gives "0aff", and an
        // empty array gives "".
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02x", byteChar & 0xff));
        return stringBuilder.toString();
    }

    /**
     * Inverse of BytesToString: reads pairs of hex digits, high nibble first. Example: "0aff"
     * gives {10, -1}. The string needs an even length, because an odd length makes charAt(i + 1)
     * run past the end on the last pair.
     */
    public static byte[] StringToBytes(String data) {
        int len = data.length();
        byte[] binaryData = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            binaryData[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
        }
        return binaryData;
    }

    // function for a byte to bits string
    public static String ByteToBits(byte data) {
        // Bits are written most significant first. Because % binds tighter than <<, each step
        // shifts by bit % 8, which moves the next bit into the 0x80 position. Example: 0x05 gives
        // "00000101", and -1 gives "11111111".
        int bitsPerByte = 8; // 1byte = 8bits
        StringBuilder buffer = new StringBuilder(bitsPerByte);
        for (int bit = 0; bit < bitsPerByte; bit++) {
            buffer.append((((data << bit % bitsPerByte) & 0x80) == 0) ? '0' : '1');
        }
        return buffer.toString();
    }

    // function for a bytes array to bits string
    public static String BytesToBits(byte[] data) {
        // Uses the ByteToBits layout for every byte in array order: bit / 8 picks the byte and bit
        // % 8 the position within it. Example: {0x01, 0x80} gives "0000000110000000".
        StringBuilder buffer = new StringBuilder(data.length * 8);
        for (int bit = 0; bit < data.length * 8; bit++) {
            buffer.append((((data[bit / 8] << bit % 8) & 0x80) == 0) ? '0' : '1');
        }
        return buffer.toString();
    }

    //function for bytes array little to big endian
    public static byte[] LittleToBigEndian(byte[] reverseData) {
        // Swaps from both ends toward the middle and returns the same array, not a copy, so the
        // caller's bytes are changed. Arrays of length 0 or 1 come back untouched.
        int i = 0;
        int j = reverseData.length - 1;
        byte tmp;

        while (j > i) {
            tmp = reverseData[j];
            reverseData[j] = reverseData[i];
            reverseData[i] = tmp;
            j--;
            i++;
        }
        return reverseData;
    }

    /**
     * Logs each byte as a signed decimal followed by a space, at verbose level. Example: id "rx"
     * with {1, -1} logs "rx = 1 -1 ".
     */
    public static void LogData(String TAG, String id, byte[] data) {
        String bytesId = "";
        for (int i = 0; i < data.length; i++) {
            bytesId += Byte.toString(data[i]) + " ";
        }
        Log.v(TAG, id + " = " + bytesId);
    }


    //----------- pemissions -----------
    private static CallBack permissionCallback;
    /**
     * The permission requested here is also the one DidReceivePermissionResult expects first in
     * the returned list.
     */
    private static final String PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * Answers "true" at once below API 23 or when the permission is already granted. Otherwise it
     * stores callBack and shows the system dialog, leaving the answer to
     * DidReceivePermissionResult. A second request made before the result arrives replaces the
     * stored CallBack.
     */
    @SuppressLint("NewApi")
    public static void RequestLocationPermission(final Activity currentActivity, CallBack callBack) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion < BKBluetoothLEUtils.ANDROID_MARSHMALLOW) {
            callBack.callBack("true");
            return;
        }

        if (currentActivity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            callBack.callBack("true");
        } else {
            permissionCallback = callBack;
            String[] newPermissions = new String[]{PERMISSION};
            currentActivity.requestPermissions(newPermissions, REQUEST_LOCATION_BT);
        }
    }

    /**
     * Takes the arguments delivered to onRequestPermissionsResult. Results with another request
     * code, or whose first permission is not coarse location, are ignored. Any denied entry, or an
     * interrupted request with no entries, answers "false"; otherwise the answer is "true".
     */
    public static void DidReceivePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_BT || (permissions.length > 0 && !permissions[0].equals(PERMISSION)))
            return;

        // Relies on RequestLocationPermission having stored permissionCallback before the dialog
        // was shown.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionCallback.callBack("false");
                return;
            }
        }
        permissionCallback.callBack(String.valueOf(grantResults.length > 0));
    }

    //---------- Callback interface ----------
    public interface CallBack {
        /**
         * Results arrive as a single string; the permission helpers pass "true" or "false".
         */
        public void callBack(String result);
    }
}
