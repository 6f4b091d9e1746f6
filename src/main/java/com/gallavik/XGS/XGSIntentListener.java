/*
 * Keeps only the most recent broadcast intent, replacing any earlier one. getCurrentIntent hands
 * it out once and clears the slot, returning null until another intent arrives.
 */
package com.gallavik.XGS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XGSIntentListener extends BroadcastReceiver
{
   private Intent m_tCurrentIntent = null;

   @Override
   public void onReceive(Context Context, Intent tIntent)
   {
      Log.d( "XGSIntentListener", "IntentRecv: " + tIntent.getData() );
      m_tCurrentIntent = tIntent;
   }

   public Intent getCurrentIntent()
   {
      Intent tTempIntent = m_tCurrentIntent;
      m_tCurrentIntent = null;
      return tTempIntent;
   }   
}
