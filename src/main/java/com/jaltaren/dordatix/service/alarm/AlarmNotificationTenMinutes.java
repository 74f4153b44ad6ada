/*
 * Gives the ten-minute parking warning: started with a parking id as its intent action, it cancels
 * any pending alarm for that id, shows a notification through NotificationCreator when the
 * ten-minute preference is on, and then stops itself.
 */
package com.jaltaren.dordatix.service.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.jaltaren.dordatix.preferences.MyPrefs_;

public class AlarmNotificationTenMinutes extends Service{

	public static int id=1<<29;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try{
			String idAparcamiento =intent.getAction();
			
			Intent interno = new Intent(getApplicationContext(), AlarmNotificationTenMinutes.class);
			interno.setData(Uri.parse("custom://"+ idAparcamiento));
			interno.setAction(idAparcamiento);
			PendingIntent pintent=PendingIntent.getService(getApplicationContext(), 0, interno, 0);
			
			AlarmManager alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pintent);
			
			MyPrefs_ prefs = new MyPrefs_(this);
			boolean not10min = prefs.not10Minutos().get();
			if(not10min)
			{
				// With no format arguments, String.format returns the text unchanged.
				String resta = String.format("Quedan 10 minutos para que expire tu ticket de aparcamiento");
				NotificationCreator.showNotification(this, resta);
			}
			
		}catch(Exception e){}
		
		// Runs even after an exception, and START_NOT_STICKY keeps the system from restarting the
		// service.
		stopSelf(startId);
		return START_NOT_STICKY;
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

	
}
