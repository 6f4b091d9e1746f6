/*
 * Application subclass that only logs an info line once the base class finishes process startup.
 */
package com.gallavik.Fluff;

import android.app.Application;
import android.util.Log;

public class FluffApplication extends Application
{
    private static final String TAG        = "FluffApplication";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG,"onCreate");
    }
}
