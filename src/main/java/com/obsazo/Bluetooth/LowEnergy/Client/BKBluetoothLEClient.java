package com.obsazo.Bluetooth.LowEnergy.Client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils.CallBack;
import com.unity3d.player.UnityPlayer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Newer APIs are used only behind the runtime apiLollipopAndMore check. Results reach Unity as
 * '/'-joined strings through CallBack.
 */
@SuppressLint("NewApi")
public class BKBluetoothLEClient {

	/*
	 * Begin Managing of the instance
	 * */
	private static BKBluetoothLEClient instance = null;
	private static boolean running = false;

	public static boolean IsRunning() {
		return running;
	}

	/**
	 * Return the instance, create it if not exist.
	 * @return return a reference to the BKBluetoothLEClient instance
	 */
	public static BKBluetoothLEClient getInstance() {
		// Created lazily from UnityPlayer.currentActivity, so the first call needs the Unity
		// activity to exist.
		if (instance == null) {
			synchronized (BKBluetoothLEClient.class) {
				if (instance == null) {
					instance = new BKBluetoothLEClient(UnityPlayer.currentActivity);
					running = true;
				}
			}
		}
		return instance;
	}

	/**
	 * Destroy the instance. If it's called the instance will be created on the next call of getInstance()
	 */
	public static void DestroyInstance(){
		// The old instance's timer, connections and receiver are released before the static
		// reference and flag are cleared.
		if (instance != null){
			instance.DisableRSSIUpdate();
			instance.UnregisterStateDelegate();
		}
		instance = null;
		running = false;
	}
	/**
	 * The constructor, called by getInstance()
	 * @param activity The activity used to access the bluetooth system services
	 */
	protected BKBluetoothLEClient(Activity activity) {

		connectedDevices = new ArrayList<BluetoothGatt>();
		connectedDevicesID = new ArrayList<String>();
		connectedDevicesName = new ArrayList<String>();
		connectedDevicesData = new ArrayList<String>();

		servicesUUIDS = new ArrayList<UUID>();
		acceptedDeviceNames = new ArrayList<String>();

		writeQueue = new HashMap<BluetoothGatt, LinkedList<BKBluetoothLEClientQueueElement>>();
		removingElement = false;
		detectedDevices = new ArrayList<BluetoothDevice>();
		detectedDevicesID = new ArrayList<String>();
		detectedDevicesName = new ArrayList<String>();
		detectedDevicesData = new ArrayList<String>();
		transferingFile = false;
		apiLollipopAndMore = false;
		newApiScanFilters = new ArrayList<ScanFilter>();
		mainActivity = activity;
		// API 21 introduced BluetoothLeScanner. Below it the deprecated adapter scan is used.
		apiLollipopAndMore = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? false : true;

		selectedDevice = null;
		selectedService = null;
		selectedCharacteristic = null;

		// The receiver is only built here; RegisterStateDelegate registers it.
		SetBluetoothStateDelegate();
	}

	/*
	 * End Managing of the instance
	 * */


	// Callbacks ////////////////////////////////////////////////

	private CallBack didStartManagerCallback;
	private CallBack didDetectDeviceCallback;
	private CallBack didConnectToDeviceCallback;
	private CallBack didFailToConnectCallback;
	private CallBack didRegisterNotificationCallback;
	private CallBack didReceiveMessageCallback;
	private CallBack didWriteCharacteristicCallback;
	private CallBack didWriteDescriptorCallback;
	private CallBack deviceWasDisconnectedCallback;
	private CallBack didUpdateDeviceRSSICallback;
	private CallBack onTransferUpdate;

	/**
	 * Called when the bluetooth manager has started (once it's possible to scan)
	 * @param didStartManagerCallback The callback method that will be called with the parameter BluetoothManagerStartStateON or an other value
	 */
	public void SetDidStartManagerCallback (CallBack didStartManagerCallback){
		this.didStartManagerCallback = didStartManagerCallback;
	}

	/**
	 * Called when a device is discovered by scanning
	 * @param didDetectDeviceCallback A callback method that will be called with the parameter deviceNameID, the discovered device
	 */
	public void SetDidDetectDeviceCallback (CallBack didDetectDeviceCallback){
		this.didDetectDeviceCallback = didDetectDeviceCallback;
	}

	/**
	 * Called when the connection to a device is established
	 * @param didConnectToDeviceCallback A callback method that will be called with the parameter deviceNameID, the connected device
	 */
	public void SetDidConnectToDeviceCallback (CallBack didConnectToDeviceCallback){
		this.didConnectToDeviceCallback = didConnectToDeviceCallback;
	}

	/**
	 * Called when the connection to a device has failed
	 * @param didFailToConnectCallback The callback method that will be called with the parameter deviceNameID, the device that failed to connect
	 */
	public void SetDidFailToConnectCallback (CallBack didFailToConnectCallback){
		this.didFailToConnectCallback = didFailToConnectCallback;
	}

	/**
	 * Called when the notify status of a characteristic is updated
	 * @param didRegisterNotificationCallback The callback method that will be called with the parameters deviceNameID/serviceUUID/characteristicUUID/success. Success indicate if notification has been succesfuly updated or not (1/0)
	 */
	public void SetDidRegisterNotificationCallback (CallBack didRegisterNotificationCallback){
		this.didRegisterNotificationCallback = didRegisterNotificationCallback;
	}

	/**
	 * Called when the peripheral device notify a message or when BKBluetoothLEClient.ReadCharacteristic, BKBluetoothLEClient.ReadDescriptor are called
	 * @param didReceiveMessageCallback The callback method that will be called with the parameters deviceNameID/serviceUUID/characteristicUUID/message
	 */
	public void SetDidReceiveMessageCallback (CallBack didReceiveMessageCallback){
		this.didReceiveMessageCallback = didReceiveMessageCallback;
	}

	/**
	 * Called when a characteristic is written to a device
	 * @param didWriteCharacteristicCallback The callback method that will be called with the parameter success, indicate if message has been successfully write or not (1/0)
	 */
	public void SetDidWriteCharacteristicCallback (CallBack didWriteCharacteristicCallback){
		this.didWriteCharacteristicCallback = didWriteCharacteristicCallback;
	}

