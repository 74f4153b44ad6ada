/*
 * Callback the notification adapters invoke when a type-2 row's button is pressed.
 */
package com.jaltaren.dordatix.adapter;

import com.jaltaren.dordatix.model.Notificacion;

public interface NotificationListener {

	public void onNotificationAction(Notificacion n);
}
