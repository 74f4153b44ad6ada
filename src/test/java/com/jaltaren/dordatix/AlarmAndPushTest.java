/*
 * Robolectric tests for parking-expiry alarms and push messages. The first launches the app past
 * the first-run flow with the 10-minute warning off and asks MapScreen_ for warnings on a parking
 * ending 30 minutes ahead. It then runs each scheduled alarm's service by hand, checking that it
 * stops itself, is no longer scheduled, and notifies only for the 5-minute warning. The second
 * feeds push intents to GCMIntentService and checks that messages appear only while push is on,
 * with a default text when no message is given. Every notification checked must open MapScreen_.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.jaltaren.dordatix.service.alarm.AlarmNotificationTenMinutes;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmAndPushTest {

	@Test
	public void parkingAlarmsWarnOnlyWhenTheirPreferenceIsOnAndAreCancelled() throws Exception {
		// Both preferences are written before launch so the app reads them when it starts.
		Steps.prefs().firstTime().put(false);
		Steps.prefs().not10Minutos().put(false);
		Start.launch();
		Start.until(() -> Start.top() instanceof MapScreen_, 10000);
		// The parking end is 30 minutes from now, far enough ahead for both warnings to be
		// scheduled.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MINUTE, 30);
		((MapScreen_) Start.top()).createNotification(77, end);
		Start.step();
		List<ScheduledAlarm> alarms = alarms();
		// Two alarms even though the 10-minute preference is off. That preference is shown to take
		// effect when its alarm fires, where it suppresses the notification.
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The service class comes from each alarm's saved intent, so the loop handles both
			// alarms without knowing their order.
			Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(c, intent).create().get();
			assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1)); // one-shot: it ends, and is not restarted
			// alarms() is read again after the run, so this checks that the service removed its
			// own alarm.
			assertTrue(!alarms().contains(alarm) && shadowOf(service).isStoppedBySelf());
			Notification shown = notification();
			if (c == AlarmNotificationTenMinutes.class) assertNull(shown);
			else assertEquals("Quedan 5 minutos para que expire tu ticket de aparcamiento", text(shown));
		}
	}

	@Test
	public void pushMessagesAreShownOnlyWhenPushIsOn() throws Exception {
		// Off: a message leaves no notification. On: an intent with no message shows the default
		// expiry text, and one with a message shows that text.
		Steps.prefs().notificacionesPush().put(false);
		push("Multa en la Calle Mayor");
		assertNull(notification());
		Steps.prefs().notificacionesPush().put(true);
		push(null);
		assertEquals("Tu aparcamiento ha expirado.", text(notification()));
		push("Multa en la Calle Mayor");
		assertEquals("Multa en la Calle Mayor", text(notification()));
	}

	/** The push service hands a message to the app's GCMIntentService. */
	private static void push(String message) throws Exception {
		// The action a delivered push carries. Leaving the message extra out exercises the default
		// text.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		if (message != null) intent.putExtra("message", message);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The service finishes asynchronously. The helper polls every 20 ms until the service
		// stops itself and fails once 5 seconds pass.
		for (long end = System.currentTimeMillis() + 5000; !shadowOf(service).isStoppedBySelf(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
	}

	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static Notification notification() {
		List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The newest notification is last in the shadow's list; null when none was posted.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static String text(Notification n) {
		// Also asserts that the notification's tap opens MapScreen_. The text is returned via
		// String.valueOf, so an absent text reads as "null" instead of throwing.
		assertEquals(MapScreen_.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		return String.valueOf(shadowOf(n).getContentText());
	}
}
