package com.obsazo.Bluetooth.LowEnergy.Server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils.CallBack;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint("NewApi")
public class BKBluetoothLEServer {

	/**
	 * Instance
	 */
	private static BKBluetoothLEServer instance = null;
	private static boolean running = false;

	public static boolean IsRunning(){
		return running;
	}

	/**
	 * public function for accessing to unique instance
	 */
	public static BKBluetoothLEServer getInstance(){

		if(instance == null){
			synchronized(BKBluetoothLEServer.class){
				if(instance == null){
					instance = new BKBluetoothLEServer(UnityPlayer.currentActivity);
					running = true;

				}
			}
		}
		return instance;
	}

	/**
	 * Static function for delete unique instance for refreshing it if user creates,
	 * deletes and recreates bluetooth server
	 */
	public static void DestroyInstance(){
		// The old instance's receiver, advertisement and GATT server are released first. The next
		// getInstance builds an object with empty services, subscribers and queues.
		if(instance != null){
			instance.UnregisterStateDelegate();
			if(instance.advertiser != null)
				instance.advertiser.stopAdvertising(instance.advCallBack);
			if(instance.gattServer != null)
				instance.gattServer.close();
		}
		instance = null;
		running = false;

	}

	protected BKBluetoothLEServer(Activity mainActiv){
		mainActivity = mainActiv;

		// The LE advertising and GATT server APIs used here start at Lollipop (API 21).
		apiLollipopAndMore = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? false : true;
		SetBluetoothStateDelegate();
	}

	/**
	 * ----------------------------
	 * Bluetooth State Delegate
	 * ----------------------------
	 */
	public final int BluetoothManagerStartStateUNKNOWN = 0;
	public final int BluetoothManagerStartStateRESETTING = 1;
	public final int BluetoothManagerStartStateUNSUPPORTED = 2;
	public final int BluetoothManagerStartStateUNAUTHORIZED = 3;
	public final int BluetoothManagerStartStateOFF = 4;
	public final int BluetoothManagerStartStateON = 5;

	private BroadcastReceiver stateDelegate;
	private CallBack didStartManagerCallback;
	private CallBack didStartAdvertisingCallback;
	private CallBack didWriteValueCallback;
	private CallBack didReadValueCallback;
	private CallBack didSubscribeClientCallback;
	private CallBack didUnsubscribeClientCallback;
	private boolean apiLollipopAndMore = false;
	private BluetoothManager bluetoothManager;
    private BluetoothLeAdvertiser advertiser;
	private Activity mainActivity;
	private int REQUEST_ENABLE_BT = 3038;
	


