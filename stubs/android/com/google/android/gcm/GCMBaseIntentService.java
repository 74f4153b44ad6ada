// Stand-in for the GCM client library's GCMBaseIntentService: hands push and registration intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) { super("GCMIntentService"); }

    protected abstract void onError(Context context, String errorId);
    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);
    protected boolean onRecoverableError(Context context, String errorId) { return true; }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) onMessage(this, intent);
        else if (GCMRegistrar.REGISTRATION.equals(action)) {
            String id = intent.getStringExtra("registration_id"), error = intent.getStringExtra("error");
            String gone = intent.getStringExtra("unregistered");
            // Every error goes straight to onError in this stub; the GCM library first offers
            // SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
            if (error != null) onError(this, error);
            else if (gone != null) onUnregistered(this, gone);
            else if (id != null) onRegistered(this, id);
        }
    }
}