	/**
	 * Called when a descriptor is written to a device
	 * @param didWriteDescriptorCallback The callback method that will be called with the parameter success, indicate if descriptor has been successfully write or not (1/0)
	 */
	public void SetDidWriteDescriptorCallback (CallBack didWriteDescriptorCallback){
		this.didWriteDescriptorCallback = didWriteDescriptorCallback;
	}

	/**
	 * Called when the connection to a device is lost
	 * @param deviceWasDisconnectedCallback A Callback emitting the deviceNameID that has been disconnected
	 */
	public void SetDeviceWasDisconnectedCallback (CallBack deviceWasDisconnectedCallback){
		this.deviceWasDisconnectedCallback = deviceWasDisconnectedCallback;
	}

	//////////////////////////////////////////////////////////////

	public final int BluetoothManagerStartStateUNKNOWN = 0;
	/**
	 * Start states run 0 to 5 in this order and reach didStartManagerCallback as decimal strings,
	 * so ON arrives as "5".
	 */
	public final int BluetoothManagerStartStateRESETTING = BluetoothManagerStartStateUNKNOWN + 1;
	public final int BluetoothManagerStartStateUNSUPPORTED = BluetoothManagerStartStateRESETTING + 1;
	public final int BluetoothManagerStartStateUNAUTHORIZED = BluetoothManagerStartStateUNSUPPORTED + 1;
	public final int BluetoothManagerStartStateOFF = BluetoothManagerStartStateUNAUTHORIZED + 1;
	public final int BluetoothManagerStartStateON = BluetoothManagerStartStateOFF + 1;

	// Managing connections and Services and device Names //

	private List<BluetoothGatt> connectedDevices;
	/**
	 * The four connected lists are parallel: entries at one index describe one device. Every add
	 * or removal must touch all four at the same index. Lists are keyed by address in the ID list.
	 */
	private List<String> connectedDevicesID;
	private List<String> connectedDevicesName;
	private List<String> connectedDevicesData;

	private List<UUID> servicesUUIDS;
	private List<String> acceptedDeviceNames;

	/**
	 * One FIFO per connected gatt, with the head being the operation in flight. All access
	 * synchronizes on this map.
	 */
	private Map<BluetoothGatt,  LinkedList<BKBluetoothLEClientQueueElement>> writeQueue;
	/**
	 * True after a successful write callback until WriteNextSync runs. While set,
	 * AddElementToQueue does not start writes itself.
	 */
	private boolean removingElement;

	/**
	 * Same parallel rule as the connected lists, keyed by address in detectedDevicesID.
	 */
	private List<BluetoothDevice> detectedDevices;
	private List<String> detectedDevicesID;
	private List<String> detectedDevicesName;
	private List<String> detectedDevicesData;

	private boolean transferingFile;
	private boolean apiLollipopAndMore;

	private Activity mainActivity;

	private BluetoothAdapter bluetoothAdapter;
	private BroadcastReceiver stateDelegate;

	private BluetoothAdapter.LeScanCallback scanCallBack;
	private BluetoothLeScanner newApiScanner;
	private ScanCallback newApiScanCallBack;
	private ScanSettings newApiScanSettings;
	private List<ScanFilter> newApiScanFilters;

	private BluetoothGatt selectedDevice;
	private BluetoothGattService selectedService;
	private BluetoothGattCharacteristic selectedCharacteristic;

	/**
	 * Fast transfer state, set by PrepareFastTransfer and WriteFastCharacteristic.
	 */
	private ByteBuffer fileData;
	private BluetoothGattCharacteristic fastWriteCharacteristic;
	private int fileIndex;
	private byte ackModePacketHeader;
	private int numberOfPackets;
	private int lastPacketLength;
	private int transferPercent;
	private int packetPerConnection;

	private Timer rssiTimer;
	private TimerTask rssiTimerTask;

	// Methods //

