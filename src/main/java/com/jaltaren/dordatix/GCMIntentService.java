/*
 * Receives push events from the GCM library. Errors, registration and unregistration are only
 * logged. Each incoming message becomes a notification when the user's push preference is on. The
 * text defaults to a parking-expired notice and is replaced by the payload's "message" extra when
 * present. Any exception during message handling is logged and swallowed.
 */
package com.jaltaren.dordatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jaltaren.dordatix.preferences.MyPrefs_;
import com.jaltaren.dordatix.service.alarm.NotificationCreator;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Static, so it counts messages for the life of the process. It grows on every onMessage call,
	 * even when the notification is suppressed, and starts again at zero after a restart.
	 */
	public static int contador = 0;
    
    public GCMIntentService() {
        // The system creates the service through the public no-argument constructor, so the sender
        // id has to be supplied here.
        this("YOUR_GCM_SENDER_ID");
    }

    public GCMIntentService(String senderId) {
		super(senderId);		
	}
    
    @Override
    protected void onError(Context context, String errorId) {
    	Log.d("PUSH", "Error no recuperable");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	Log.d("PUSH", "Error recuperable");
		// Returning false tells the library to give up instead of retrying.
		return false;
    }
    
	@Override
	protected void onMessage(Context context, Intent intent) {
		contador++;
		String message = "Tu aparcamiento ha expirado.";
		MyPrefs_ prefs = new MyPrefs_(context);
		try {
			if (prefs.notificacionesPush().get()) {
				if (intent.getExtras() != null) {
					Bundle extras = intent.getExtras();
					Set<String> c = extras.keySet();
					for (String s : c) {
						Log.d("key", extras.getString(s));
					}
					if (extras.containsKey("message")) {
						message = extras.getString("message");
						Log.d("PUSH", "Ha llegado el mensaje push: "
								+ message + "  Total:" + contador);
					}

				}
				NotificationCreator.showNotification(this, message);
			} else {
				Log.d("PUSH", "FALSE notificacionesPush.get");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("PUSH", "Excepcion en onMessage");
		}
	}

	@Override
    protected void onRegistered(Context context, String registrationId) {
		Log.d("PUSH", "Registrado");
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.d("PUSH", "Dado de baja");
    }

}
