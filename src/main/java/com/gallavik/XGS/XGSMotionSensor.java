/*
 * Forwards accelerometer readings to native code. The constructor looks up the default
 * accelerometer and seeds the stored vector with (1, 0, 0). enableAccelerometer registers this
 * listener at the given sampling period and disableAccelerometer unregisters it; each is guarded
 * by a flag, so a repeated call does nothing. Each sensor event copies its three values into the
 * vector and passes them to the native callback.
 */
package com.gallavik.XGS;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class XGSMotionSensor implements SensorEventListener 
{
    private static final String TAG = "XGSMotionSensor";
    
    private final SensorManager mSensorManager;
    private final float[] vAccelerometerVector = new float[3];
    private boolean bIsAccelerometerStarted = false;
    private final Sensor mAccelerometerSensor;
 
    public XGSMotionSensor( SensorManager i_tSensorManager ) 
    {
        mSensorManager = i_tSensorManager;
        // accelerometer
        mAccelerometerSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
        vAccelerometerVector[0] = 1.0f;
        vAccelerometerVector[1] = 0.0f;
        vAccelerometerVector[2] = 0.0f;
    }
 
    public boolean IsAccelerometerEnabled()
    {
        return bIsAccelerometerStarted;
    }
    
    public boolean IsAccelerometerAvailable()
    {
        if( mAccelerometerSensor != null )
            return true;
        else
            return false;
    }
    
    public void enableAccelerometer( int iSamplingPeriod )  
    {
        if( bIsAccelerometerStarted == false ) {
            // iSamplingPeriod is a SensorManager SENSOR_DELAY constant or a period in
            // microseconds.
            mSensorManager.registerListener( this, mAccelerometerSensor, iSamplingPeriod ); 
            bIsAccelerometerStarted = true;
        }
    }
 
    public void disableAccelerometer()  
    {
        if( bIsAccelerometerStarted == true ) {
            // Unregistering with only the listener removes it from every sensor it was registered
            // for.
            mSensorManager.unregisterListener( this ); 
            bIsAccelerometerStarted = false;
        }
    }
    
    public void onAccuracyChanged(Sensor tSensor, int iAccuracy) 
    {
        // not used
    }
 
    public void onSensorChanged(SensorEvent tEvent) 
    {
        vAccelerometerVector[0] = tEvent.values[0];
        vAccelerometerVector[1] = tEvent.values[1];
        vAccelerometerVector[2] = tEvent.values[2];

        NativeAccelerometerCallback( vAccelerometerVector[0], vAccelerometerVector[1], vAccelerometerVector[2] );
    }
    
    static native void NativeAccelerometerCallback( float fAccelerometerX, float fAccelerometerY, float fAccelerometerZ );
}
