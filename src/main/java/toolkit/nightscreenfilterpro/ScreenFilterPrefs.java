/*
 * Gives the app one place to read the filter's saved state and share its constants. Each getter
 * opens its own private SharedPreferences file and key, and falls back to a default when nothing
 * has been saved yet. A colour string and an alpha prefix chosen by a bar level are joined into
 * "#AARRGGBB" for Color.parseColor. isServiceRunning asks ActivityManager about
 * NightScreenService, and updateStatusbar restarts that service.
 */
package toolkit.nightscreenfilterpro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

/**
 * Reads back the settings that SwitchActivity's save methods write, each from its own file and
 * key, and holds the filter's colours, alpha tables and the service's actions.
 */
public class ScreenFilterPrefs {

	/**
	 * The three intent actions NightScreenService is started with; senders and the service match
	 * on these exact strings.
	 */
	public static final String ACTION_START = "toolkit.nightscreenfilterpro.action.START";
	public static final String ACTION_STOP = "toolkit.nightscreenfilterpro.action.STOP";
	public static final String ACTION_GRANT_PERMISSION = "toolkit.nightscreenfilterpro.action.GRANT_PERMISSION";

	/** Six hex digits each, "RRGGBB", appended to an "#AA" alpha prefix for Color.parseColor. */
	public static final String redColor = "FF1744", greenColor = "00C853", orangeColor = "FF9100",
			limeColor = "C6FF00", greyColor = "9E9E9E", blueColor = "2979FF";
	public static final String redLabel = "Red", greenLabel = "Green", orangeLabel = "Orange",
			limeLabel = "Lime", greyLabel = "Grey", blueLabel = "Blue";

	/** "#AA" alpha prefixes indexed by the bars' levels 0-100; the alpha rises with the level. */
	public static final String[] dimAlphas = alphas(0xE6), intensityAlphas = alphas(0xB3);

	/**
	 * Builds 101 two-digit hex prefixes that rise linearly from 0 to highest, with integer
	 * division rounding down: for highest 0xE6 (230), level 40 gives 40*230/100 = 92 = "#5C",
	 * level 100 gives "#E6" and level 0 gives "#00", a fully clear layer.
	 */
	private static String[] alphas(int highest) {
		String[] alphas = new String[101];
		for (int level = 0; level < alphas.length; level++) {
			alphas[level] = String.format("#%02X", level * highest / 100);
		}
		return alphas;
	}

	public static boolean isFilterEnabled(Context context) {
		return context.getSharedPreferences("ServiceStatus_Name", Context.MODE_PRIVATE).getBoolean("ServiceStatus_Key", false);
	}

	public static boolean isStatusbarEnabled(Context context) {
		return context.getSharedPreferences("ServiceStatusbarStatus_Name", Context.MODE_PRIVATE).getBoolean("ServiceStatusbarStatus_Key", false);
	}

	public static boolean isIntensityEnabled(Context context) {
		return context.getSharedPreferences("IntensityStatus_Name", Context.MODE_PRIVATE).getBoolean("IntensityStatus_Key", false);
	}

	/** The levels are saved as the bars' progress in strings. */
	public static int getDimLevel(Context context) {
		// The stored string must be a decimal integer, since parseInt throws otherwise; with
		// nothing saved the level is 50.
		return Integer.parseInt(context.getSharedPreferences("Transparency_Name", Context.MODE_PRIVATE).getString("Transparency_Key", "50"));
	}

	public static int getIntensityLevel(Context context) {
		return Integer.parseInt(context.getSharedPreferences("CMTransparency_Name", Context.MODE_PRIVATE).getString("CMTransparency_Key", "50"));
	}

	public static String getFilterColor(Context context) {
		// Returns the bare "RRGGBB" string, which is orange when no colour has been saved.
		return context.getSharedPreferences("ServiceMode_Color", Context.MODE_PRIVATE).getString("ServiceMode_Key", orangeColor);
	}

	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the call will report, and the match is
		// by the service's class name alone.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (NightScreenService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lays the overlays again so that a changed status bar choice takes effect: the stop's
	 * onDestroy removes both, and the new start reads the choice afresh.
	 */
	public static void updateStatusbar(Context context) {
		context.stopService(new Intent(context, NightScreenService.class));
		Intent start = new Intent(context, NightScreenService.class);
		start.setAction(ACTION_START);
		context.startService(start);
	}
}
