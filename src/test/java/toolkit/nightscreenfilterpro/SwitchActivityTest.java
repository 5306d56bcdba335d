/*
 * Checks SwitchActivity's entry behaviour: which screen it shows or moves to, depending on the
 * saved filter status, and what its On button does with and without the overlay permission. Each
 * test reads the recorded activity and service starts from the application shadow.
 */
package toolkit.nightscreenfilterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static toolkit.nightscreenfilterpro.Host.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SwitchActivityTest {

	private static SwitchActivity open() {
		return Robolectric.buildActivity(SwitchActivity.class).setup().get();
	}

	@Test public void filterOffShowsTheSwitchScreen() {
		SwitchActivity activity = open();
		assertTrue(activity.findViewById(R.id.BTNMode_On).isShown());
		// With the filter off, the switch screen stays up with the splash colour in the status
		// bar, and nothing else is opened.
		assertEquals(activity.getColor(R.color.splash), activity.getWindow().getStatusBarColor());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test public void filterSavedOnOpensTheSettings() {
		// Saved on, the activity opens the settings straight away and finishes itself.
		SwitchActivity.saveServiceStatus(app(), true);
		SwitchActivity activity = open();
		assertEquals(SettingActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test public void onWithThePermissionStartsTheFilterAndOpensTheSettings() {
		ShadowSettings.setCanDrawOverlays(true);
		SwitchActivity activity = open();
		// With the permission granted, On starts the service with ACTION_START, opens the settings
		// and finishes.
		activity.findViewById(R.id.BTNMode_On).performClick();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(NightScreenService.class.getName(), service.getComponent().getClassName());
		assertEquals(ScreenFilterPrefs.ACTION_START, service.getAction());
		assertEquals(SettingActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test public void onWithoutThePermissionPromptsAndStays() {
		SwitchActivity activity = open();
		// No permission is granted here, so On posts the 1001 prompt whose tap leads to
		// ACTION_GRANT_PERMISSION. It starts no service and keeps the screen open.
		activity.findViewById(R.id.BTNMode_On).performClick();
		Notification prompt = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		assertEquals(ScreenFilterPrefs.ACTION_GRANT_PERMISSION, shadowOf(prompt.contentIntent).getSavedIntent().getAction());
		assertNull(shadowOf(app()).getNextStartedService());
		assertFalse(activity.isFinishing());
	}
}
