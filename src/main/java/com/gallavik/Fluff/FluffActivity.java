/*
 * Runs the app's main activity on top of XGSActivity and links it to a native layer: methods
 * declared native here send events into C++, and the public methods report device facts and
 * control notifications, a web view, Bluetooth LE and the camera scanner. Device facts such as
 * volume, battery, storage, install size and time zone are read from system services when asked
 * for. Bluetooth work runs in order: InitBT sizes the device table, StartScan gets location
 * permission and starts a scan, HandleNewScan records matching advertisers, ConnectGattByIndex
 * opens a link, and the GATT callback turns on notifications one descriptor at a time before
 * reporting the connection. Outgoing writes go through MyQueue so that only one characteristic
 * write is in flight at a time, and onCharacteristicWrite starts each next one. Static launch
 * flags are read in onResume and then reset.
 */
package com.gallavik.Fluff;

import android.Manifest;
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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.gallavik.XGS.XGSActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEAdvData;
import com.velvaro.ZapcodeScan;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

//=============================================================================

public class FluffActivity extends XGSActivity
{
	/**
	 * Single-method callback that carries a string result; RequestLocationPermission answers
	 * through it with "true" or "false", which StartScan parses with Boolean.valueOf.
	 */
	public interface CallBack { public void callBack(String s); }
	//=========================================================================
	private static final String TAG = "FluffActivity";

	/**
	 * Lookup table for bytesToHex: an index from 0 to 15 gives the matching upper-case hex digit.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * HandleNewScan compares the parsed advertisement data string against this exactly, and only
	 * advertisers whose data matches are added to the device table.
	 */
	private static final String mFurbyID = "34140000";
	/**
	 * Capacity of mDeviceData, allocated in InitBT; device indices handed to native code run from
	 * 0 to this value minus one.
	 */
	private static final int mMaxDevices = 32;
	/**
	 * Size of each manData buffer created in HandleNewScan; only the first manDataLen bytes are
	 * filled and the rest stay zero.
	 */
	private static final int mMaxManData = 64;
	//=========================================================================

	static
	{
		Log.i(TAG, "Java is GO!");
		try
		{
			// Loads when the class is initialised, before onCreate can run; a link failure ends
			// the process with exit code 1, so the activity never starts without this library.
			System.loadLibrary("zapcodescan");
		} 
		catch(UnsatisfiedLinkError e) 
		{
			System.err.println("Velvaro library failed to load!\n" + e);
			System.exit(1);
		}
	}

	// Live state
	public static boolean mIsRunning = false;
	// Push notification state
	public static boolean mStartedByPushNotification = false;
	// Local notification state
	public static boolean mStartedByLocalNotification = false;
	/**
	 * Passed to native code together with the launch type in onResume; unlike the two flags above,
	 * it is not cleared there.
	 */
	public static String mStartedByNotificationID = null;

	/**
	 * Holds the callback of a permission request that is waiting on the system dialog, and
	 * onRequestPermissionsResult answers through it. Because the field is static, every instance
	 * shares it, and a newer waiting request replaces an older one.
	 */
	@SuppressLint("NewApi")
	private static CallBack permissionCallback;

	//-------------------------------------------------------------------------
	// Java/C++ Functions
	
	native int SampleGetNativeInt();
	
	/**
	 * Public wrapper that forwards to the native SampleGetNativeInt and returns its value
	 * unchanged.
	 */
	public int SampleGetInt()
	{
		return SampleGetNativeInt();
	}
	
	//-------------------------------------------------------------------------

	public void SampleVoid()
	{
		Log.i(TAG, "SampleVoid");
	}
	
	//-------------------------------------------------------------------------
	//=========================================================================
	
    /** Get the current volume level as a fraction of the max level **/
    public float GetVolume()
    {
        // Measures only the music stream. Example: level 7 of a maximum of 15 gives 7 / 15 ≈
        // 0.467; the cast to float comes first so that integer division does not floor the result
        // to 0.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (float)volumeLevel / maxVolumeLevel;
    }
    
    /** Check if the OS has set notifications off for this app **/
    public boolean GetNotificationsAllowed()
    {
    	// Not implemented; always reports false
    	return false;
    }
    
    /** Information to find out if the device is being charged **/
    public boolean IsDeviceCharging()
    {
        // Register to receive the current battery status as a sticky broadcast so we don't need to unregister after
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Parse the broadcast result to find out if the device is being charged
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts, so a device left on the charger at 100 percent still returns
        // true. A missing status extra yields -1, which matches neither constant and gives false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
    
    /** Information to find out the current battery level **/
    public float GetBatteryLevel()
    {
        // Register to receive the current battery status as a sticky broadcast so we don't need to unregister after
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        // Parse the broadcast result to get the battery level as a percentage
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Divides in float before scaling to a percentage. Example: level 150 with scale 200 gives
        // 150 / 200 × 100 = 75.0.
        return level / (float)scale * 100f;
    }
	
	/** Size of APK package + data **/
	public int CalculateInstallSize()
	{
		// Adds the APK file size to the recursive size of the app's data directory. Any exception
		// is logged and the method returns whatever was added before it, so a failed package
		// lookup returns 0.
		int totalSize = 0;
		try
		{
			PackageManager pm = getPackageManager();
			
			// Find size of APK on device
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
			File apkFile = new File(appInfo.sourceDir);
			int apkSize = (int)apkFile.length();
			totalSize += apkSize;
			Log.d(TAG, "CalculatedInstallSize - APK Size: " + Integer.toString(apkSize));
			
			// Find size of app data on device
			File dataFile = new File(appInfo.dataDir);
			// CalculateDirSize walks subdirectories recursively; a directory it cannot list adds 0
			// instead of throwing.
			int dataSize = CalculateDirSize(dataFile);
			totalSize += dataSize;
			Log.d(TAG, "CalculatedInstallSize - Data Size: " + Integer.toString(dataSize));
		} 
		catch (NameNotFoundException nnfe)
		{
			Log.e(TAG, "CalculateInstallSize - Failed to get package name");
		}
		catch(Exception ex)
		 {
		 Log.e(TAG, "CalculatedInstallSize - Exception: " + Log.getStackTraceString(ex));
		}
		return totalSize;
	}

	/** Total storage available on device **/
	public long GetDeviceStorageSize()
	{
		// Adds the capacity of the internal data partition to that of primary external storage
		// when it is mounted. Example: 4096-byte blocks × 2,000,000 blocks gives 8,192,000,000
		// bytes for internal storage alone; the products are computed as long so totals above 2 GB
		// fit.
		long totalSize = 0;
		// Get internal size first
        File internalPath= Environment.getDataDirectory();
        @SuppressLint("NewApi") StatFs internalStat = new StatFs(internalPath.getPath());
        long internalBlockSize = internalStat.getBlockSize();
        long internalTotalBlocks = internalStat.getBlockCount();
        totalSize += internalBlockSize * internalTotalBlocks;
        
        // External storage only if exists
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
	        File externalPath = Environment.getExternalStorageDirectory();
	        @SuppressLint("NewApi") StatFs externalStat = new StatFs(externalPath.getPath());
	        long externalBlockSize = externalStat.getBlockSize();
	        long externalTotalBlocks = externalStat.getBlockCount();
	        totalSize += externalTotalBlocks * externalBlockSize;
        }
        return totalSize;
	}

