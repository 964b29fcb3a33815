/*
 * Follows the synchronization path from end to end: enabling it in settings schedules an alarm
 * whose PendingIntent starts ServiceSync, and running that service uploads the phone's contacts to
 * the cloud.
 */
package keeper.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends KeeperTestCase {

	@Test
	public void theSynchronizationAlarmExportsThePhonesContacts() throws Exception {

		register();
		addPhoneContact("Ana Horvat", "+385 91 111");
		open(ActivitySettings.class).findViewById(R.id.settings_texview_enable_synchronization).performClick();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's operation is unwrapped to the intent it will fire.
		PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
		Intent start = shadowOf(alarm).getSavedIntent();
		assertEquals(ServiceSync.class.getName(), start.getComponent().getClassName());

		// The alarm starts the app's process without the home screen.
		ActivityHome.cursor = null;
		Robolectric.buildService(ServiceSync.class, start).create().startCommand(0, 1);
		// Waits until the export has recorded its time before the cloud contacts are read.
		waitForSetting("last_time_exported");
		assertEquals("Ana Horvat", cloudContacts().get(0).getString("name"));
	}
}
