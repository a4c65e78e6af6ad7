/*
 * Starts NotifyService for every intent this receiver gets, without reading the intent's action or
 * extras; which broadcasts reach it depends on where it is registered.
 */
package com.cydaren.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydaren.services.NotifyService;

public class MonitePhoneOn extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// start the notify service when the broadcast arrives
		Intent intentForServices = new Intent(context, NotifyService.class );
		context.startService(intentForServices);
    }
}
