/*
 * Restarts the filter on any broadcast it receives, sending START to the service only when the
 * saved settings say the filter is on and the service is not already running.
 */
package toolkit.nightscreenfilterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartRecevier extends BroadcastReceiver {

	@Override public void onReceive(Context context, Intent intent) {

		if (!ScreenFilterPrefs.isServiceRunning(context) && ScreenFilterPrefs.isFilterEnabled(context)) {
			Intent i = new Intent(context, NightScreenService.class);
			i.setAction(ScreenFilterPrefs.ACTION_START);
			context.startService(i);
		}
	}
}
