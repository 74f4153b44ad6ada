package com.jaltaren.dordatix.service.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.jaltaren.dordatix.MapScreen_;
import com.jaltaren.dordatix.R;

public class NotificationCreator {

	public static void showNotification(Context ctx,String texto)
	{
		NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(ctx)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentTitle("DordaTix")
			        .setContentText(texto);
		
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(uri);
		// The colour is ARGB; the LED blinks 750 ms on and 250 ms off.
		mBuilder.setLights(0xFF3399CC, 750, 250);
		
		//Creamos la Intent actividad(Ventana a abrir al tocar la notificacion)
		Intent resultIntent = new Intent(ctx, MapScreen_.class);
		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
		// SINGLE_TOP reuses an existing MapScreen_ instead of stacking a new one.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultPendingIntent =
		        PendingIntent.getActivity(ctx.getApplicationContext(), 0, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		// mNotificationId is a unique integer your app uses to identify the
		// notification. For example, to cancel the notification, you can pass its ID
		// number to NotificationManager.cancel().
		int mNotificationId = 0xABAD1DEA;
		
		//Obtenemos una instancia del administrador de notificaciones
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Builds the notification and issues it.
		Notification notif = mBuilder.build();
		notif.flags |= Notification.FLAG_AUTO_CANCEL;//Auto cancel al tocarla
		
		// With a fixed id, each call replaces the previous DordaTix notification, so the
		// five-minute warning replaces the ten-minute one.
		mNotificationManager.notify(mNotificationId, notif);
	}
	
	
}
