/*
 * Runs the screen filter as a foreground service driven by three intent actions. START adds two
 * full-screen overlay windows, a black dim layer and above it a colour layer, both coloured from
 * saved preferences; it records the service as on and shows a notification whose tap sends STOP.
 * STOP removes both overlays, records the service as off and keeps a notification whose tap sends
 * START, so the notification acts as an on/off switch. GRANT_PERMISSION opens the system screen
 * for the draw-over-apps permission.
 */
package toolkit.nightscreenfilterpro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Foreground service that stacks two full-screen overlay windows, a black dim layer and then a
 * colour layer, and shows a notification that toggles them.
 */
public class NightScreenService extends Service {

	/**
	 * These are static and set on START, so later commands and onDestroy can remove the views an
	 * earlier START added; they stay null until the first START, which the null checks rely on.
	 */
	static WindowManager primaryWindowManager, secondaryWindowManager;
	static RelativeLayout primaryOverlay, secondaryOverlay;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Both removals share one try, so if the first throws, for example because the view is no
		// longer attached, the second is skipped; the catch still lets super.onDestroy run.
		try {
			if (primaryWindowManager != null)
				primaryWindowManager.removeView(primaryOverlay);
			if (secondaryWindowManager != null)
				secondaryWindowManager.removeView(secondaryOverlay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			// A sticky restart can deliver a null intent: lay the filter again as it was saved.
			if (intent == null)
				intent = new Intent(ScreenFilterPrefs.isFilterEnabled(getApplicationContext()) ? ScreenFilterPrefs.ACTION_START : ScreenFilterPrefs.ACTION_STOP);
			// An intent with no action makes getAction() return null and this call throw, and the
			// outer catch then stops the service.
			if (intent.getAction().equals(ScreenFilterPrefs.ACTION_START)) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Without the permission this only posts a notification asking for it and does
					// not return, so the overlays below are still attempted.
					if (!Settings.canDrawOverlays(getApplicationContext())) {
						SwitchActivity.showPermissionNotification(getApplicationContext());
					}
				}

				Intent notificationIntent = new Intent(this, NightScreenService.class);
				notificationIntent.setAction(ScreenFilterPrefs.ACTION_STOP);
				// The START and STOP PendingIntents both use request code 0 and differ only by
				// action, which is enough for the system to keep them apart.
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

				Notification notification = new Notification.Builder(this).setContentTitle("Night Screen Filter").setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_MIN).setContentText("Click to turn off").build();

				primaryWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				primaryOverlay = new RelativeLayout(this);
				// The dim alpha string picked by the saved level is joined with "000000" into an
				// alpha-first colour string; if the entry were "#80", the result "#80000000" is
				// black at about half opacity. A malformed string makes parseColor throw, which
				// ends in stopSelf.
				primaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.dimAlphas[ScreenFilterPrefs.getDimLevel(getApplicationContext())] + "000000"));
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
				if (ScreenFilterPrefs.isStatusbarEnabled(getApplicationContext())) {
					params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				}
				primaryWindowManager.addView(primaryOverlay, params);

				// The colour layer, black while intensity is off
				secondaryWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				secondaryOverlay = new RelativeLayout(this);

				if (ScreenFilterPrefs.isIntensityEnabled(getApplicationContext())) {
					secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
				} else {
					secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + "000000"));
				}

				// Added after the dim layer so it sits above it. Both layers share the same
				// params object.
				secondaryWindowManager.addView(secondaryOverlay, params);

				SwitchActivity.saveServiceStatus(getApplicationContext(), true);

				// The STOP branch reuses id 101, so each command replaces the same notification
				// instead of adding another.
				startForeground(101, notification);

			} else if (intent.getAction().equals(ScreenFilterPrefs.ACTION_STOP)) {

				Intent notificationIntent = new Intent(this, NightScreenService.class);
				notificationIntent.setAction(ScreenFilterPrefs.ACTION_START);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

				Notification notification = new Notification.Builder(this).setContentTitle("Night Screen Filter").setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_MIN).setContentText("Click to turn on").build();

				try {
					if (primaryWindowManager != null)
						primaryWindowManager.removeView(primaryOverlay);
					if (secondaryWindowManager != null)
						secondaryWindowManager.removeView(secondaryOverlay);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SwitchActivity.saveServiceStatus(getApplicationContext(), false);
				// Calling startForeground while stopping keeps the service in the foreground, now
				// with the turn-on notification.
				startForeground(101, notification);

			} else if (intent.getAction().equals(ScreenFilterPrefs.ACTION_GRANT_PERMISSION)) {
				Intent permissionIntent = new Intent();
				// The package data URI opens the settings screen on this app.
				// FLAG_ACTIVITY_NEW_TASK is needed because a service has no task to start an
				// activity in.
				permissionIntent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
				permissionIntent.addCategory("android.intent.category.DEFAULT");
				permissionIntent.setData(Uri.parse("package:" + getPackageName()));
				permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				permissionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(permissionIntent);
			}

		} catch (Exception e) {
			// A failed command stops the service rather than leaving it running without its
			// overlays or notification.
			e.printStackTrace();
			stopSelf(startId);
		}

		// The service is sticky, so after its process is killed the system recreates it and calls
		// this again with a null intent, which is handled at the top.
		return START_STICKY;
	}
}
