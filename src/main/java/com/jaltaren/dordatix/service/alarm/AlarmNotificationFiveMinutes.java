/*
 * Gives the five-minute parking warning: started with a parking id as its intent action, it
 * cancels any alarm still set for that id, shows a notification if the five-minute preference is
 * on, then stops itself.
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

public class AlarmNotificationFiveMinutes extends Service{

	public static int id=1<<28;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try{
			String idAparcamiento =intent.getAction();
			
			Intent interno = new Intent(getApplicationContext(), AlarmNotificationFiveMinutes.class);
			interno.setData(Uri.parse("custom://" + idAparcamiento));
			interno.setAction(idAparcamiento);
			// The intent matches by component, data URI and action, so cancel removes only this
			// parking id's alarm.
			PendingIntent pintent=PendingIntent.getService(getApplicationContext(), 0, interno, 0);
			
			AlarmManager alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pintent);
			
			MyPrefs_ prefs = new MyPrefs_(this);
			
			boolean not5min = prefs.not5Minutos().get();
			if(not5min)
				NotificationCreator.showNotification(this, "Quedan 5 minutos para que expire tu ticket de aparcamiento");
			
		}catch(Exception e){}
		
		// Outside the try, so the service stops even if the body throws.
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
	
}
