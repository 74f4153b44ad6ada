// Stand-in for the GCM client library's GCMRegistrar: a local push service that hands out a registration id
// (kept in the app's SharedPreferences) and reports it to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private GCMRegistrar() {}

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("gcm", Context.MODE_PRIVATE); }

    static Intent toService(Context c, Intent i) { return i.setClassName(c, c.getPackageName() + ".GCMIntentService"); }

    public static void checkDevice(Context c) {}

    public static void checkManifest(Context c) {}

    public static String getRegistrationId(Context c) { return prefs(c).getString("regId", ""); }

    public static void register(Context c, String... senderIds) {
        String id = "local-" + UUID.randomUUID();
        prefs(c).edit().putString("regId", id).commit();
        c.startService(toService(c, new Intent(REGISTRATION).putExtra("registration_id", id)));
    }
}