	/**
	 * The receiver is only created here. It is registered after a successful start or enable. Only
	 * the OFF and ON adapter states are forwarded; transitional states are ignored.
	 */
	private void SetBluetoothStateDelegate(){
		stateDelegate = new BroadcastReceiver() {

			@Override
			public void onReceive(Context cxt, Intent data) {

				String action = data.getAction();
				if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){

					// A missing extra yields ERROR, which matches neither branch, so nothing is
					// reported.
					final int state = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

					if(state == BluetoothAdapter.STATE_OFF){

						if(didStartManagerCallback != null){
							didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateOFF));
						}
					}else if(state == BluetoothAdapter.STATE_ON){

						if(didStartManagerCallback != null){
							didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateON));
						}
					}
				}

			}
		};
	}

	/**
	 * Set delegate call back for function StartBluetoothManager
	 */
	public void SetDidStartManagerCallback(CallBack callBack){
		didStartManagerCallback = callBack;
	}


	/**
	 * Set delegate call back for function StartAdvertising
	 */
	public void SetDidStartAdvertisingCallback(CallBack callBack){
		didStartAdvertisingCallback = callBack;
	}

	/**
	 * Set delegate call back for characteristic write requests
	 */
	public void SetDidWriteValueCallback(CallBack callBack){
		didWriteValueCallback = callBack;
	}

	/**
	 * Set delegate call back for characteristic read requests
	 */
	public void SetDidReadValueCallback(CallBack callBack){
		didReadValueCallback = callBack;
	}

	/**
	 * Set delegate call back for client subscription
	 */
	public void SetDidSubscribeClientCallback(CallBack callBack){
		didSubscribeClientCallback = callBack;
	}

	/**
	 * Set delegate call back for client unsubscription
	 */
	public void SetDidUnsubscribeClientCallback(CallBack callBack){
		didUnsubscribeClientCallback = callBack;
	}

	/**
	 * ----------------------------
	 * Services management
	 * ----------------------------
	 */

	/**
	 * Add new service with the given UUID
	 */
	public void AddService(UUID serviceUUID, boolean primary){

		// A UUID already present keeps its first service and that service's type.
		BluetoothGattService service = BKBluetoothLEUtils.GetService(services, serviceUUID);
		if(service == null){
			services.add(new BluetoothGattService(serviceUUID, primary ? BluetoothGattService.SERVICE_TYPE_PRIMARY : BluetoothGattService.SERVICE_TYPE_SECONDARY));
		}
	}

	/**
	 * ClearServices
	 */
	public void ClearServices(){
		// Only the local list is cleared. Services already added to the GATT server stay until the
		// next Advertise rebuilds them.
		services.clear();
	}

	/**
	 * AddCharacteristicToService
	 */
	public void AddCharacteristicToService(UUID characteristicUUID, UUID serviceUUID, String properties, String permission){

		// An unknown service or an existing characteristic UUID leaves everything unchanged.
		BluetoothGattService service = BKBluetoothLEUtils.GetService(services, serviceUUID);
		if(service != null){
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
			if(characteristic == null){
				BluetoothGattCharacteristic notifyCharacteristic =
						new BluetoothGattCharacteristic(characteristicUUID,
								BKBluetoothLEUtils.ParseProperties(properties),
								BKBluetoothLEUtils.ParsePermissions(permission));

				// Start with an empty value instead of null
				notifyCharacteristic.setValue("");

				service.addCharacteristic(notifyCharacteristic);



				// Only notify characteristics get a subscriber list. Re-adding one resets it to an
				// empty list.
				boolean notification = BKBluetoothLEUtils.IsNotifyCharacteristic(notifyCharacteristic.getProperties(), true);
				if(notification){
					// Clients subscribe by writing this Client Characteristic Configuration
					// descriptor, see onDescriptorWriteRequest.
					notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
							BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

					// The key is "<serviceUUID>/<characteristicUUID>". SelectDevice and
					// SetValueAndNotifyAll build the same form to look it up.
					String charUUID = serviceUUID + "/" + characteristicUUID;
					if(subscribers.containsKey(charUUID)){
						subscribers.remove(charUUID);
					}

					subscribers.put(charUUID,new ArrayList<BluetoothDevice>());
				}
			}
		}
	}

	/**
	 * Start Bluetooth Manager
	 * Configure the BLE System for the Advertisement and the Pairing Session
	 */
	private BluetoothGattServer gattServer;
	private Hashtable<String,List<BluetoothDevice>> subscribers = new Hashtable<String, List<BluetoothDevice>>();
	private List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private Queue<BluetoothGattService> pendingServices = new LinkedList<BluetoothGattService>();
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The head of notificationQueue is the notification currently being sent. responseQueue maps a
	 * device to its prepared-write pieces.
	 */
	private Queue<BKBluetoothLEServerQueueElement> notificationQueue = new LinkedList<BKBluetoothLEServerQueueElement>();
	private Hashtable<BluetoothDevice,Queue<BKBluetoothLEServerReponse>> responseQueue = new Hashtable<BluetoothDevice, Queue<BKBluetoothLEServerReponse>>();
	/**
	 * Reports UNSUPPORTED without API 21, the LE feature or an LE advertiser. Reports ON once the
	 * GATT server is open and the state receiver is registered. A disabled adapter reports nothing
	 * here.
	 */
	public void StartBluetoothManager(){

		if(!apiLollipopAndMore || !mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			if(didStartManagerCallback != null){
				didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNSUPPORTED));
			}

			return;
		}
		bluetoothManager= (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled()){ // If bluetooth disabled

			//Ask the user to enable Bluetooth
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer arrives in onActivityResult with REQUEST_ENABLE_BT. The host
			// activity has to forward it there.
			mainActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);


			return;
		}
	
		if(bluetoothManager.getAdapter().getBluetoothLeAdvertiser() == null){

			if(didStartManagerCallback != null){
				didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNSUPPORTED));
			}
			return;
		}
		
		// The queues are locked with synchronized because these callbacks and the public notify
		// and advertise methods may run on different threads.
		gattServer = bluetoothManager.openGattServer(mainActivity.getApplicationContext(),new BluetoothGattServerCallback() {

			@Override
			public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
				Log.d("BLEMainActivity:BluetoothGattServerCallback:onConnectionStateChange","device : " + device + " status : " + status + " new state : " + newState);

			}

			@Override
			public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
					BluetoothGattCharacteristic characteristic) {

				// An offset equal to the length still succeeds. For a 4-byte value, offset 4
				// succeeds and offset 5 fails. The response carries the value from the offset on,
				// so a long value is read in pieces. The read callback gets "1/" followed by the
				// whole value text.
				if(offset > characteristic.getValue().length){
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, characteristic.getValue());

				}else{
					byte[] value = characteristic.getValue();
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length));
					if(didReadValueCallback != null){
						didReadValueCallback.callBack("1/" + BKBluetoothLEUtils.BytesToString(value));
					}
				}
			}

			@Override
			public void onCharacteristicWriteRequest(BluetoothDevice device,
					int requestId, BluetoothGattCharacteristic characteristic,
					boolean prepareWrite, boolean responseNeeded, int offset,
					byte[] value) {
				// Writes without a response (responseNeeded false) get no reply, and their bytes go
				// straight to didWriteValueCallback.
				if(responseNeeded){

					// Prepared-write pieces are kept per device until onExecuteWrite, and each is
					// answered at once, since the client sends the next only then. A piece fails
					// when its offset lies past the bytes that the device has prepared so far.
					if(prepareWrite){
						synchronized(responseQueue) {
							Queue<BKBluetoothLEServerReponse> responseList = null;
							if(responseQueue.containsKey(device)){
								responseList = responseQueue.get(device);
							}else{
								responseList = new LinkedList<BKBluetoothLEServerReponse>();
							}
							int prepared = 0;
							for(BKBluetoothLEServerReponse piece : responseList){
								prepared += piece.GetValue().length;
							}
							BKBluetoothLEServerReponse response = new BKBluetoothLEServerReponse(gattServer,device,requestId,offset <= prepared,offset,value);
							response.WriteElementToDevice();
							responseList.add(response);
							responseQueue.put(device,responseList);
						}
					}else{
						// The received bytes are echoed back. The callback depends on sendResponse
						// returning true, not on the status that was sent. Neither path stores the
						// bytes in the characteristic.
						boolean successWrite = gattServer.sendResponse(device, requestId, offset > value.length ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS, offset, value);
						if(successWrite && didWriteValueCallback != null){

							didWriteValueCallback.callBack(BKBluetoothLEUtils.BytesToString(value));
						}
					}
				}else if(didWriteValueCallback != null){
					didWriteValueCallback.callBack(BKBluetoothLEUtils.BytesToString(value));
				}

			}

			@Override
			public void onServiceAdded(int status, BluetoothGattService service) {
				// The GATT server takes one service at a time, so the next waiting one is added
				// once this one is in place.
				synchronized(pendingServices){
					if(pendingServices.size() > 0){
						gattServer.addService(pendingServices.poll());
					}
				}
			}

			@Override
			public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
					int offset, BluetoothGattDescriptor descriptor) {
				Log.d("BLEMainActivity:BluetoothGattServerCallback:onDescriptorReadRequest","device : " + device.getAddress() + " request = " + requestId + " offset = " + offset + " descriptor = " + descriptor.getUuid());

			}

			@Override
			public void onDescriptorWriteRequest(BluetoothDevice device,
					int requestId, BluetoothGattDescriptor descriptor,
					boolean preparedWrite, boolean responseNeeded, int offset,
					byte[] value) {

				Log.d("BLEMainActivity:BluetoothGattServerCallback:onDescriptorWriteRequest","device : " + device.getAddress() 
						+ " \n descriptor : " + descriptor.getUuid());

				// Writing the configuration descriptor of a notify characteristic subscribes the
				// client, and the disable value unsubscribes it. Both report "<name>/<address>".
				BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
				List<BluetoothDevice> charSubscribers = subscribers.get(characteristic.getService().getUuid() + "/" + characteristic.getUuid());
				if(descriptor.getUuid().equals(CLIENT_CONFIG_UUID) && charSubscribers != null){
					String fullName = device.getName() + "/" + device.getAddress();
					if(Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)){
						if(charSubscribers.remove(device) && didUnsubscribeClientCallback != null){
							didUnsubscribeClientCallback.callBack(fullName);
						}
					}else if(!charSubscribers.contains(device)){
						charSubscribers.add(device);
						if(didSubscribeClientCallback != null){
							didSubscribeClientCallback.callBack(fullName);
						}
					}
				}

				if(responseNeeded){
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
				}
			}



			@Override
			public void onExecuteWrite(BluetoothDevice device, int requestId,
					boolean execute) {
				// The device's pieces are removed before anything else, so a cancelled execute
				// (execute false) simply discards them. The write callback gets the pieces whose
				// IsSuccessWrite is true, in order; then the execute itself is answered.
				synchronized(responseQueue) {
					Queue<BKBluetoothLEServerReponse> responseList = responseQueue.remove(device);
					if(execute && responseList != null){
						while(responseList.size() > 0){
							BKBluetoothLEServerReponse response = responseList.poll();
							if(response.IsSuccessWrite() && didWriteValueCallback != null){
								didWriteValueCallback.callBack(BKBluetoothLEUtils.BytesToString(response.GetValue()));
							}
						}
					}
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
				}
			}

			@Override
			public void onNotificationSent(BluetoothDevice device, int status) {
				// The head of the queue is the notification whose send just completed, so it is
				// removed first. Then the next one is started. Any element whose write fails at
				// once is dropped so the queue keeps moving. The status argument is not checked.
				synchronized(notificationQueue){
					notificationQueue.poll();
					while(notificationQueue.size() > 0 && !notificationQueue.peek().WriteElementToDevice()){
						notificationQueue.poll();
					}
				}
			}

		});

		RegisterStateDelegate();
		
		if(didStartManagerCallback != null){
			didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateON));
		}
	}


	/**
	 * 
	 * Activity Result
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// Other request codes are ignored. A refusal is reported as UNAUTHORIZED. Once enabled,
		// the start goes on as with Bluetooth already on.
		if(requestCode == REQUEST_ENABLE_BT){
			if(resultCode == Activity.RESULT_OK){
				StartBluetoothManager();
			}else{
				if(didStartManagerCallback != null){
					didStartManagerCallback.callBack(String.valueOf(BluetoothManagerStartStateUNAUTHORIZED));
				}
			}
		}
	}
	/**
	 * Register StateDelegate
	 */
	public void RegisterStateDelegate(){

		try{
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mainActivity.registerReceiver(stateDelegate,filter);
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Unregister StateDelegate
	 */
	public void UnregisterStateDelegate(){
		// Unregistering a receiver that is not registered throws IllegalArgumentException. It is
		// only printed, so repeated calls do not throw.
		try{
			mainActivity.unregisterReceiver(stateDelegate);
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}
	}



	/**
	 * Advertise
	 */
	private int advTimout = 0;
	private int advTxPower = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
	private boolean advConnectable = true;
	public int manufId = 255;
	public byte[] manufData;
		
	/**
	 * A timeout of 0 means advertising has no time limit. A null manufData leaves manufacturer
	 * data out of the advertisement.
	 */
	public void SetAdvertisingData(int _advTimout, int _advTxPower, boolean _advConnectable, int _manufId, byte[] _manufData){
		advTimout = _advTimout;
		advTxPower = _advTxPower;
		advConnectable = _advConnectable;
		manufId = _manufId;
		manufData = _manufData;
	}
	
	private String advName = "";
	@SuppressLint("NewApi")
	public void StartAdvertising(final String devName, final int advMode, final CallBack didRefuseLocationPermissionCallback){
		
		// Advertising starts only when the result parses as true, which Boolean.valueOf does
		// case-insensitively. Any other text is treated as refusal, and the refusal callback is
		// then called.
		BKBluetoothLEUtils.RequestLocationPermission(mainActivity, new CallBack() {
			
			@Override 
			public void callBack(String result) {
				boolean success = Boolean.valueOf(result);
				if(success){
					Advertise(devName, advMode);
				}else{
					didRefuseLocationPermissionCallback.callBack("false");
				}
			}
		});
	}
	
	private BluetoothGattService selectedService;
	private AdvertiseSettings advSettings;
	private AdvertiseData advData;
	private AdvertiseCallback advCallBack;
	@SuppressLint("NewApi")
	private void Advertise(String devName, int advMode){

		// "0" is the UNKNOWN code.
		if(!apiLollipopAndMore){
			if(didStartManagerCallback != null){
				didStartManagerCallback.callBack("0");
			}
			return;
		}

		advName = devName;

		// Services are about to be replaced. Pending notifications and prepared writes, whose
		// pieces were answered as they came, are dropped.
		synchronized (notificationQueue) {
			notificationQueue.clear();
		}

		synchronized(responseQueue) {
			responseQueue.clear();
		}

		synchronized(pendingServices) {
			pendingServices.clear();
		}

		// 1) Build the AdvSettings params
		AdvertiseSettings.Builder advSettingsBuilder = new AdvertiseSettings.Builder();
		advSettingsBuilder.setAdvertiseMode(advMode);
		advSettingsBuilder.setConnectable(advConnectable);
		advSettingsBuilder.setTimeout(advTimout);
		advSettingsBuilder.setTxPowerLevel(advTxPower);
		advSettings = advSettingsBuilder.build();
		// 2) Build the Bluetooth Server
		gattServer.clearServices();
		BluetoothGattService mainService = null;


		// When several services are primary, the last one in the list is the one advertised.
		for (int i = 0 ; i < services.size() ; i++){
			BluetoothGattService tmpServ = services.get(i);
			if(tmpServ.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY){
				mainService = tmpServ;
			}

			// Only the first service is added here. The others wait for onServiceAdded.
			if(i > 0){
				synchronized(pendingServices){
					pendingServices.add(tmpServ);
				}
				continue;
			}

			// Keep a copy of the values stored in the characteristics, cleared while the service is added
			List<byte[]> charData = new ArrayList<byte[]>();
			for(int j = 0;  j < tmpServ.getCharacteristics().size(); j++){
				BluetoothGattCharacteristic tmpChar = tmpServ.getCharacteristics().get(j);
				// A characteristic that held null comes back holding StringToBytes("00"), not
				// null.
				charData.add(tmpChar.getValue() != null ? tmpChar.getValue() : BKBluetoothLEUtils.StringToBytes("00"));
				tmpChar.setValue((byte[])null);
			}
			gattServer.addService(tmpServ);

			for(int j = 0;  j < tmpServ.getCharacteristics().size(); j++){
				BluetoothGattCharacteristic tmpChar = tmpServ.getCharacteristics().get(j);
				tmpChar.setValue(charData.get(j));
			}
		}

		// 3) Build the AdvData params
		AdvertiseData.Builder advDataBuilder = new AdvertiseData.Builder();
		// Add the Main Service
		if(mainService != null)
			advDataBuilder.addServiceUuid(new ParcelUuid(mainService.getUuid()));
		if(manufData != null)
			advDataBuilder.addManufacturerData(manufId, manufData);
		// The device name counts toward the advertisement size. A long name, a service UUID and
		// manufacturer data together can produce ADVERTISE_FAILED_DATA_TOO_LARGE, which is
		// reported as "0".
		advDataBuilder.setIncludeDeviceName(true);
		advData = advDataBuilder.build();

		// 4) Create the advertisement callback
		advCallBack = new AdvertiseCallback(){

			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				super.onStartSuccess(settingsInEffect);
				if(didStartAdvertisingCallback != null)
					didStartAdvertisingCallback.callBack("1");
			}

			@Override
			public void onStartFailure(int errorCode) {
				super.onStartFailure(errorCode);
				// ALREADY_STARTED stops and retries with the same mode. FEATURE_UNSUPPORTED
				// retries in low-power mode, and fails once low power is unsupported too. Both
				// retries rebuild the GATT services and clear the queues again.
				if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED){
					advertiser.stopAdvertising(advCallBack);
					Advertise(advName, advMode);
				}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE){
					if(didStartAdvertisingCallback != null)
						didStartAdvertisingCallback.callBack("0");
				}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED && advMode != AdvertiseSettings.ADVERTISE_MODE_LOW_POWER){
					advertiser.stopAdvertising(advCallBack);
					Advertise(advName, AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
				}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR){
					if(didStartAdvertisingCallback != null)
						didStartAdvertisingCallback.callBack("0");
				}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS){
					if(didStartAdvertisingCallback != null)
						didStartAdvertisingCallback.callBack("0");
				}else{
					if(didStartAdvertisingCallback != null)
						didStartAdvertisingCallback.callBack("0");
				}
			}

		};

		// 5) Start Advertisement
		bluetoothManager.getAdapter().setName(advName); 
		advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
		advertiser.startAdvertising(advSettings, advData, advCallBack);
	}

	/**
	 * Stop Advertising
	 */
	public void StopAdvertising(){
		advertiser.stopAdvertising(advCallBack);
	}

	/**
	 * -----------------------------------
	 * Notification management
	 * -----------------------------------
	 * We build pack of functions for sending notifications quickly in one single line !
	 */

	/**
	 * Current selection
	 */
	private BluetoothDevice selectedDevice;
	private BluetoothGattCharacteristic selectedCharacteristic;



	/**
	 * SelectDevice - SelectService - SelectCharacteristic
	 */
	public boolean SelectDevice(String deviceName){
		// A characteristic must be selected first, and the device must be among its subscribers.
		// The name is reduced with AdressFromFullName and compared to the address ignoring case.
		if(selectedCharacteristic != null){

			String charUUID = selectedCharacteristic.getService().getUuid() + "/"
					+ selectedCharacteristic.getUuid();

			List<BluetoothDevice> charSubscribers = subscribers.get(charUUID);

			if(charSubscribers != null){
				for(int i = 0; i < charSubscribers.size(); i++){
					if(BKBluetoothLEUtils.AdressFromFullName(deviceName).equalsIgnoreCase(charSubscribers.get(i).getAddress())){
						this.selectedDevice = charSubscribers.get(i);
						return true;
					}
				}
			}

		}

		return false;
	}

	/**
	 * Selecting a different service does not clear selectedCharacteristic or selectedDevice.
	 */
	public boolean SelectService(UUID serviceUUID){
		selectedService = BKBluetoothLEUtils.GetService(services, serviceUUID);
		return selectedService != null;
	}

	public boolean SelectCharacteristic(UUID characteristicUUID){
		if(selectedService != null){
			selectedCharacteristic = selectedService.getCharacteristic(characteristicUUID);
			if(selectedCharacteristic != null){
				return true;
			}
		}
		return false;
	}

	/**
	 * Set Value And Notify Device
	 */
	public void SetValueAndNotifyDevice(byte[] value){


		// Notifying needs both a device and a notify characteristic. The value is stored for reads,
		// and each queued notification keeps its own value until it is sent.
		if(selectedCharacteristic != null){
			selectedCharacteristic.setValue(value);
			if(selectedDevice != null){
				boolean notification = BKBluetoothLEUtils.IsNotifyCharacteristic(selectedCharacteristic.getProperties(), true);

				if(notification){

					BKBluetoothLEServerQueueElement element = new BKBluetoothLEServerQueueElement(gattServer,
							selectedDevice,
							selectedCharacteristic,
							value,
							!BKBluetoothLEUtils.IsNotifyCharacteristic(selectedCharacteristic.getProperties(), false));

					synchronized(notificationQueue){
						notificationQueue.add(element);
						// Only an element added to an empty queue is sent here. Later ones wait
						// for onNotificationSent, so one notification is in flight at a time. If
						// the immediate write fails, the element is removed so the queue does not
						// stall.
						if(notificationQueue.size() == 1){
							if(!element.WriteElementToDevice()){
								notificationQueue.poll();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set Value And Notify All
	 */
	public void SetValueAndNotifyAll(byte[] value){

		if(selectedCharacteristic != null){
			selectedCharacteristic.setValue(value);

			boolean notification = BKBluetoothLEUtils.IsNotifyCharacteristic(selectedCharacteristic.getProperties(),true);

			if(notification){

				String charUUID = selectedCharacteristic.getService().getUuid() + "/"
						+ selectedCharacteristic.getUuid();

				List<BluetoothDevice> charSubscribers = subscribers.get(charUUID);

				if(charSubscribers != null){

					// One queue element is added per subscriber, all for the same characteristic.
					for(int i = 0; i < charSubscribers.size(); i++){

						BKBluetoothLEServerQueueElement element = new BKBluetoothLEServerQueueElement(gattServer,
								charSubscribers.get(i),
								selectedCharacteristic,
								value,
								!BKBluetoothLEUtils.IsNotifyCharacteristic(selectedCharacteristic.getProperties(), false));

						synchronized(notificationQueue){
							notificationQueue.add(element);
							if(notificationQueue.size() == 1){
								if(!element.WriteElementToDevice()){
									notificationQueue.poll();
								}
							}
						}

					}
				}

			}
		}

	}

}