	private void SetBluetoothStateDelegate() {
		// Only the final OFF and ON states are forwarded; the turning-on and turning-off states
		// are ignored.
		stateDelegate = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR);
					if (state == BluetoothAdapter.STATE_OFF){
						if (didStartManagerCallback != null){
							didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateOFF));
						}
					}
					else if (state == BluetoothAdapter.STATE_ON){
						if (didStartManagerCallback != null){
							didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateON));
						}
					}
				}
			}
		};
	}

	/**
	 * Clean all the devices. Does'nt clean services and accepted devices name.
	 */
	public void Reset(){
		// Each connection is released and the selection cleared through DisconnectFromDevice,
		// from the end, since each disconnect removes its entry.
		for (int i = connectedDevices.size() - 1; i >= 0; i--){
			DisconnectFromDevice(connectedDevices.get(i));
		}
		connectedDevices.clear();
		connectedDevicesID.clear();
		connectedDevicesName.clear();
		connectedDevicesData.clear();

		detectedDevices.clear();
		detectedDevicesID.clear();
		detectedDevicesName.clear();
		detectedDevicesData.clear();

		// Each device's queue is removed too. A queue is created again only on the next successful
		// connection.
		synchronized (writeQueue) {
			writeQueue.clear();
		}
	}

	/**
	 * Add a service UUID to the list of service UUIDs kept by the client.
	 * @param servicesUUID The UUID of the service advertised by the peripheral devide.
	 */
	public void AddServicesUUID(UUID servicesUUID){
		if(!servicesUUIDS.contains(servicesUUID)){
			servicesUUIDS.add(servicesUUID);
		}
	}
	/**
	 * Add a name to filter the device that has to be detected when scanning.
	 * @param name The name advertised when scanning. If not called every device with be detected from scanning.
	 */
	public void AddAcceptedDeviceName(String name){
		if(!acceptedDeviceNames.contains(name)){
			acceptedDeviceNames.add(name);
		}
	}
	/**
	 * Remove all the previously added name filters.
	 */
	public void ClearAcceptedDeviceNames(){
		acceptedDeviceNames.clear();
	}
	/**
	 * Clear the list of service UUIDs.
	 */

	public void ClearServicesUUID(){
		servicesUUIDS.clear();
	}

	/**
	 * Launch a timer to read peripheral RSSI every second.
	 * Callback will be called with a string argument joined by slashes : deviceNameID/success/rssi. For instance, if success is true the string might be: Test/abcz213zdx/1/-70.
	 * @param didUpdateDeviceRSSICallback The method to call when RSSI is read
	 */
	public void EnableRSSIUpdate(CallBack didUpdateDeviceRSSICallback){
		if (selectedDevice != null){
			// A timer still running from an earlier call is stopped first.
			DisableRSSIUpdate();
			this.didUpdateDeviceRSSICallback = didUpdateDeviceRSSICallback;
			rssiTimer = new Timer();
			rssiTimerTask = new TimerTask() {
				public void run() {
					if (selectedDevice != null){
						// When the read cannot be started, the callback gets "0/0" rather than the
						// full format.
						if(!selectedDevice.readRemoteRssi())
							if (BKBluetoothLEClient.this.didUpdateDeviceRSSICallback != null)
								BKBluetoothLEClient.this.didUpdateDeviceRSSICallback.callBack("0/0");
					}
					else {
						// The timer stops itself once no device is selected, for example after a
						// disconnect.
						DisableRSSIUpdate();
					}
				}
			};
			// The first read comes after one second, then one every second. Results arrive through
			// onReadRemoteRssi.
			rssiTimer.scheduleAtFixedRate(rssiTimerTask, 1000, 1000);
		}
	}

	/**
	 * Stop the timer that has been started with BKBluetoothLEClient.EnableRSSIUpdate to read peripheral RSSI.
	 */
	public void DisableRSSIUpdate(){
		if (rssiTimer != null) {
			rssiTimerTask.cancel();
			rssiTimerTask = null;
			rssiTimer.cancel();
			rssiTimer.purge();
			rssiTimer = null;
		}
	}

	/**
	 * A method to be called first when setting-up bluetooth manager for Bluetooth Low Energy
	 */
	public void StartBluetoothManager() {
		if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (didStartManagerCallback != null){
				didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNSUPPORTED));
			}
		}
		else {
			BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null){
				if (didStartManagerCallback != null){
					didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNSUPPORTED));
				}
			}
			else if (!bluetoothAdapter.isEnabled()){
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The result is handled in onActivityResult with the same request code, which
				// registers the state receiver once Bluetooth is on.
				mainActivity.startActivityForResult(enableBtIntent, BKBluetoothLEUtils.REQUEST_ENABLE_BT);
				return;
			}
			else {
				if (apiLollipopAndMore && bluetoothAdapter.getBluetoothLeScanner() == null){
					if (didStartManagerCallback != null){
						didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNSUPPORTED));
					}
					return;
				}
				else {
					if (didStartManagerCallback != null){
						didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateON));
					}
				}
			}

			// Reached when Bluetooth is already on or unsupported. The enable request and the
			// missing-scanner case return before this.
			RegisterStateDelegate();
		}
	}


	/**
	 * To detect state changing of bluetooth
	 * @param requestCode the request code called when ̀startActivityForResult` return
	 * @param resultCode the result code returned by ̀startActivityForResult`. A value of `−1` means that user have allow bluetooth start. Any other value is reported as unauthorized.
	 * @param data	the Data sent by the intent when ̀startActivityForResult` return
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BKBluetoothLEUtils.REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				// bluetoothAdapter was set by StartBluetoothManager before the enable request.
				if (apiLollipopAndMore && bluetoothAdapter.getBluetoothLeScanner() == null){
					if (didStartManagerCallback != null){
						didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNSUPPORTED));
					}
				}
				else {
					RegisterStateDelegate();
					if (didStartManagerCallback != null){
						didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateON));
					}
				}
			}
			else {
				if (didStartManagerCallback != null){
					didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNAUTHORIZED));
				}
			}
		}
	}

	/**
	 * Register the receiver created by SetBluetoothStateDelegate as a delegate for the bluetooth state
	 */

	public void RegisterStateDelegate() {
		try {
			final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mainActivity.registerReceiver(stateDelegate, filter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unregister the delegate registered by the BKBluetoothLEClient.RegisterStateDelegate method if it has been previously registered
	 */
	public void UnregisterStateDelegate() {
		try {
			// Open connections are closed before the receiver is unregistered. Exceptions are
			// logged, not thrown.
			// From the end, since each disconnect removes its entry.
			for (int i = connectedDevices.size() - 1; i >= 0; i--){
				DisconnectFromDevice(connectedDevices.get(i));
			}

			mainActivity.unregisterReceiver(stateDelegate);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Start scanning for a Bluetooth Low Energy devices.
	 * @param newApiScanMode The scan mode when the device is >= API 21. Value is SCAN_MODE_LOW_POWER, SCAN_MODE_BALANCED, SCAN_MODE_LOW_LATENCY
	 * @param didRefuseLocationPermissionCallback The method to call when the start fail to the missing need of the location permission. Will call by sending String "false" as parameter.
	 */
	public void StartBluetoothScan(final int newApiScanMode, final CallBack didRefuseLocationPermissionCallback)
	{
		// Scanning starts only once location permission is granted. The reply goes through
		// Boolean.valueOf, so anything but "true" counts as a refusal. The refusal callback must
		// not be null.
		BKBluetoothLEUtils.RequestLocationPermission(mainActivity, new CallBack() {
			@Override
			public void callBack(String message) {
				boolean success = Boolean.valueOf(message);
				if (success){
					Scan(newApiScanMode);
				}
				else {
					didRefuseLocationPermissionCallback.callBack("false");
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void Scan(final int newApiScanMode){
		if (apiLollipopAndMore){
			// if we are on API level 21 or more we need to use the newer API

			ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
			scanSettingsBuilder.setScanMode(newApiScanMode);
			newApiScanSettings = scanSettingsBuilder.build();

			newApiScanCallBack = new ScanCallback() {
				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
					for (int i = 0; i < results.size(); i++){
						HandleNewScanResult(results.get(i).getDevice(), results.get(i).getRssi(), results.get(i).getScanRecord().getBytes());
					}
				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					HandleNewScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					switch (errorCode) {
						// A scan already running is left alone.
						case SCAN_FAILED_ALREADY_STARTED:
							break;
						case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
							ScanningError();
							break;
						case SCAN_FAILED_FEATURE_UNSUPPORTED:
							// The failed scan is stopped and retried in low-power mode.
							newApiScanner.stopScan(newApiScanCallBack);
							Scan(ScanSettings.SCAN_MODE_LOW_POWER);
							break;
						case SCAN_FAILED_INTERNAL_ERROR:
							ScanningError();
							break;
						default:
							ScanningError();
							break;
					}
				}
			};

			newApiScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
			// newApiScanFilters is never filled, so every advertisement arrives and name filtering
			// happens in HandleNewScanResult.
			newApiScanner.startScan(newApiScanFilters, newApiScanSettings, newApiScanCallBack);
		}
		else {
			// if we are on a lower level api than 21 we need to use the old deprecated API

			scanCallBack = new BluetoothAdapter.LeScanCallback() {

				//anonymous class for callback ScanCallBack
				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
									 byte[] scanRecord) {
					HandleNewScanResult(device, rssi, scanRecord);
				}
			};

			boolean error= !bluetoothAdapter.startLeScan(scanCallBack);
			if (error){
				ScanningError();
			}
		}
	}

	/**
	 * Stop the scanning for a Bluetooth Low Energy devices.
	 */
	public void StopBluetoothScan() {

		if (apiLollipopAndMore){
			if (newApiScanner!= null && newApiScanCallBack != null){
				newApiScanner.stopScan(newApiScanCallBack);
			}
		}
		else {
			if (bluetoothAdapter != null && scanCallBack != null){
				bluetoothAdapter.stopLeScan(scanCallBack);
			}
		}

		// Stopping also forgets detected devices and both filter lists. Filters must be added
		// again, and a new scan run, before ConnectToDevice.
		detectedDevices.clear();
		detectedDevicesID.clear();
		detectedDevicesName.clear();
		detectedDevicesData.clear();

		servicesUUIDS.clear();
		acceptedDeviceNames.clear();
	}

	/**
	 * Start the connection to a device by its full name. The matching devide is returned by the CallBack SetDidConnectToDeviceCallback
	 * @param name The full name of the device to connect to
	 * @param refreshServices When `true`, force the BKBluetoothLEUtils.RefreshDeviceCache of the peripheral device
	 */
	public void ConnectToDevice(final String name, boolean refreshServices){

		final BluetoothDevice device = GetDetectedDevice(name);

		if (device != null){
			// The detected entry is read now, since the scan may be stopped, and its lists
			// cleared, before the connection completes.
			final int detectedIndex = detectedDevices.indexOf(device);
			final String devID = detectedDevicesID.get(detectedIndex);
			final String devName = detectedDevicesName.get(detectedIndex);
			final String devData = detectedDevicesData.get(detectedIndex);
			// autoConnect false requests a direct connection. All results arrive in the callback
			// below.
			final BluetoothGatt deviceGatt= device.connectGatt(mainActivity.getApplicationContext(), false, new BluetoothGattCallback() {

				@Override
				public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
					// With services already cached, discovery is skipped and onServicesDiscovered
					// runs directly as a success. Both paths move the device into the connected
					// lists.
					if (newState == BluetoothGatt.STATE_CONNECTED) {
						if(gatt.getServices().size() == 0)
							gatt.discoverServices();
						else
							onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
					} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
						// On disconnect the device leaves both the detected and connected lists,
						// so it must be scanned again before the next ConnectToDevice.
						if (detectedDevices.contains(gatt.getDevice())){
							int index = detectedDevices.indexOf(gatt.getDevice());
							detectedDevicesID.remove(index);
							detectedDevices.remove(index);
							detectedDevicesName.remove(index);
							detectedDevicesData.remove(index);
						}

						if (connectedDevices.contains(gatt)){
							int index = connectedDevices.indexOf(gatt);
							connectedDevicesID.remove(index);
							connectedDevices.remove(gatt);
							connectedDevicesName.remove(index);
							connectedDevicesData.remove(index);

							if (selectedDevice == gatt){
								selectedDevice = null;
								selectedService = null;
								selectedCharacteristic = null;
							}

							if (deviceWasDisconnectedCallback != null){
								// Reports the full name given to ConnectToDevice, and only for
								// devices that had reached the connected lists.
								deviceWasDisconnectedCallback.callBack(name);
							}
						}
						else if (didFailToConnectCallback != null){
							// A link lost before it reached the connected lists is a failed
							// connection.
							didFailToConnectCallback.callBack(devName + "/" + devID);
						}

						// The queue is removed before close, so no further writes are issued for
						// this gatt.
						RemoveKeyFromQueue(gatt);
						gatt.disconnect();
						gatt.close();
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					if (!connectedDevices.contains(gatt)){

						// The detected entry, read when the connection started, moves to the
						// connected lists on success and is dropped on failure. It may already be
						// gone from the detected lists, which StopBluetoothScan clears.
						int index = detectedDevices.indexOf(gatt.getDevice());
						if (index != -1){
							detectedDevices.remove(index);
							detectedDevicesID.remove(index);
							detectedDevicesName.remove(index);
							detectedDevicesData.remove(index);
						}

						if (status == BluetoothGatt.GATT_SUCCESS){
							connectedDevices.add(gatt);
							connectedDevicesID.add(devID);
							connectedDevicesName.add(devName);
							connectedDevicesData.add(devData);
							AddKeyToQueue(gatt, new LinkedList<BKBluetoothLEClientQueueElement>());

							if (didConnectToDeviceCallback != null){
								// Reported as name/ID/address.
								didConnectToDeviceCallback.callBack(devName + "/" + devID + "/" + gatt.getDevice().getAddress());
							}
						}
						else {
							if (selectedDevice == gatt){
								selectedDevice = null;
								selectedService = null;
								selectedCharacteristic = null;
							}
							gatt.disconnect();
							gatt.close();
							if (didFailToConnectCallback != null)
								didFailToConnectCallback.callBack(devName + "/" + devID);
						}
					}
				}

				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
					if (BKBluetoothLEClient.this.didUpdateDeviceRSSICallback != null)
						BKBluetoothLEClient.this.didUpdateDeviceRSSICallback.callBack(RssiResponse(gatt, rssi, status));
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
													BluetoothGattCharacteristic characteristic) {
					Log.d("Unity", "Received: " + BKBluetoothLEUtils.BytesToString(characteristic.getValue()));
					byte[] dataReceived = characteristic.getValue();
					// During a file transfer, a notification of at least two bytes whose first
					// byte equals the ack header is taken as an acknowledgement. It is not passed
					// to didReceiveMessageCallback.
					if (transferingFile == true && dataReceived != null && dataReceived.length >= 2 && ackModePacketHeader == dataReceived[0]){
						// The batch size comes from a signed byte, so it ranges 0 to 127. A byte
						// above 127 reads as negative and the batch sends nothing.
						packetPerConnection = dataReceived[1];
						WriteFastCharacteristic();
					}
					else if (didReceiveMessageCallback != null){
						didReceiveMessageCallback.callBack(CharacteristicResponse(characteristic, gatt));
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
												 BluetoothGattCharacteristic characteristic, int status) {
					Log.d("Unity", "Read: " + BKBluetoothLEUtils.BytesToString(characteristic.getValue()));
					if (didReceiveMessageCallback != null){
						didReceiveMessageCallback.callBack(CharacteristicResponse(characteristic, gatt));
					}
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic, int status) {
					// Write completions drive the queue forward.
					RemoveElementFromQueue(gatt, status);
				}

				@Override
				public void onDescriptorRead(BluetoothGatt gatt,
											 BluetoothGattDescriptor descriptor, int status) {
					if (didReceiveMessageCallback != null){
						didReceiveMessageCallback.callBack(DescriptorResponse(descriptor, gatt));
					}
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt,
											  BluetoothGattDescriptor descriptor, int status) {
					RemoveElementFromQueue(gatt, status);
				}
			});

			if(refreshServices){
				BKBluetoothLEUtils.RefreshDeviceCache(deviceGatt);
				deviceGatt.connect();
			}
		}
		else if (didFailToConnectCallback != null){
			// An unknown name, for example one not seen since the last scan, fails at once with
			// the given name.
			didFailToConnectCallback.callBack(name);
		}
	}

	/**
	 * Disconnect from a device if connected. If not, does nothing.
	 * @param device The full name of the device to disconnect from
	 */
	public void DisconnectFromDevice(String device) {
		// Lists are keyed by the address part of the full name.
		String ID = BKBluetoothLEUtils.AdressFromFullName(device);

		int index = connectedDevicesID.indexOf(ID);
		if (index != -1) DisconnectFromDevice(connectedDevices.get(index));
	}

	//Disconnect from a device
	public void DisconnectFromDevice(BluetoothGatt gatt) {
		// Entries are dropped before closing. onConnectionStateChange then finds no entry, so
		// deviceWasDisconnectedCallback is not fired for a disconnect started here.
		int index = connectedDevices.indexOf(gatt);
		int indexd = detectedDevices.indexOf(gatt.getDevice());

		if (indexd != -1){
			detectedDevicesID.remove(indexd);
			detectedDevicesName.remove(indexd);
			detectedDevicesData.remove(indexd);
			detectedDevices.remove(indexd);
		}

		if (index != -1){
			connectedDevicesID.remove(index);
			connectedDevicesName.remove(index);
			connectedDevicesData.remove(index);
			connectedDevices.remove(index);
			if (selectedDevice == gatt){
				selectedDevice = null;
				selectedService = null;
				selectedCharacteristic = null;
			}

			// Exceptions from disconnect or close are only logged, so the list updates above still
			// stand.
			try{
				gatt.disconnect();
				gatt.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	//////////////////////////////

	//Selection of service, characteristics

	public boolean SelectDevice(String device){
		// Selection runs device, then service, then characteristic, and each step needs the
		// previous one. Selecting a device does not clear the service or characteristic.
		selectedDevice = GetGattWithDevice(device);
		return selectedDevice != null;
	}

	public boolean SelectService(UUID serviceUUID){
		boolean isSelected = false;
		if (selectedDevice != null){
			selectedService = selectedDevice.getService(serviceUUID);
			if(selectedService != null){
				isSelected = true;
			}
		}
		return isSelected;
	}

	public boolean SelectCharacteristic(UUID characteristicUUID){
		boolean isSelected = false;
		if (selectedDevice != null && selectedService != null){
			selectedCharacteristic = selectedService.getCharacteristic(characteristicUUID);
			if(selectedCharacteristic != null){
				isSelected = true;
			}
		}
		return isSelected;
	}

	/**
	 * Drops all queued writes for the selected device only.
	 */
	public void ClearPacketQueue()
	{
		if (selectedDevice != null){
			synchronized (writeQueue) {
				LinkedList<BKBluetoothLEClientQueueElement> devicePacketQueue = writeQueue.get(selectedDevice);
				if (devicePacketQueue != null)
					devicePacketQueue.clear();
			}
		}
	}

	///////////////////////////////////////////////////

	// Interact with blue tooth devices

	/**
	 * subscribe or unsubscribe to the notification indication of selectedCharacteristic on the selected Device
	 * @param notify true if subscribing false if not subscribing
	 */
	public void RegisterCharacteristicNotification(boolean notify)
	{
		if (selectedCharacteristic != null){
			// The last argument is whether the characteristic has the notify property.
			AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, selectedCharacteristic, notify, (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0));
		}
	}



	/**
	 * Write a mesage to selectedCharacteristic in selectedDevice
	 * @param data the message to write
	 * @param writeType `1` to write without response, any other value for a normal write
	 */
	public void WriteCharacteristic (byte[] data, byte writeType)
	{
		if (selectedCharacteristic != null){
			boolean wantResponse = (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
			// Uses no-response when the characteristic supports it and either writeType is 1 or a
			// normal write is unsupported. Otherwise it uses a normal write when supported. A
			// characteristic with neither property also ends up as no-response.
			wantResponse = (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 && (writeType == 1 || !wantResponse) ? false : wantResponse;
			AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, selectedCharacteristic, data, wantResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, -1));
		}
	}

	/**
	 * Splits the file into 20-byte packets and positions the buffer at startingPacketNumber, so a
	 * transfer can resume mid-file. Starting at packet 2 puts the buffer at byte 40. The cast
	 * below calls Buffer.position, which exists on every Java runtime, unlike the ByteBuffer
	 * override. position throws when startingPacketNumber * 20 exceeds the file length.
	 */
	public void PrepareFastTransfer (byte[] file, int startingPacketNumber)
	{
		fileData = ByteBuffer.wrap(file, startingPacketNumber, file.length - startingPacketNumber);
		((Buffer) fileData).position(startingPacketNumber * 20);
		fileIndex = startingPacketNumber;

		// Example: 45 bytes give 3 packets with a last packet of 5 bytes. 40 bytes give 2 packets
		// with a full 20-byte last packet.
		lastPacketLength = file.length % 20;
		numberOfPackets = file.length / 20;
		if (lastPacketLength > 0){
			numberOfPackets ++;
		}
		else {
			lastPacketLength = 20;
		}
	}

	/**
	 * Starts sending the prepared file to the selected characteristic, so PrepareFastTransfer must
	 * run first. Four packets go out at once. After that, each notification starting with
	 * ackModePacket sends the next batch, sized by its second byte.
	 */
	public void WriteFastCharacteristic (byte ackModePacket, CallBack onTransferUpdate)
	{
		ackModePacketHeader = ackModePacket;
		this.onTransferUpdate = onTransferUpdate;
		packetPerConnection = 4;
		transferPercent = -1;
		fastWriteCharacteristic = selectedCharacteristic;
		transferingFile = true;
		WriteFastCharacteristic ();
	}

	private void WriteFastCharacteristic ()
	{
		if (fastWriteCharacteristic == null){
			CancelFastTransfer ();
		}
		else{
			for (int i = 0; i < packetPerConnection && fileIndex < numberOfPackets; i ++){
				// Only the final packet uses lastPacketLength; all others are 20 bytes.
				byte[] packet = new byte[fileIndex == numberOfPackets - 1 ? lastPacketLength : 20];
				fileData.get(packet);
				// Packets are sent without response, so DispatchWriteMessage reports nothing for
				// them.
				AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, fastWriteCharacteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, fileIndex));
				fileIndex ++;
			}
			int previousTransferPercent = transferPercent;
			// Ending the transfer here makes later notifications with the ack header go to
			// didReceiveMessageCallback again.
			if (fileIndex == numberOfPackets){
				transferPercent = 100;
				CancelFastTransfer();
			}
			else{
				// Example: 12 of 30 packets sent gives floor(40.0) = 40.
				transferPercent = (int) Math.floor((fileIndex / (float)numberOfPackets) * 100);
			}

			// Starting from -1 guarantees the first batch is reported. After that only increases
			// are reported, so a percentage is never sent twice.
			if (transferPercent > previousTransferPercent && onTransferUpdate != null){
				onTransferUpdate.callBack(String.valueOf(transferPercent));
			}
		}
	}

	public void CancelFastTransfer (){
		fileData = null;
		transferingFile = false;
	}


	/**
	 * Read selectedCharacteristic on the selectedDevice
	 */
	public void ReadCharacteristic()
	{
		if(selectedCharacteristic != null){
			// Reads bypass the write queue. The value arrives through onCharacteristicRead as a
			// received message.
			selectedDevice.readCharacteristic(selectedCharacteristic);
		}
	}
	/**
	 * Read the registered characteristic descriptor descriptorUUID of selectedCharacteristic in the selectedDevice
	 * @param descriptorUUID The UUID of the characteristic descriptor to read
	 */
	public void ReadDescriptor (UUID descriptorUUID)
	{
		if(selectedCharacteristic != null){
			BluetoothGattDescriptor desc = selectedCharacteristic.getDescriptor(descriptorUUID);
			if(desc != null){
				selectedDevice.readDescriptor(desc);
			}
		}
	}

	/**
	 * Write the registered characteristic descriptor descriptorUUID of selectedCharacteristic in the selectedDevice. Unlike `BKBluetoothLEClient.ReadDescriptor`, the result of this operation can be read by `BKBluetoothLEClient.SetDidWriteDescriptorCallback`
	 * @param descriptorUUID The UUID of the characteristic descriptor to write
	 * @param data The data to be written in the descriptor
	 */
	public void WriteDescriptor (UUID descriptorUUID, byte[] data)
	{
		if(selectedCharacteristic != null){
			BluetoothGattDescriptor desc = selectedCharacteristic.getDescriptor(descriptorUUID);
			if(desc != null){
				AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, desc, data));
			}
		}
	}

	///////////////////////////////////////////////////

	// Debugging of the device

	/**
	 * Get the services available on a connected named device.
	 * @param deviceName The full name (name/id) of the device connected to.
	 * @return A string with the following syntax : ServiceUUID+isPrimary;ServiceUUID+isPrimary
	 */
	public String GetServices(String deviceName) {
		BluetoothGatt device = null;

		device = GetGattWithDevice(deviceName);

		String result = "";

		if (device != null){
			List<BluetoothGattService> services = device.getServices();
			for (int i = 0; i < services.size(); i++){
				// Example: two services give "uuidA+1;uuidB+0", where 1 marks a primary service.
				// An unknown device gives an empty string.
				result += services.get(i).getUuid().toString() + "+" + (services.get(i).getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "1" : "0") + (i < services.size()-1 ? ";" : "");
			}
		}

		return result;
	}
	/**
	 * Get the characteristic associated with a service UUID of a connected named device
	 * @param deviceName The full name (name/id) of the device connected to.
	 * @param serviceUUID The UUID of the requested service
	 * @return A string with the following syntax : CharacteristicUUID+Properties+Permissions;CharacteristicUUID+Properties+Permissions
	 * => Properties can be decoded as follow (Swift syntax) :
	 * - Broadcast : (Properties & 1) != 0
	 * - Read : (Properties & 2) != 0
	 * - WriteWithoutResponse : (Properties & 4) != 0
	 * - Write : (Properties & 8) != 0
	 * - Notify : (Properties & 16) != 0
	 * - Indicate : (Properties & 32) != 0
	 * - AuthenticatedSignedWrites : (Properties & 64) != 0
	 * - ExtendedProperties : (Properties & 128) != 0
	 * - NotifyEncryptionRequired : (Properties & 256) != 0
	 * - IndicateEncryptionRequired : (Properties & 512) != 0
	 * => Permissions can be decoded as follow (Swift syntax) :
	 * - Read : (Permissions & 1) != 0
	 * - ReadEncrypted : (Permissions & 2) != 0
	 * - ReadEncryptionMITMRequired : (Permissions & 4) != 0
	 * - Write : (Permissions & 16) != 0
	 * - WriteEncrypted : (Permissions & 32) != 0
	 * - WriteEncryptionMITMRequired : (Permissions & 64) != 0
	 * - WriteSigned : (Permissions & 128) != 0
	 * - WriteSignedMITMRequired : (Permissions & 256) != 0
	 */
	public String GetCharacteristicsForService(String deviceName, UUID serviceUUID)
	{
		BluetoothGatt device = null;

		device = GetGattWithDevice(deviceName);

		String result = "";

		if (device != null){
			BluetoothGattService service = device.getService(serviceUUID);
			if (service != null){
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				for (int i = 0; i < characteristics.size(); i++){
					// Each entry is uuid+properties+permissions, with properties and permissions
					// as decimal bit masks. Entries are separated by ';'.
					result += characteristics.get(i).getUuid().toString() + "+" + characteristics.get(i).getProperties() + "+" + characteristics.get(i).getPermissions() + (i < characteristics.size()-1 ? ";" : "");
				}
			}
		}

		return result;
	}

	///////////////////////////////////////////////////

	// Packets Managing Code //

	public void AddElementToQueue(BKBluetoothLEClientQueueElement element)
	{
		// Writes run one at a time per device. The head of the queue is the operation in flight.
		// The next one starts only from a write callback, a failed start or the 500 ms check.
		synchronized (writeQueue) {
			LinkedList<BKBluetoothLEClientQueueElement> queueEl = writeQueue.get(element.GetDevice());

			// The device must already have a queue. One is created only after a successful service
			// discovery, and it is removed on disconnect or Reset.
			queueEl.add(element);

			if(!removingElement){

				// A write starts here only when this element is alone in the queue and no removal
				// is pending, since otherwise something is already in flight. If it cannot start,
				// failure is reported with status 1, which the response strings turn into "0". The
				// element is then dropped, and the async pass goes on with the next.
				if (queueEl.size() == 1 && !element.WriteElementToDevice()){
					DispatchWriteMessage(queueEl.poll(), 1);

					WriteNextAsync(element.GetDevice(), 0);
				}
			}
		}
	}

	/**
	 * Called from onCharacteristicWrite and onDescriptorWrite. The head element is finished and
	 * removed whatever the status, so a rejected write is not sent again and again. The result is
	 * reported either way, and the WriteNextAsync below sends the next.
	 */
	private void RemoveElementFromQueue(BluetoothGatt device, int status) {
		BKBluetoothLEClientQueueElement element;

		synchronized (writeQueue) {

			LinkedList<BKBluetoothLEClientQueueElement> queue = writeQueue.get(device);

			element = queue.poll();
			removingElement = true; // If we remove an element there is no need to start the next write operation because it will be done a bit later and this will make useless multiple connections for next writes

			DispatchWriteMessage(element, status);
		}

		WriteNextAsync(device, 0);
	}

	/**
	 * The Handler is built inside runOnUiThread, so it binds to the main looper. The write is
	 * issued on the UI thread after delay milliseconds, outside the caller's lock.
	 */
	private void WriteNextAsync(final BluetoothGatt device, final long delay) {
		mainActivity.runOnUiThread(new Thread(new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						WriteNextSync(device);
					}
				}, delay);
			}
		}));
	}

	private void WriteNextSync(BluetoothGatt device) {
		synchronized (writeQueue) {
			// Clearing the flag lets AddElementToQueue start writes directly again once the queue
			// has been serviced.
			removingElement = false;

			LinkedList<BKBluetoothLEClientQueueElement> queue = writeQueue.get(device);

			if (queue != null && queue.size() > 0) {
				BKBluetoothLEClientQueueElement element = queue.peek();
				if (!element.WriteElementToDevice()) {
					DispatchWriteMessage(queue.poll(), 1);

					WriteNextAsync(device, 0);
				} else if (element.IsCharacteristicWrite() && !element.IsRegisterNotification()) {
					// Characteristic writes other than notification registration get a 500 ms
					// check. If the element is still queued by then, the head of the queue is sent
					// again.
					ValidateWriteAsync(element, 500);
				}
			}
		}
	}

	/**
	 * Runs WriteNextSync for the element's device after delay ms, but only if the element is still
	 * in the queue, meaning no successful write callback has removed it in the meantime.
	 */
	private void ValidateWriteAsync(final BKBluetoothLEClientQueueElement element, final long delay) {
		mainActivity.runOnUiThread(new Thread(new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						synchronized (writeQueue) {
							LinkedList<BKBluetoothLEClientQueueElement> queue = writeQueue.get(element.GetDevice());
							if (element != null && queue != null && queue.contains(element)) {

								WriteNextSync(element.GetDevice());
							}
						}
					}
				}, delay);
			}
		}));
	}

	private void AddKeyToQueue(BluetoothGatt device, LinkedList<BKBluetoothLEClientQueueElement> elements) {
		synchronized (writeQueue) {
			writeQueue.put(device, elements);
		}
	}

	private void RemoveKeyFromQueue(BluetoothGatt device) {
		synchronized (writeQueue) {
			if (writeQueue.containsKey(device)) {
				writeQueue.remove(device);
			}
		}
	}

	///////////////////////////

	private void ScanningError(){
	}

	@SuppressWarnings("ConstantConditions")
	private void HandleNewScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		BKBluetoothLEAdvData advData = new BKBluetoothLEAdvData (scanRecord);
		String name = advData.GetName();

		// The empty check must come before charAt(0). Names starting with NUL are ignored. With no
		// accepted names, every named device passes.
		if (!name.equals("") && name.charAt(0) != '\0' && (acceptedDeviceNames.size() == 0 || acceptedDeviceNames.contains(name))){
			String data = advData.GetData();

			String ID = device.getAddress();
			// A known device only has its name and data refreshed. The detect callback still fires
			// for every advertisement, as name/ID/data.
			if(detectedDevices.contains(device)){
				int index = detectedDevicesID.indexOf(ID);
				detectedDevicesName.set(index, name);
				detectedDevicesData.set(index, data);
			}
			else {
				detectedDevices.add(device);
				detectedDevicesID.add(ID);
				detectedDevicesName.add(name);
				detectedDevicesData.add(data);
				Log.d("Unity", "New Device: " + name + "/" + ID + "/" + data);
			}

			if (didDetectDeviceCallback != null){
				didDetectDeviceCallback.callBack(name + "/" + ID + "/" + data);
			}
		}
	}

	private BluetoothDevice GetDetectedDevice(String fullname) {
		String ID = BKBluetoothLEUtils.AdressFromFullName(fullname);
		BluetoothDevice result = null;

		if (detectedDevicesID.contains(ID)) {
			result =  detectedDevices.get(detectedDevicesID.indexOf(ID));
		}

		return result;
	}

	private BluetoothGatt GetGattWithDevice(String device) {
		String ID = BKBluetoothLEUtils.AdressFromFullName(device);
		BluetoothGatt result = null;

		if (connectedDevicesID.contains(ID)) {
			result = connectedDevices.get(connectedDevicesID.indexOf(ID));
		}

		return result;
	}

	// Produce characteristic response string of format : DeviceNameID/ServiceUUID/CharacteristicUUID/Value
	public String CharacteristicResponse(BluetoothGattCharacteristic characteristic, BluetoothGatt device) {
		// The device must be in the connected lists; otherwise indexOf gives -1 and get throws.
		// The same holds for the other response builders.
		int index = connectedDevices.indexOf(device);
		String ID = connectedDevicesID.get(index);
		String name = connectedDevicesName.get(index);

		// Surrounding whitespace of the value string is trimmed.
		return name + "/" + ID + "/" + characteristic.getService().getUuid().toString() + "/" + characteristic.getUuid().toString() + "/" +  BKBluetoothLEUtils.BytesToString(characteristic.getValue()).trim();
	}

	// Produce Register Response string of format : DeviceNameID/ServiceUUID/CharacteristicUUID/Notification State

	public String RegisterResponse(BluetoothGattCharacteristic characteristic, BluetoothGatt device, int succeed) {
		int index = connectedDevices.indexOf(device);
		String ID = connectedDevicesID.get(index);
		String name = connectedDevicesName.get(index);

		// Status 0 (GATT_SUCCESS) becomes "1". Any other value, including the 1 used for a failed
		// start, becomes "0".
		return name + "/" + ID + "/" + characteristic.getService().getUuid().toString() + "/" + characteristic.getUuid().toString() + "/" + (succeed == BluetoothGatt.GATT_SUCCESS ? "1" : "0");
	}



	// Produce Descriptor Response string of format : DeviceNameID/ServiceUUID/CharacteristicUUID/DescriptorUUID/Value
	public String DescriptorResponse(BluetoothGattDescriptor descriptor, BluetoothGatt device) {
		int index = connectedDevices.indexOf(device);
		String ID = connectedDevicesID.get(index);
		String name = connectedDevicesName.get(index);

		return name + "/" + ID + "/" + descriptor.getCharacteristic().getService().getUuid().toString() + "/" + descriptor.getCharacteristic().getUuid().toString() + "/" + descriptor.getUuid().toString() + "/" + BKBluetoothLEUtils.BytesToString(descriptor.getValue()).trim();
	}

	// Produce Rssi Response string of format : DeviceNameID/success/rssi
	public String RssiResponse(BluetoothGatt device, int rssi, int succeed) {
		int index = connectedDevices.indexOf(device);
		String ID = connectedDevicesID.get(index);
		String name = connectedDevicesName.get(index);

		return name + "/" + ID + "/"+ (succeed == BluetoothGatt.GATT_SUCCESS ? "1" : "0")+ "/"+rssi;
	}


	//////////////////////////////////////

	//Messages Dispatching Code //////////

	public void DispatchWriteMessage(BKBluetoothLEClientQueueElement element, int success) {
		// Characteristic writes are reported only when sent with response, so no-response writes
		// are silent. Descriptor writes are always reported.
		if (element.IsRegisterNotification()) {
			if (didRegisterNotificationCallback != null) {
				didRegisterNotificationCallback.callBack(RegisterResponse(element.GetCharacteristic(), element.GetDevice(), success));
			}
		} else if (element.IsCharacteristicWrite()) {
			if (element.WantResponse() && didWriteCharacteristicCallback != null) {
				didWriteCharacteristicCallback.callBack(success == BluetoothGatt.GATT_SUCCESS ? "1" : "0");
			}
		} else if (didWriteDescriptorCallback != null) {
			didWriteDescriptorCallback.callBack(success ==  BluetoothGatt.GATT_SUCCESS ? "1" : "0");
		}
	}
	///////////////////////////////////////

	/**
	 * Retrieve the selected device
	 * @return The gatt of the selected device or null if no device is selected
	 */
	public BluetoothGatt SelectedDevice() {
		return selectedDevice;
	}

}
