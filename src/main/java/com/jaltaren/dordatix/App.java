/*
 * Application subclass that starts crash reporting, installs a process-wide cookie store that
 * accepts every cookie, then checks push support and requests a push registration when none is
 * stored. Exceptions from the push checks are printed and startup continues.
 */
package com.jaltaren.dordatix;

import android.app.Application;
import android.content.ActivityNotFoundException;

import com.google.android.gcm.GCMRegistrar;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mailTo = "reports@support.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.dialog_text
)
public class App extends Application {

	@Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
		super.onCreate();
        try {
            // Initialised first, so any uncaught failure later in startup can be reported.
            ACRA.init(this);

            // Set before the push checks, which throw on a device without the push service.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);

            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
            // An empty registration id means the device has not registered yet; register starts an
            // asynchronous registration for the given sender id.
            if (regId.equals(""))
                GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
        }
        catch(ActivityNotFoundException | UnsupportedOperationException | IllegalStateException ex) {
            ex.printStackTrace();
        }
	}
	

}
