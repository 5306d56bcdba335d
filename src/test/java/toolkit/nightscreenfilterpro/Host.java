/*
 * Lets the tests act as the system. It runs a service the app asked to start, fakes the
 * running-services list, and reads back the overlay windows with their colours and flags. All of
 * this goes through the per-test application, so nothing carries over from one test to the next.
 */
package toolkit.nightscreenfilterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's part in the tests: runs what the app starts and tells what the system shows. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs NightScreenService with the very intent that the app last started it with. */
	static ServiceController<NightScreenService> runStartedService() {
		// getNextStartedService removes the oldest recorded start, so each call uses up one start
		// request. startCommand(0, 1) then delivers it after create, with no flags and start id 1.
		Intent intent = shadowOf(app()).getNextStartedService();
		return Robolectric.buildService(NightScreenService.class, intent).create().startCommand(0, 1);
	}

	/** Tells ActivityManager whether NightScreenService is running. */
	static void setServiceRunning(boolean running) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), NightScreenService.class);
			services.add(info);
		}
		// Replaces the whole list, so passing false leaves no services reported at all.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/** The overlay windows on the screen, bottom first. */
	static List<View> overlays() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		List<View> overlays = new ArrayList<>();
		for (View view : windowManager.getViews()) {
			// Only TYPE_SYSTEM_OVERLAY windows are kept, so the activity's own windows never show
			// up here.
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
				overlays.add(view);
			}
		}
		return Collections.unmodifiableList(overlays);
	}

	static int color(View view) {
		// Assumes the view's background is a ColorDrawable; any other background throws
		// ClassCastException.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static boolean hasFlag(View view, int flag) {
		return (((WindowManager.LayoutParams) view.getLayoutParams()).flags & flag) != 0;
	}
}
