/*
 * Checks NightScreenService through each path that starts it: the On button, the permission
 * prompt's tap, the notification's tap and a boot broadcast. Tests save settings with
 * SwitchActivity's save methods and run the recorded start through Host. They then read the
 * overlay windows, the saved status and the notifications. Overlay 0 is the dim layer and overlay
 * 1 is the colour layer above it.
 */
package toolkit.nightscreenfilterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static toolkit.nightscreenfilterpro.Host.app;
import static toolkit.nightscreenfilterpro.Host.color;
import static toolkit.nightscreenfilterpro.Host.hasFlag;
import static toolkit.nightscreenfilterpro.Host.overlays;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NightScreenServiceTest {

	/** Starts the filter as the On button does, with the overlay permission granted. */
	private static ServiceController<NightScreenService> startFilter() {
		// Without this the On button would post the permission prompt instead of starting the
		// service.
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.buildActivity(SwitchActivity.class).setup().get().findViewById(R.id.BTNMode_On).performClick();
		return Host.runStartedService();
	}

	private static Notification prompt() {
		// 1001 is the permission prompt's notification id, apart from the foreground
		// notification's 101; the result is null when no prompt was posted.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
	}

	private static void assertNotification(ServiceController<NightScreenService> service, String text, String tapAction) {
		assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap action is read from the PendingIntent's saved intent, so this checks what the
		// service receives when the notification is tapped.
		assertEquals(tapAction, shadowOf(notification.contentIntent).getSavedIntent().getAction());
	}

	@Test public void thePromptsTapOpensTheOverlaySettings() {
		SwitchActivity.showPermissionNotification(app());
		// Feeds the prompt's own saved intent, which carries ACTION_GRANT_PERMISSION, to a fresh
		// service, as a tap would.
		Robolectric.buildService(NightScreenService.class, shadowOf(prompt().contentIntent).getSavedIntent()).create().startCommand(0, 1);
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
		assertEquals("package:toolkit.nightscreenfilterpro", settings.getDataString());
		// FLAG_ACTIVITY_NEW_TASK is needed because the settings screen is started from a service
		// rather than an activity.
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test public void startLaysTheDimLayerAndTheColourLayerAbove() {
		SwitchActivity.saveTransparency(app(), "40");
		SwitchActivity.saveCmTransparency(app(), "60");
		SwitchActivity.saveIntensityStatus(app(), true);
		SwitchActivity.saveFilterColor(app(), ScreenFilterPrefs.blueColor);
		SwitchActivity.saveStatusbarStatus(app(), true);
		ServiceController<NightScreenService> service = startFilter();
		List<View> overlays = overlays();
		assertEquals(2, overlays.size());
		// dimAlphas[40] is "#5C" (40*230/100 = 92), so the dim layer is "#5C000000". The colour
		// layer uses intensityAlphas[60], which is "#6B" (60*179/100 = 107), joined to the blue
		// colour.
		assertEquals(Color.parseColor(ScreenFilterPrefs.dimAlphas[40] + "000000"), color(overlays.get(0)));
		assertEquals(Color.parseColor(ScreenFilterPrefs.intensityAlphas[60] + ScreenFilterPrefs.blueColor), color(overlays.get(1)));
		assertTrue(Color.alpha(color(overlays.get(0))) > 0);
		// With the status bar choice on, the dim layer also covers the status bar area.
		assertTrue(hasFlag(overlays.get(0), WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN));
		assertFalse(hasFlag(overlays.get(1), WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
		assertTrue(ScreenFilterPrefs.isFilterEnabled(app()));
		assertNotification(service, "Click to turn off", ScreenFilterPrefs.ACTION_STOP);
		// A start that has the permission posts no prompt.
		assertNull(prompt());
	}

	@Test public void startWithIntensityOffBlackensTheColourLayerAndLeavesTheStatusBar() {
		SwitchActivity.saveCmTransparency(app(), "60");
		startFilter();
		List<View> overlays = overlays();
		// Intensity defaults to off, so the colour layer takes black at the saved intensity alpha.
		assertEquals(Color.parseColor(ScreenFilterPrefs.intensityAlphas[60] + "000000"), color(overlays.get(1)));
		assertTrue(hasFlag(overlays.get(0), WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
		assertFalse(hasFlag(overlays.get(1), WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN));
	}

	@Test public void startWithoutThePermissionPrompts() {
		// No overlay permission is granted here, so the start posts the prompt instead of laying
		// overlays.
		Robolectric.buildService(NightScreenService.class, new Intent(app(), NightScreenService.class).setAction(ScreenFilterPrefs.ACTION_START)).create().startCommand(0, 1);
		assertEquals(ScreenFilterPrefs.ACTION_GRANT_PERMISSION, shadowOf(prompt().contentIntent).getSavedIntent().getAction());
	}

	@Test public void theNotificationsTapStopsTheFilter() {
		ServiceController<NightScreenService> service = startFilter();
		Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		// Start id 2 sends the stop to the same instance. That instance stays alive and swaps its
		// notification to one that offers turning the filter on.
		service.withIntent(stop).startCommand(0, 2);
		assertTrue(overlays().isEmpty());
		assertFalse(ScreenFilterPrefs.isFilterEnabled(app()));
		assertNotification(service, "Click to turn on", ScreenFilterPrefs.ACTION_START);
	}

	@Test public void stoppingTheServiceRemovesTheOverlays() {
		// destroy() runs onDestroy, which has to remove both overlays.
		startFilter().destroy();
		assertTrue(overlays().isEmpty());
	}

	@Test public void bootRestartsTheFilterOnlyWhenSavedOnAndNotRunning() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receiver before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());

		// Saved on but reported running, so the receiver must not start a second instance.
		SwitchActivity.saveServiceStatus(app(), true);
		Host.setServiceRunning(true);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());

		Host.setServiceRunning(false);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(ScreenFilterPrefs.ACTION_START, start.getAction());
		assertEquals(NightScreenService.class.getName(), start.getComponent().getClassName());
	}
}