	/** Total used storage on device **/
	public long GetDeviceStorageUsed()
	{
		// Used space for each volume is total blocks minus available blocks, times the block size.
		// Example: 1,000,000 blocks with 250,000 available and 4096-byte blocks gives 750,000 ×
		// 4096 = 3,072,000,000 bytes.
		long totalSizeUsed = 0;
		// Get internal size first
        File internalPath= Environment.getDataDirectory();
        @SuppressLint("NewApi") StatFs internalStat = new StatFs(internalPath.getPath());
        long internalBlockSize = internalStat.getBlockSize();
        // This variable holds the used block count: total blocks minus the blocks still available
        // to the app.
        long availableBlocks = internalStat.getBlockCount() - internalStat.getAvailableBlocks();
        totalSizeUsed += internalBlockSize * availableBlocks;
       
        // External storage only if exists
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
	        File externalPath = Environment.getExternalStorageDirectory();
	        @SuppressLint("NewApi") StatFs externalStat = new StatFs(externalPath.getPath());
	        long externalBlockSize = externalStat.getBlockSize();
	        long externalAvailableBlocks = externalStat.getBlockCount() -externalStat.getAvailableBlocks();
	        totalSizeUsed+= externalAvailableBlocks * externalBlockSize;
        }
        return totalSizeUsed;
	}

	/** Set the device keep the screen awake **/
	public void SetDeviceKeepAwake(final boolean keepAwake)
	{
		// Window flags have to be changed on the UI thread, so the change is posted there and this
		// method returns before it takes effect. The parameter is final so that the Runnable can
		// read keepAwake.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(keepAwake)
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	//=========================================================================
	// Private helper functions

	/** Calculate the size of a directory **/
	private int CalculateDirSize(File dir)
	{
		// Adds up the sizes of every regular file beneath dir, descending through nested folders,
		// so each subfolder's total is added to its parent's.
		int totalSize = 0;
		// listFiles is called before the checks; it returns null for a path that is missing or not
		// a directory, and the null test below covers that case.
		File[] files = dir.listFiles();
		// A directory that cannot be listed counts as empty
		if (dir.exists() && dir.isDirectory() && files != null) 
		{
			for (File file : files) 
			{
				if (file.isFile()) 
				{
					totalSize += file.length();
				} 
				else 
				{
					// Any entry that is not a regular file recurses; an entry that turns out not
					// to be a directory then contributes 0, because the guard above fails for it.
					totalSize += CalculateDirSize(file);
				}
			}
		}
		return totalSize;
	}
	
    //=========================================================================
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The base activity is initialised first, before getCameraInputSurfaceView is asked for
		// below. The notification client created next has to exist before any doNotification
		// helper runs, because those helpers call it without a null check.
		super.onCreate(savedInstanceState);
		
		// Setup notification manager
		mNotificationManager = new FluffNotificationServiceClient(this);
		// Prune expired notifications
		mNotificationManager.Prune();
		
		// Static, so it shows whether any instance is between onCreate and onDestroy.
		mIsRunning = true;
		ZapcodeScan.onCreateCameraView(getCameraInputSurfaceView());		
	}

    @Override
	protected void onDestroy()
	{
    	// Teardown mirrors onCreate: the camera view is released and mIsRunning is cleared before
    	// the base class is destroyed.
    	ZapcodeScan.onDestroyCameraView();
    	mIsRunning = false;
		super.onDestroy();
	}

    @Override
    protected void onPause()
    {
    	Log.i(TAG, "onPause called");
        super.onPause();
        // ZapcodeScan is paused after the base class, and onResume likewise resumes it after the
        // base class.
        ZapcodeScan.onPause();
    }

    @Override
    protected void onResume()
    {
    	Log.i(TAG, "onResume called");
    	// Launched by notification
    	if(mStartedByLocalNotification)
    	{
    		// A local notification takes precedence when both flags are set; native code receives
    		// launch type 1 and the stored notification ID.
    		Java2CppCallbackLaunchedByNotification(1, mStartedByNotificationID);
    		Log.i(TAG, "Launched by local notification");
    	}
    	else if(mStartedByPushNotification)
    	{
    		Java2CppCallbackLaunchedByNotification(2, mStartedByNotificationID);
    		Log.i(TAG, "Launched by push notification");
    	}
    	// Reset flags
    	mStartedByLocalNotification = false;
    	// Both flags are cleared after the check, so later resumes, such as a return from another
    	// app, are not reported again as notification launches.
    	mStartedByPushNotification = false;
        
        super.onResume();
        ZapcodeScan.onResume();
    }

    //=========================================================================
    // Notification Handling
    
    private FluffNotificationServiceClient mNotificationManager;

    //-------------------------------------------------------------------------
    // Java/C++ Functions

    private void doNotificationAddUpdate(String id, int groupId, String titleText, String bodyText, String buttonText, int secondsAfterNow)
    {
		// Forwards all arguments unchanged to the notification client created in onCreate.
		mNotificationManager.AddUpdate(id, groupId, titleText, bodyText, buttonText, secondsAfterNow);
    }
    /**
     * Two overloads: a String cancels one notification by its ID and an int cancels a whole group
     * by group ID, both through the client.
     */
    private void doNotificationCancel(String id)
    {
		mNotificationManager.Cancel(id);
    }
    private void doNotificationCancel(int groupId)
    {
		mNotificationManager.Cancel(groupId);
    }
    private void doNotificationCancelAll()
    {
		mNotificationManager.CancelAll();
    }
	
	//-------------------------------------------------------------------------

    // launchType: 1 = local notification, 2 = push notification
    native void Java2CppCallbackLaunchedByNotification(int launchType, String notificationID);
    
    //=========================================================================
    // Immersive mode Handling
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		// The flags are reapplied every time focus comes back. IMMERSIVE_STICKY lets a swipe show
		// the system bars briefly, and the LAYOUT flags keep content laid out as if the bars were
		// hidden, so the content does not jump.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

    //=========================================================================
    // Push Notification Handling

    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key under which storeRegistrationId records the version code that the registration ID was
     * obtained with; getRegistrationId treats a mismatch as no registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
	
    /** GCM sender ID (project number). */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Uses a stored registration ID when it still matches the current app version and reports it
     * to native code at once. Otherwise registration runs on a background task, which reports and
     * stores the new ID when it arrives.
     */
    private void registerForPushNotifications()
    {
        if(checkPlayServices())
        {
            // The instance returned here is discarded; registerInBackground gets its own.
            GoogleCloudMessaging.getInstance(this);
            String regid = getRegistrationId(getApplicationContext());
            // getRegistrationId returns an empty string, never null, for a missing or stale ID, so
            // isEmpty is the only test needed.
            if(regid.isEmpty())
            {
                registerInBackground();
            }
            else
            {
            	Java2CppCallbackRegisteredPushNotifications(regid);
            }
        }
        else
        {
            Log.i(TAG, "Cannot register push notifications. No valid Google Play Services APK found.");
        }
    }
    
    /** Check the device to make sure it has the Google Play Services APK. */
    private boolean checkPlayServices()
    {
        // Any result other than SUCCESS, including a services app that only needs an update, makes
        // registration be skipped.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS)
        {
            Log.w(TAG, "Google Play Services not found!");
            return false;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    
    /** Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}. */
    private void storeRegistrationId(Context context, String regId)
    {
    	// Uses the same preferences file name as getRegistrationId, the simple class name, so the
    	// two read and write the same store; changing one name would make stored IDs invisible to
    	// the other.
    	SharedPreferences prefs = getSharedPreferences(FluffActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    	int appVersion = getAppVersion(context);
    	Log.i(TAG, "Saving regId on app version " + appVersion);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(PROPERTY_REG_ID, regId);
    	editor.putInt(PROPERTY_APP_VERSION, appVersion);
    	// commit writes synchronously; it is reached from the AsyncTask's worker thread, so the UI
    	// thread does not wait on the disk.
    	editor.commit();
    }
    
    /** Gets the current registration ID for application on GCM service, if there is one. */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getSharedPreferences(FluffActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing key yields the empty string, which is the value callers check for.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if(registrationId.isEmpty())
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if(registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /** Registers the application with GCM servers asynchronously.
     * Stores the registration ID and the app versionCode in the application's shared preferences. */
    private void registerInBackground()
    {
        // gcm.register blocks on the network, so it runs in doInBackground on a worker thread;
        // onPostExecute only logs the outcome on the UI thread.
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                	Context context = getApplicationContext();
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    // Native code is told before the ID is stored, and both steps run on the
                    // worker thread. An IOException from register skips both and stores nothing,
                    // so the next call to registerForPushNotifications tries again.
                    Java2CppCallbackRegisteredPushNotifications(regid);
                    storeRegistrationId(context, regid);
                }
                catch (IOException ex)
                {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
            	Log.i(TAG, "registerInBackground: " + msg + "\n");
            }

        }.execute(null, null, null);
    }
    
    /** @return Application's version code from the {@code PackageManager}. */
    private static int getAppVersion(Context context)
    {
    	try
    	{
    		// Looks up this app's own package, so the lookup is expected to succeed;
    		// getRegistrationId compares the returned version code against the stored one.
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		return packageInfo.versionCode;
       	}
        catch (NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    //-------------------------------------------------------------------------

    native void Java2CppCallbackRegisteredPushNotifications(String messageID);

    //=========================================================================
    // Time Zone
    
    /** Get the raw time zone offset in milliseconds. */
    public int GetTimeZone()
    {
    	// getRawOffset leaves out daylight saving. Example: a zone one hour ahead of UTC returns
    	// 3,600,000 even on a summer date when local time is two hours ahead.
    	TimeZone tz = TimeZone.getDefault();
    	return tz.getRawOffset();
    }
    
    //=========================================================================
    // Web View
    
    WebViewJavaScriptInterface webViewJSInterface;
	/**
	 * Non-null while a web view is shown: OpenWebBrowser does nothing while it is set, and the
	 * close and navigation methods do nothing while it is null.
	 */
	RelativeLayout webViewContainerLayout = null;

    /** The opening of the webview is a 2 step process: first we load the webview with its settings in it.
	  * Then we use SetViewOnLayoutContainer to put this webview on a viewgroup that will be added
	  * to the activity, which makes the view appear in the main window.
	  */
    public void OpenWebBrowser(int X, int Y, int width, int height, String webURL)
    {
    	// X, Y, width and height are pixel values, used as the left margin, top margin and size of
    	// the web view inside a full-screen RelativeLayout.
    	Log.i(TAG, "Opening Web View: " + X + " " + Y + " " + width + " " + height + " " + webURL);
    	// The container is assigned inside the posted Runnable rather than here, so this guard
    	// only reflects opens that have already run on the UI thread.
    	if (webViewContainerLayout == null)
    	{
    		// Load interface
    		webViewJSInterface = new WebViewJavaScriptInterface(this);
    		// Now that the webview has been loaded, the webviewLayout has to add the loaded webview on it
    		// and add this view to the activity.
    		runOnUiThread
    		(
    			new Runnable()
    			{
    				// The anonymous Runnable copies its arguments through init, which returns
    				// this, so construction and setup fit in the single expression passed to
    				// runOnUiThread.
    				FluffActivity activity = null;
    				String finalWebURL;
    				int finalX, finalY, finalWidth, finalHeight;
    				
    				public Runnable init(FluffActivity act, String webURL, int X, int Y, int width, int height)
					{
						activity = act;
    					finalWebURL = webURL;
    					finalX = X;
    					finalY = Y;
    					finalWidth = width;
    					finalHeight = height;
    					return this;
					}

		            public void run()
		            {
		            	// Create the layout for fullscreen view
		            	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		                try
		                {
		                	// Built inside the posted Runnable so that the WebView is created on
		                	// the UI thread.
		                	WebView webView = new WebView(activity);
		                	webView.getSettings().setJavaScriptEnabled(true);
		                	// Pages get a JavaScript object named WebViewJSInterface; its
		                	// annotated PostMessage method forwards strings to native code.
		                	webView.addJavascriptInterface(webViewJSInterface, "WebViewJSInterface");
		                	webView.loadUrl(finalWebURL);
		                	// A plain WebViewClient keeps link navigation inside this view instead
		                	// of passing it to an external browser.
		                	webView.setWebViewClient(new WebViewClient());
		                	// Now lets add the layout to this custom view, and add it to the main content for it to be seen.
		                	RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
		                	rlp2.leftMargin = finalX;
		                	rlp2.topMargin = finalY;
		                	webView.setLayoutParams(rlp2);
		                	// This local variable shadows the field; SetViewOnLayoutContainer
		                	// assigns the field itself and returns the same object.
		                	RelativeLayout webViewContainerLayout = SetViewOnLayoutContainer(webView);
		                	// The full-screen container is layered over the existing content,
		                	// while the web view inside it keeps its own size and offset.
		                	addContentView(webViewContainerLayout, rlp);
		                }
		                catch (Exception e)
		                {
		                	// Errors are only logged; if the container was never assigned, a later
		                	// call to OpenWebBrowser can try again.
		                	Log.i(TAG, "Exception found when loading the webview: " + e.toString());
		                }
		            }
    			}.init(this, webURL, X,Y, width, height)
    		);
    	}
    }

    // Stores the container webview as a member, so that the activity can easily manipulate it
    public RelativeLayout SetViewOnLayoutContainer(WebView webView)
	{
        // Wraps the web view in a new match-parent RelativeLayout, stores that layout in
        // webViewContainerLayout and returns it. The web view becomes child 0, which
        // NavigateBackwards and NavigateForwards rely on.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	this.webViewContainerLayout = new RelativeLayout(this);
    	this.webViewContainerLayout.setLayoutParams(rlp);
    	webViewContainerLayout.addView(webView);
    	return webViewContainerLayout;
	}

    /**
     * Removal runs on the UI thread; the null test here only skips posting when nothing is open.
     */
    public void CloseWebBrowser()
    {
    	Log.i(TAG, "Closing Web View");
    	if (webViewContainerLayout != null)
    	{
    		runOnUiThread
    		(
    			new Runnable()
    			{
		            public void run()
		            {
		            	// The parent is the view that addContentView attached the container to.
		            	// Removing the container hides the page, and clearing the field lets
		            	// OpenWebBrowser open a new one.
		            	ViewGroup vg = (ViewGroup) webViewContainerLayout.getParent();
		            	vg.removeView(webViewContainerLayout);
		            	webViewContainerLayout = null;
		            }
    			}
    		);
    	}
    }

    /** Loads the previous page in the webview, if there is one. */
    public void NavigateBackwards()
	{
		Log.i(TAG, "Navigating backwards in the Web View");
    	if (webViewContainerLayout != null)
    	{
    		runOnUiThread
    		(
    			new Runnable()
    			{
		            public void run()
		            {
		            	// At least the webview must be inside this layout...
		            	if (webViewContainerLayout.getChildCount() > 0)
		            	{
			            	// The webview is the first component in the list.
		            		WebView webView = (WebView) webViewContainerLayout.getChildAt(0);
		            		// canGoBack guards against an empty history, so a call made on the
		            		// first page does nothing.
		            		if (webView.canGoBack())
		            			webView.goBack();
		            	}
		            }
    			}
    		);
    	}
	}

    /** Loads the next page in the webview, if there is one. */
    public void NavigateForwards()
	{
		Log.i(TAG, "Navigating forwards in the Web View");
    	if (webViewContainerLayout != null)
    	{
    		runOnUiThread
    		(
    			new Runnable()
    			{
		            public void run()
		            {
		            	if (webViewContainerLayout.getChildCount() > 0)
		            	{
			            	// The webview is the first component in the list.
		            		WebView webView = (WebView) webViewContainerLayout.getChildAt(0);
		            		// canGoForward is false until a back step has been taken, so this does
		            		// nothing on the newest page.
		            		if (webView.canGoForward())
		            			webView.goForward();
		            	}
		            }
    			}
    		);
    	}
	}

    public class WebViewJavaScriptInterface
    { 
        Context mContext; 
       
        /** Instantiate the interface and set the context */
        WebViewJavaScriptInterface(Context c)
        {
            mContext = c;
        }
       /** Pass a message from the web page to native code */
        @JavascriptInterface
        public void PostMessage(String message)
        {
            // WebView calls this on its own background thread rather than the UI thread, so native
            // code receives messages on that thread.
            Java2CppWebViewCallback(message);
        }
    }
    
   	//-------------------------------------------------------------------------

    native int Java2CppWebViewCallback(String URL);

    //=========================================================================
    // Bluetooth
    
    private static final int STATE_DISCONNECTED = 0;
    /**
     * Values of mConnectionState: it moves to CONNECTING in ConnectGattByIndex, to CONNECTED once
     * every notification descriptor has been written, and back to DISCONNECTED in
     * ChangeConnection_Disconnected.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    
    private Handler mHandler;
    
    /**
     * Request code passed to startActivityForResult when the user is asked to turn Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * Scans before Lollipop use this callback on the adapter; Lollipop and later use newApiScanner
     * with newApiScanCallBack and with the filters and settings built in Scan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback newApiScanCallBack;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Left empty, so the scanner reports every advertiser and HandleNewScan does the filtering.
     */
    private List<ScanFilter> newApiScanFilters = new ArrayList<ScanFilter>();
    private ScanSettings newApiScanSettings;
    private BluetoothLeScanner newApiScanner;

    /**
     * True from a successful scan start until StopScan; Scan refuses to start another scan while
     * it is set.
     */
    private boolean mScanning;
    /**
     * Mirrors mBluetoothGatt; both are set in ConnectGattByIndex and cleared in DisconnectGatt.
     */
    public  static BluetoothGatt sBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Set while a location permission request is outstanding; StartScan ignores calls until the
     * callback clears it.
     */
    private boolean mRequestingPermission;
    /**
     * Number of filled slots in mDeviceData; Scan resets it to 0, which makes indices from an
     * earlier scan invalid.
     */
    private int mDeviceCount;
    /**
     * Index into mDeviceData of the device connected most recently, or -1 after InitBT; native
     * code receives it on connect and on disconnect.
     */
    private int mDeviceConnected;
    private MyBLEData[] mDeviceData;
    /**
     * Descriptor writes still to be sent after connecting; the entry at the head is the write in
     * flight, and onDescriptorWrite removes it.
     */
    private List<MyNotifyData> mNotifyList = new ArrayList<MyNotifyData>();
    // Pending writes, stored as pairs of (byte[] value, UUID characteristic)
    private List MyQueue = new ArrayList();
    
    /**
     * One pending notification setup, as recorded by NotifyAdd: the characteristic, the descriptor
     * UUID and the value.
     */
    class MyNotifyData
    {
    	public BluetoothGattCharacteristic tBTCharacteristic;
    	public UUID tUUIDDescriptor;
    	public byte[] tValue;
    }
    
    /**
     * One row of the scan table: the device, its latest RSSI, a microsecond timestamp from
     * System.nanoTime, the raw scan record and the manufacturer bytes given to native code.
     */
    class MyBLEData
    {
    	public BluetoothDevice device;
    	public int rssi;
    	public long timestamp;
    	public byte[] scanRecord;
    	public byte[] manData;
    	public int manDataLen;
    }
    
    /**
     * Service that holds every characteristic below; writeCharacteristic and NotifyAdd both look
     * it up first and give up if the connected device does not offer it.
     */
    private static final UUID mUUIDService_Furby							= UUID.fromString("DAB91435-B5A1-E29C-B041-BCD562613BDE");
    private static final UUID mUUIDCharacteristic_GeneralPlusListen			= UUID.fromString("DAB91382-B5A1-E29C-B041-BCD562613BDE");
    private static final UUID mUUIDCharacteristic_GeneralPlusWrite			= UUID.fromString("DAB91383-B5A1-E29C-B041-BCD562613BDE");
    private static final UUID mUUIDCharacteristic_RSSIListen				= UUID.fromString("DAB90755-B5A1-E29C-B041-BCD562613BDE");
    private static final UUID mUUIDCharacteristic_NordicListen				= UUID.fromString("DAB90756-B5A1-E29C-B041-BCD562613BDE");
    private static final UUID mUUIDCharacteristic_NordicWrite				= UUID.fromString("DAB90757-B5A1-E29C-B041-BCD562613BDE");
    private static final UUID mUUIDCharacteristic_FileWrite					= UUID.fromString("DAB90758-B5A1-E29C-B041-BCD562613BDE");
    /**
     * The standard Client Characteristic Configuration descriptor UUID defined by Bluetooth, which
     * is written to turn notifications on.
     */
    private static final UUID mUUIDDescriptor_ClientConfig					= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    /**
     * Native receivers for the three listen characteristics: the RSSI as an unsigned byte, and the
     * raw byte payloads of the other two together with their lengths.
     */
    native int Java2CppCallbackRSSI(int rssi);
    native int Java2CppCallbackGeneralPlus(byte[] message, int messageSize);
    native int Java2CppCallbackNordic(byte[] message, int messageSize);
    /**
     * Native receivers for device table events; deviceIndex is a slot of mDeviceData.
     */
    native int Java2CppDeviceNotificationFound(int deviceIndex, byte[] manData, int manDataLen);
    native int Java2CppDeviceNotificationConnect(int deviceIndex, byte[] manData, int manDataLen);
    native int Java2CppDeviceNotificationDisconnect(int deviceIndex);
    
    public boolean IsBLESupported()
    {
        // Checks only the declared system feature, not whether Bluetooth is switched on; IsBLEInit
        // and IsBTEnabled test that.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		else
			return true;  	
    }
    
    public boolean IsBLEInit()
    {
		// False until GetBTAdapater has stored an adapter, and also false while the radio is off.
		if (mBluetoothAdapter == null)
			return false;
		else
		{
	        if (!mBluetoothAdapter.isEnabled())
	        {
	        	return false;
	        }
	        return true;
		}  	
    }
     
    public boolean IsRequestingPermission()
    {
    	return mRequestingPermission;
    }
    
    public boolean IsScanning()
    {
    	return mScanning;
    }
    
    public boolean IsConnecting()
    {
    	return STATE_CONNECTING == mConnectionState;
    }
    
    public boolean IsConnected()
    {
    	return STATE_CONNECTED == mConnectionState;
    }
  
    public void InitBT()
    {
    	Log.i(TAG, "InitBT Start");
    	
		// Must run before scanning, because HandleNewScan writes into these preallocated slots;
		// calling it again discards earlier results.
		this.mDeviceData = new MyBLEData[FluffActivity.mMaxDevices];
		for(int i = 0; i < FluffActivity.mMaxDevices; ++i)
		{
			this.mDeviceData[i] = new MyBLEData();
		}
    	
		this.mDeviceCount = 0;
		// -1 means no device has been connected yet.
		this.mDeviceConnected = -1;
		
		Log.i(TAG, "InitBT End");
    }

    public void GetBTAdapater()
    {
    	Log.i(TAG, "GetBTAdapater Start");
    	
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is stored even when Bluetooth is disabled. The enable request runs as a
        // separate activity whose answer comes back through onActivityResult with
        // REQUEST_ENABLE_BT, so this method returns before the user decides.
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
		if (this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	    	Log.i(TAG, "GetBTAdapater Request");
		}
		else
			Log.i(TAG, "GetBTAdapater Okay");
    }

    public boolean IsBTEnabled()
    {
        // Asks the default adapter directly, so it works before GetBTAdapater has run; a device
        // without Bluetooth returns false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
            return false;
        else
            return bluetoothAdapter.isEnabled();
    }

    @SuppressLint("NewApi")
	public static void RequestLocationPermission(Activity currentActivity, CallBack callback)
    {
        // BLE scan results need coarse location on Android 6 and later. Below API 23, or when
        // permission is already granted, the callback runs synchronously inside this call;
        // otherwise it is kept in permissionCallback and runs later from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Permission automatically granted on SDK < 23 upon installation
            callback.callBack("true");
        }
        else if (currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            callback.callBack("true");
        }
        else
        {
        	permissionCallback = callback;
        	String[] newPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            // Request code 1 is the code that onRequestPermissionsResult checks for.
            currentActivity.requestPermissions(newPermissions, 1);
        }
    }

    @Override
    @SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An interrupted request comes back with no entries and is answered as refused
        if(requestCode == 1 && (permissions.length == 0 || permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)))
        {
            // Any single refusal answers "false" and stops. When every entry is granted, the
            // answer is whether any result exists: one granted entry gives "true", and an empty
            // result gives "false".
            for (int i = 0; i < permissions.length; i++)
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    permissionCallback.callBack("false");
                    return ;
                }
            }

            permissionCallback.callBack(String.valueOf(grantResults.length > 0));
        } 
    }

    public void StartScan()
    {
        // The flag blocks a second request while the dialog is open. The callback clears it
        // whether or not permission was given, and a refusal simply ends without scanning.
        if(!this.mRequestingPermission)
        {
            this.mRequestingPermission = true;
            RequestLocationPermission(this, new CallBack()
			{
                @Override
                public void callBack(String s)
                {
                    mRequestingPermission = false;
                    boolean bSuccess = Boolean.valueOf(s);
                    if(bSuccess)
                    {
                        Scan();
                    }
                }
            });
        }
        else
        {
            Log.w(TAG, "StartScan : Already requesting permission.");
        }
    }
	
    @SuppressLint("NewApi")
	private void Scan()
    {
    	if(!this.mScanning)
        {
            Log.i(TAG, "StartScan");

            // Results of an earlier scan are dropped by resetting the count, not by clearing the
            // slots; old slot contents are overwritten as new devices arrive.
            this.mDeviceCount = 0;
            
            // A link still open is closed first, and native code is told
            DisconnectGatt();
            
            boolean bRet = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                // Balanced mode sits between the low-power and low-latency modes in the trade of
                // delay against battery use.
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                this.newApiScanSettings = scanSettingsBuilder.build();

                this.newApiScanCallBack = new ScanCallback()
                {
                	@Override
                    public void onBatchScanResults(List<ScanResult> results)
                    {
                		super.onBatchScanResults (results);
                    	
                		// Batch results arrive only when the settings ask for a report delay; with
                		// the default delay used here, results come one at a time through
                		// onScanResult.
                		for(int i = 0; i < results.size(); ++i)
                    		HandleNewScan(results.get(i).getDevice(), results.get(i).getRssi(), results.get(i).getScanRecord().getBytes());
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result)
                    {
                    	super.onScanResult (callbackType, result);
                    	
                     	HandleNewScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }

                    @Override
                    public void onScanFailed(int errorCode)
                    {
                    	super.onScanFailed (errorCode);
                    	
                    	switch(errorCode)
                    	{
                    	case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            // Only SCAN_FAILED_FEATURE_UNSUPPORTED triggers a stop; other error
                            // codes pass through with no action.
                            newApiScanner.stopScan(newApiScanCallBack);
                            break;
                        default:
                        	break;
                        }
                    }
                    
                };
                
                // The scanner comes from the default adapter rather than mBluetoothAdapter, so
                // this branch does not need GetBTAdapater to have run.
                this.newApiScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                this.newApiScanner.startScan(this.newApiScanFilters, this.newApiScanSettings, this.newApiScanCallBack);
                // startScan returns void, so success is assumed on this path, and a later failure
                // is reported through onScanFailed.
                bRet = true;
			}
			else
			{
	            this.mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	            {
	                @Override
	                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
	                {
	                	HandleNewScan(device, rssi, scanRecord);
                    }
	            };
	            
	            // The legacy call returns whether the scan actually began.
	            bRet = this.mBluetoothAdapter.startLeScan(this.mLeScanCallback);
			}
			
            if(bRet == false)
                Log.e(TAG, "StartScan FAILED");

            // A failed start leaves mScanning false, so the next StartScan can try again.
            this.mScanning = bRet;
        }
        else
        {
            Log.w(TAG, "Scan : Already scanning.");
        }
    }
    
    private void HandleNewScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
    {
    	boolean bFound = false;
    	// Parses the raw advertisement with BKBluetoothLEAdvData; an entry whose advertised name
    	// is empty is skipped before any other check.
    	BKBluetoothLEAdvData oAdvData = new BKBluetoothLEAdvData(scanRecord);
    	if(!oAdvData.GetName().equals(""))
    	{
    		for(int i = 0; i < mDeviceCount; ++i)
    		{
    			// BluetoothDevice equality compares hardware addresses, so the same radio seen
    			// again matches its slot. A known device is updated in place and native code is
    			// not told again.
    			if(device.equals(mDeviceData[i].device))
    			{
    				mDeviceData[i].rssi = rssi;
        			// Microseconds from a monotonic clock, nanoTime / 1000: 5,000,000,000 ns
        			// becomes 5,000,000. Only differences between timestamps carry meaning.
        			mDeviceData[i].timestamp = (System.nanoTime() / 1000L);
        			mDeviceData[i].scanRecord = scanRecord;
        			bFound = true;
    			}
    		}
    		String strData = oAdvData.GetData();
    		// A new device is added only when its data string equals mFurbyID exactly.
    		if(bFound == false && strData.equals(mFurbyID))
			{
    			Log.i(TAG, "found device: " + device.getName() + " --- " + device.getAddress() + " --- " + String.valueOf(bFound) + " --- " + strData);
				mDeviceData[mDeviceCount].device = device;
    			mDeviceData[mDeviceCount].rssi = rssi;
    			mDeviceData[mDeviceCount].timestamp = (System.nanoTime() / 1000L);
    			mDeviceData[mDeviceCount].scanRecord = scanRecord;
    			mDeviceData[mDeviceCount].manData = new byte[mMaxManData];
    			// StringToBytes turns the hex string into bytes, and half the string length is
    			// copied, two characters per byte. Example: a data string of 8 characters gives
    			// manDataLen 4, and the rest of the 64-byte buffer stays zero.
    			System.arraycopy(BKBluetoothLEUtils.StringToBytes(strData), 0, mDeviceData[mDeviceCount].manData, 0, strData.length() / 2);
    			mDeviceData[mDeviceCount].manDataLen = strData.length() / 2;
    			// The arguments are evaluated left to right, so all three read the new slot, and
    			// the post-increment in the last one raises mDeviceCount only after that.
    			Java2CppDeviceNotificationFound(mDeviceCount, mDeviceData[mDeviceCount].manData, mDeviceData[mDeviceCount++].manDataLen);
			}
    	}
    }

    @SuppressLint("NewApi")
	public void StopScan()
    {
    	// Stops whichever scanner Scan used, chosen by the same API level test, and clears
    	// mScanning in either case.
    	if(this.mScanning)
        {
            Log.i(TAG, "ScanStop");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
                if (this.newApiScanner != null && this.newApiScanCallBack != null)
                    this.newApiScanner.stopScan(this.newApiScanCallBack);
			}
			else
			{
		        if (this.mBluetoothAdapter != null && this.mLeScanCallback != null)
		            this.mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
			}
	        this.mScanning = false;
        }
        else
        {
            Log.w(TAG, "StopScan : Already not scanning.");
        }
    }
    
    public int GetNumScanResults()
    {
    	return this.mDeviceCount;
    }

    /**
     * Each of these getters returns a default for an index outside 0 to mDeviceCount - 1: null for
     * the name, address and data, and 0 for the numbers. getName can itself return null for a
     * device without a cached name.
     */
    public String GetResultNameByIndex(int i_iIndex)
	{
		return (i_iIndex >= 0 && i_iIndex < this.mDeviceCount) ? this.mDeviceData[i_iIndex].device.getName() : null;
	}

	public String GetResultAddressByIndex(int i_iIndex)
	{
		return (i_iIndex >= 0 && i_iIndex < this.mDeviceCount) ? this.mDeviceData[i_iIndex].device.getAddress() : null;
	}
	
	public int GetResultRSSIByIndex(int i_iIndex)
	{
		return (i_iIndex >= 0 && i_iIndex < this.mDeviceCount) ? this.mDeviceData[i_iIndex].rssi : 0;
	}
	
	public long GetResultTimeStampByIndex(int i_iIndex)
	{
		return (i_iIndex >= 0 && i_iIndex < this.mDeviceCount) ? this.mDeviceData[i_iIndex].timestamp : 0L;
	}
	
	public int GetResultManDataLenByIndex(int i_iIndex)
	{
		return (i_iIndex >= 0 && i_iIndex < this.mDeviceCount) ? this.mDeviceData[i_iIndex].manDataLen : 0;
	}
	
	public byte[] GetResultManDataByIndex(int i_iIndex)
	{
		// Returns the table's own 64-byte buffer, so a caller that changes it changes the stored
		// data; only the first manDataLen bytes came from the scan.
		return (i_iIndex >= 0 && i_iIndex < this.mDeviceCount) ? this.mDeviceData[i_iIndex].manData : null;
	}
	
     
    /**
     * Indices outside the table are ignored silently. Scanning is stopped before connecting.
     * connectGatt with autoConnect false makes one direct attempt, and its results arrive on
     * mGattCallback on a binder thread.
     */
    public void ConnectGattByIndex(int i_iIndex)
	{
		Log.i(TAG, "ConnectGattByIndex: "+i_iIndex);
		
		if(i_iIndex >= 0 && i_iIndex < this.mDeviceCount)
		{
    		Log.i(TAG, "Changing state to STATE_CONNECTING");
    		this.mConnectionState = STATE_CONNECTING;
			if(this.mScanning)
				StopScan();
			Log.i(TAG, "ConnectGattByIndex: Calling connectGatt");
			this.mBluetoothGatt = mDeviceData[i_iIndex].device.connectGatt(this, false, mGattCallback);
			// When refresh succeeds the cached service list is dropped, so onConnectionStateChange
			// finds no services and calls discoverServices.
			RefreshDeviceCache(this.mBluetoothGatt);
	        FluffActivity.sBluetoothGatt = this.mBluetoothGatt;
            this.mDeviceConnected = i_iIndex;
            Log.i(TAG, "ConnectGattByIndex End");
		}
	}

    // Calls the hidden BluetoothGatt.refresh() via reflection to clear the cached services
    public static boolean RefreshDeviceCache(BluetoothGatt gatt){
        // Returns the boolean result of refresh, or false when the method is missing, cannot be
        // accessed or throws; each of these errors is caught and logged.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception e) {
            Log.e("BluetoothCache", "An exception occured while refreshing device");
        }
        return false;
    }

    
    // Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
        	Log.i(TAG, "onConnectionStateChange");
            
        	if(newState == BluetoothProfile.STATE_CONNECTED)
            {
        		Log.i(TAG, "onConnectionStateChange BluetoothProfile.STATE_CONNECTED");
        		// Each new connection starts with an empty notify list, so entries left from an
        		// earlier link are not replayed.
        		mNotifyList.clear();
        		// With cached services, discovery is skipped and onServicesDiscovered is called
        		// directly with GATT_SUCCESS, so both paths set up notifications the same way.
        		if(gatt.getServices().size() == 0)
        			gatt.discoverServices();
        		else
        			onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
            	Log.i(TAG, "onConnectionStateChange BluetoothProfile.STATE_DISCONNECTED");
            	// A disconnect from the remote side or a lost link also goes through
            	// DisconnectGatt, which closes the handle and tells native code.
            	DisconnectGatt();
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // The null check skips setup when DisconnectGatt has already torn the link down.
            if (status == BluetoothGatt.GATT_SUCCESS && mBluetoothGatt != null)
            {
                Log.i(TAG, "onServicesDiscovered SUCCESS");
                // Three characteristics are queued in this order, and their descriptors are then
                // written one at a time, each next write started from onDescriptorWrite, because a
                // GATT client handles one operation at a time.
                NotifyAdd(mUUIDCharacteristic_RSSIListen, mUUIDDescriptor_ClientConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                NotifyAdd(mUUIDCharacteristic_GeneralPlusListen, mUUIDDescriptor_ClientConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                NotifyAdd(mUUIDCharacteristic_NordicListen, mUUIDDescriptor_ClientConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Without the service nothing was added, so the link is dropped
                if(mNotifyList.isEmpty())
                	DisconnectGatt();
                else
                	NotifyChar(gatt, mNotifyList.get(0));
                // Logs the full service tree after every successful discovery.
                DebugOutServiceInfo();
            }
            else
            {
            	DisconnectGatt();
                Log.e(TAG, "onServicesDiscovered FAILED: " + status);
            }
        }
        
        // Each call repeats the service lookup, so the three additions either all succeed or all
        // fail together.
        private void NotifyAdd(UUID i_tCharacteristic, UUID i_tDescriptor, byte[] i_tValue)
        {
            BluetoothGattService LumService = mBluetoothGatt.getService(mUUIDService_Furby);
            if(LumService == null)
            {
                Log.e(TAG, "LumService still null");
            }
            else
            {
            	MyNotifyData data = new MyNotifyData();
            	data.tBTCharacteristic = LumService.getCharacteristic(i_tCharacteristic);
            	data.tUUIDDescriptor = i_tDescriptor;
            	data.tValue = i_tValue;
            	mNotifyList.add(data);
            }
        }

        private boolean NotifyChar(BluetoothGatt gatt, MyNotifyData i_tMyNotifyData)
        {
        	// Turns on local delivery first, then writes ENABLE_NOTIFICATION_VALUE into each
        	// descriptor of the characteristic; the descriptor write is what tells the remote
        	// device to start sending notifications.
        	gatt.setCharacteristicNotification(i_tMyNotifyData.tBTCharacteristic, true);
        	for(BluetoothGattDescriptor descriptor: i_tMyNotifyData.tBTCharacteristic.getDescriptors())
        	{
        		boolean bSuccess = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        		if(!bSuccess || !gatt.writeDescriptor(descriptor))
        			return false;
        	}
        	return true;
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
        	Log.i(TAG, "onCharacteristicChanged");
        	
        	// Dispatch goes by UUID: each listen characteristic goes to its own native receiver,
        	// and an unknown one is only logged.
        	if (characteristic.getUuid().equals(mUUIDCharacteristic_RSSIListen))
        	{
        		// Reads the first byte as unsigned, so 0xC4 arrives as 196 rather than -60.
        		int iRssi = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        		Log.i(TAG, "onCharacteristicChanged RSSI: " + iRssi);
        		Java2CppCallbackRSSI(iRssi);
        	}
        	else if (characteristic.getUuid().equals(mUUIDCharacteristic_GeneralPlusListen))
        	{
        		Log.i(TAG, "onCharacteristicChanged GeneralPlusListen");
        		byte[] aMessage = characteristic.getValue();
        		// The value is passed on with its full length, and no copy is made here.
        		Java2CppCallbackGeneralPlus(aMessage, aMessage.length);
        	}
        	else if (characteristic.getUuid().equals(mUUIDCharacteristic_NordicListen))
        	{
        		Log.i(TAG, "onCharacteristicChanged NordicListen");
        		byte[] aMessage = characteristic.getValue();
        		Java2CppCallbackNordic(aMessage, aMessage.length);
        	}
        	else
        		Log.e(TAG, "onCharacteristicChanged UNKNOWN UUID: "+characteristic.getUuid().toString());
        	
        	Log.i(TAG, "onCharacteristicChanged End");
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            	Log.i(TAG, "onCharacteristicRead SUCCESS " + characteristic.getUuid());
            else
            	Log.e(TAG, "onCharacteristicRead FAILED " + characteristic.getUuid());
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            	Log.i(TAG, "onCharacteristicWrite SUCCESS " + characteristic.getUuid());
            else
            	Log.e(TAG, "onCharacteristicWrite FAILED " + characteristic.getUuid());
            // A failed write is dropped too, so the ones behind it still go out
            MyQueue.remove(0);
            // The two removals drop the value and its UUID, which together form the head pair of
            // MyQueue, before the next pair is started.
            MyQueue.remove(0);
            writeCharacteristicQueueProcess();
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
        	Log.i(TAG, "onDescriptorWrite");
            // Only a successful write moves setup forward. On failure the entry stays at the head
            // and no further write starts, so the state stays CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
            	// The entry at the head is the one just written; when none remain, setup is
            	// complete.
            	mNotifyList.remove(0);
            	if(mNotifyList.size() == 0)
            	{
            		// Writes queued during setup are discarded before native code learns of the
            		// connection, and ChangeConnection_Connected then clears the queue again.
            		MyQueue.clear();
            		// Uses mDeviceConnected from ConnectGattByIndex to report which table slot is
            		// now connected, together with its manufacturer data.
            		Java2CppDeviceNotificationConnect(mDeviceConnected, mDeviceData[mDeviceConnected].manData, mDeviceData[mDeviceConnected].manDataLen);
            		ChangeConnection_Connected();
            	}
            	else
            	{
            		NotifyChar(gatt, mNotifyList.get(0));
            	}
            }
            else
           		Log.e(TAG, "onDescriptorWrite FAIL " + status);
        }
        
		@Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
        	Log.i(TAG, "onDescriptorRead");
            if(status != BluetoothGatt.GATT_SUCCESS)
                Log.e(TAG, "onDescriptorRead FAIL " + status);
        }
	};
	
	/**
	 * All three public writers share one FIFO queue; the target UUID travels with each value, so
	 * the order is kept across characteristics.
	 */
	public void writeCharacteristicGeneralPlus(byte[] i_aValue)
	{
		Log.i(TAG, "writeCharacteristicGeneralPlus");
		writeCharacteristicQueueAdd(i_aValue, mUUIDCharacteristic_GeneralPlusWrite);
	}
	
	public void writeCharacteristicNordic(byte[] i_aValue)
	{
		Log.i(TAG, "writeCharacteristicNordic");
		writeCharacteristicQueueAdd(i_aValue, mUUIDCharacteristic_NordicWrite);
	}
	
	public void writeCharacteristicFileWriter(byte[] i_aValue)
	{
		Log.i(TAG, "writeCharacteristicFileWriter");
		writeCharacteristicQueueAdd(i_aValue, mUUIDCharacteristic_FileWrite);
	}
	
	private void writeCharacteristicQueueAdd(byte[] i_aValue, UUID i_tWriteUUID)
	{
		// Only a call that finds the queue empty starts a write; later additions wait until
		// onCharacteristicWrite removes the head pair and processes the next one. Example: with
		// one write in flight the queue holds 2 items, a new addition makes it 4, and nothing is
		// started here.
		int iOldCount = MyQueue.size();
		MyQueue.add(i_aValue);
		MyQueue.add(i_tWriteUUID);
		Log.i(TAG, "writeCharacteristicQueueAdd was: "+iOldCount+" now: "+MyQueue.size());
		if(iOldCount == 0)
			writeCharacteristicQueueProcess();
	}
	
	private void writeCharacteristicQueueProcess()
	{
		// Recursion continues until a write starts or the queue is empty, so each call leaves at
		// most one write pending.
		if(MyQueue.size() > 0)
		{
			Log.i(TAG, "writeCharacteristicQueueProcess");
			if(!writeCharacteristic((byte[])MyQueue.get(0), (UUID)MyQueue.get(1)))
			{
				// A write that cannot start is dropped, so the ones behind it still go out
				MyQueue.remove(0);
				MyQueue.remove(0);
				writeCharacteristicQueueProcess();
			}
		}
	}
	
	/**
	 * Returns true only when the platform accepts the write, and the outcome then arrives through
	 * onCharacteristicWrite. A null link, a missing service or a missing characteristic returns
	 * false, and the caller then drops the pair.
	 */
	private boolean writeCharacteristic(byte[] i_aValue, UUID i_tWriteUUID)
	{
		Log.i(TAG, "writeCharacteristic: " + i_aValue.length);
		
		if(this.mBluetoothGatt == null)
	    {
	        Log.e(TAG, "writeCharacteristic abort: mBluetoothGatt is null!");
	        return false;
	    }
	    
	    BluetoothGattService LumService = this.mBluetoothGatt.getService(mUUIDService_Furby);
	    if(LumService == null)
	    {
	        Log.e(TAG, "LumService still null");
	        return false;
	    }
	    
	    BluetoothGattCharacteristic tBTGattChar = LumService.getCharacteristic(i_tWriteUUID);
	    if(tBTGattChar == null)
	    {
	        Log.e(TAG, "tBTGattChar null");
	        return false;
	    }
	    
	    boolean ret = tBTGattChar.setValue(i_aValue);
	    if(!ret)
	        Log.e(TAG, "setValue FAILED");
	
	    boolean status = this.mBluetoothGatt.writeCharacteristic(tBTGattChar);
	    if(!status)
	        Log.e(TAG, "writeCharacteristic FAILED");
	
	    return status;
	}
	
	/**
	 * Converts up to maxlen bytes, starting at offset, into upper-case hex with two characters per
	 * byte; maxlen is reduced to the number of bytes left after offset. Example: {0x1A, 0xFF} with
	 * offset 0 and maxlen 8 cuts maxlen to 2 and gives "1AFF".
	 */
	public static String bytesToHex(byte[] bytes, int offset, int maxlen)
	{
		char[] hexChars = new char[(bytes.length) * 2];
		if(bytes.length - offset < maxlen)
			maxlen = bytes.length - offset;
		for (int j = 0; j < maxlen; j++)
		{
			// Masking with 0xFF maps negative bytes to 0 to 255; v >>> 4 picks the high digit and
			// v & 0x0F the low one, so 0x1A gives the digits 1 and A.
			int v = bytes[j + offset] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
	  	return new String(hexChars, 0, maxlen * 2);
	}

    /**
     * Logs every service with its characteristics and their descriptors, indented by depth, and
     * changes no state.
     */
    private void DebugOutServiceInfo()
    {
    	if(this.mBluetoothGatt == null)
    	{
    		Log.e(TAG, "DebugOutServiceInfo abort: mBluetoothGatt is null!");
    		return ;
    	}

    	Log.i(TAG, "Calling getServices.");
		List<BluetoothGattService> gattServices = this.mBluetoothGatt.getServices();
		Log.i(TAG, "Iterating Services.");
		for(BluetoothGattService gattService : gattServices)
		{
			String uuid = gattService.getUuid().toString();
			Log.i(TAG, "Service uuid: " + uuid);
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
			{
				uuid = gattCharacteristic.getUuid().toString();
				Log.i(TAG, "    Characteristic uuid: " + uuid);
				List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
				for(BluetoothGattDescriptor gattDescriptor : gattDescriptors)
				{
					uuid = gattDescriptor.getUuid().toString();
					Log.i(TAG, "        Descriptor uuid: " + uuid);
				}
			}
		}
    }
    
    /**
     * Does nothing when there is no link, so calls from Scan and from the disconnect callback have
     * no further effect once the link is closed. The order is refresh, disconnect, close, then
     * clearing both references and reporting the change.
     */
    public void DisconnectGatt()
    {
		Log.i(TAG, "DisconnectGatt Start");
		if(this.mBluetoothGatt != null)
        {
    		Log.i(TAG, "DisconnectGatt Close Gatt");
    		RefreshDeviceCache(this.mBluetoothGatt);
    		this.mBluetoothGatt.disconnect();
            // close releases the client handle, and no further callbacks arrive for this link, so
            // the references are cleared right after.
            this.mBluetoothGatt.close();
            this.mBluetoothGatt = null;
            FluffActivity.sBluetoothGatt = null;
            // Native code is told only when the state was not already DISCONNECTED, so a link that
            // never left that state sends no event.
            ChangeConnection_Disconnected();
            Log.i(TAG, "DisconnectGatt Done");
        }
		Log.i(TAG, "DisconnectGatt End");
    }
    
    private void ChangeConnection_Connected()
    {
    	Log.i(TAG, "Changing state to STATE_CONNECTED");
		// The write queue is emptied on entering CONNECTED, so only writes queued after this point
		// are sent.
		this.mConnectionState = STATE_CONNECTED;
		MyQueue.clear();
		Log.i(TAG, "Connected to GATT server.");
    }
    
    private void ChangeConnection_Disconnected()
    {
		// Guards against reporting twice: whichever caller of DisconnectGatt arrives first sends
		// the native event, and only once.
		if(this.mConnectionState != STATE_DISCONNECTED)
		{
			Log.i(TAG, "Changing state to STATE_DISCONNECTED");
			this.mConnectionState = STATE_DISCONNECTED;
			MyQueue.clear();
            Log.w(TAG, "Java2CppDeviceNotificationDisconnect Before.");
			// Sends mDeviceConnected, which still holds the index connected last, because it is
			// not reset here.
			Java2CppDeviceNotificationDisconnect(mDeviceConnected);
            Log.w(TAG, "Java2CppDeviceNotificationDisconnect After.");
		}
		else
		{
			Log.i(TAG, "ChangeConnection_Disconnected called but already disconnected?");
		}
    }
    
    //=========================================================================
    // AR (Velvaro) Handling
    
    public void VelvaroStartCamera()
    {
        // The native camera start is posted to the UI thread, and exceptions are logged rather
        // than rethrown, so the caller never sees a failure.
        runOnUiThread(new Runnable()
		{
		    public void run()
            {
		    	try
		    	{
		    		Java2CppVelvaroStartCamera();
		    	}
				catch (Exception e)
				{
					Log.e(TAG, "Velvaro: Exception during startCamera: " + e.getMessage());
				}
            }
		});
    }
    public void VelvaroStopCamera()
    {
        runOnUiThread(new Runnable()
		{
		    public void run()
            {
		    	try
		    	{
		    		Java2CppVelvaroStopCamera();
		    	}
				catch (Exception e)
				{
					Log.e(TAG, "Velvaro: Exception during stopCamera: " + e.getMessage());
				}
            }
		});
    }
    /**
     * Unlike the start and stop calls, this runs on the calling thread and passes this activity to
     * ZapcodeScan.
     */
    public void VelvaroUpdateOrientation()
    {
        try
    	{
    		ZapcodeScan.updateScreenRotation(this);
    	}
		catch (Exception e)
		{
			Log.e(TAG, "Velvaro: Exception during updateScreenRotation: " + e.getMessage());
		}
    }
    
	//-------------------------------------------------------------------------

    native int Java2CppVelvaroStartCamera();
    /**
     * Implemented in native code; within this class it is invoked only through the UI-thread
     * wrappers above.
     */
    native int Java2CppVelvaroStopCamera();
	
}

//=============================================================================
