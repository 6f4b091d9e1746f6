/*
 * Reports and changes network state for native code through the system connectivity and Wi-Fi
 * services. The constructor caches the active NetworkInfo and registers a receiver for
 * connectivity-change broadcasts, which refreshes that cache and then calls the native callback.
 * The isActiveNetwork* and getActiveNetwork* queries read that cached snapshot and fall back to
 * false, "N/A" or UNKNOWN when there is no active network. Mobile data is toggled through a
 * non-public ConnectivityManager method found by reflection. After close() nulls the fields, the
 * query and setter methods return defaults or do nothing, because the resulting nulls are checked
 * or their NullPointerExceptions are caught.
 */
package com.gallavik.XGS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class XGSConnectivityManager 
{
	//functional variables
	ConnectivityManager mConnectivityManager = null;
	WifiManager mWifiManager = null;
	NetworkInfo mNetworkInfo = null;
	Method mSetMobileDataEnabledMethod = null;
	Context mContext = null;
	
	BroadcastReceiver mNetworkStateReceiver = null;
	
	//constructor
	XGSConnectivityManager(Context context)
	{
		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        
        try
        {
			// getDeclaredMethod throws NoSuchMethodException instead of returning null when the
			// method is absent. The field then stays null and setMobileEnabled does nothing.
			// setAccessible allows the method to be invoked even though it is not public.
			mSetMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			if(mSetMobileDataEnabledMethod != null)
			{
				mSetMobileDataEnabledMethod.setAccessible(true);
			}
        }
        
        catch(SecurityException e)
        {
			e.printStackTrace();
        }
        
        catch(NoSuchMethodException e)
        {
			e.printStackTrace();
        }
        
        mNetworkStateReceiver = new BroadcastReceiver()
        {

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The cache is refreshed before the native callback, so any query made from within
				// that callback sees the new state.
				mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				nativeOnConnectivityStateChanged();
			}
		};
		
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(mNetworkStateReceiver, filter);
		// close() unregisters from this same context, so it must be the context the receiver was
		// registered with.
		mContext = context;
	}
	
	//destructor
	void close()
	{
		mContext.unregisterReceiver(mNetworkStateReceiver);
		mNetworkStateReceiver = null;
		mSetMobileDataEnabledMethod = null;
		mConnectivityManager = null;
		mWifiManager = null;
		mNetworkInfo = null;
	}
	
	//state functions
	boolean getWifiEnabled()
	{
		boolean isWifiEnabled = false;
		try
		{
	        // getNetworkInfo returns null where there is no Wi-Fi network type, and the null
	        // fields after close() do the same. Either way the NullPointerException is caught and
	        // false is returned. The value reports a connection, not whether the radio is on.
	        NetworkInfo n = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        isWifiEnabled = n.isConnected();
		}
		
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
        return isWifiEnabled;
	}
	
	boolean getMobileDataEnabled()
	{
		boolean isMobileEnabled = false;
		try
		{
			NetworkInfo n = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(n != null)
			{
				isMobileEnabled = n.isConnected();
			}
		}
		
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
		return isMobileEnabled;
	}
	
	void setWifiEnabled(boolean i_mEnabled)
	{
		try
		{
			mWifiManager.setWifiEnabled(i_mEnabled);
		}
		
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	void setMobileEnabled(boolean i_mEnabled)
	{
		if(mSetMobileDataEnabledMethod != null)
		{
			try
			{
				// An exception thrown inside the invoked method arrives wrapped in
				// InvocationTargetException. Every failure is only printed, and the caller gets no
				// result.
				mSetMobileDataEnabledMethod.invoke(mConnectivityManager, i_mEnabled);
			}
			
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}	
	}
	
	//network info functions
	boolean isActiveNetworkAvailable()
	{
		// Reads the snapshot from the last broadcast or from construction, not a live query.
		return (mNetworkInfo != null) ? mNetworkInfo.isAvailable() : false;
	}
	
	boolean isActiveNetworkConnected()
	{
		return (mNetworkInfo != null) ? mNetworkInfo.isConnected() : false;
	}
	
	boolean isActiveNetworkConnectedOrConnecting()
	{
		return (mNetworkInfo != null) ? mNetworkInfo.isConnectedOrConnecting() : false;
	}
	
	boolean isActiveNetworkFailover()
	{
		return (mNetworkInfo != null) ? mNetworkInfo.isFailover() : false;
	}
	
	boolean isActiveNetworkRoaming()
	{
		return (mNetworkInfo != null) ? mNetworkInfo.isRoaming() : false;
	}
	
	String getActiveNetworkTypeName()
	{
		return (mNetworkInfo != null) ? mNetworkInfo.getTypeName() : "N/A";
	}
	
	NetworkInfo.State getActiveNetworkState()
	{
		return (mNetworkInfo != null) ? mNetworkInfo.getState() : NetworkInfo.State.UNKNOWN;
	}
	
	//callbacks
	static native void nativeOnConnectivityStateChanged();
}
