/*
 * Shows the switch screen that turns the filter on and holds static helpers the service also uses.
 * If the filter is already on, the screen forwards straight to SettingActivity. Otherwise its
 * button checks the overlay permission, then either asks for it through a notification or starts
 * the service with START and moves on to SettingActivity. Each save method writes one setting to
 * its own SharedPreferences file under its own key, all through the two shared static fields.
 */
package toolkit.nightscreenfilterpro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class SwitchActivity extends AppCompatActivity {

	/**
	 * Every save method reassigns these before using them, so they only hold whichever file was
	 * written last.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor preferencesEditor;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(ScreenFilterPrefs.isFilterEnabled(getApplicationContext())) {
			startActivity(new Intent(SwitchActivity.this, SettingActivity.class));
			// finish() does not end onCreate, so the layout and button below are still set up
			// before the activity closes.
			finish();
		}

		setContentView(R.layout.activity_switch);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.splash));
		}

		final ImageButton BTNModeOn = findViewById(R.id.BTNMode_On);

		BTNModeOn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {

				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Without the permission the user stays on this screen and only gets the
					// notification. The service starts from here only once the permission is
					// present, and always below API 23, where no runtime check exists.
					if (!Settings.canDrawOverlays(getApplicationContext())) {
						SwitchActivity.showPermissionNotification(getApplicationContext());
					} else {
						Intent allowIntent = new Intent(SwitchActivity.this, NightScreenService.class);
						allowIntent.setAction(ScreenFilterPrefs.ACTION_START);
						startService(allowIntent);
						intent = new Intent(SwitchActivity.this, SettingActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					Intent allowIntent = new Intent(SwitchActivity.this, NightScreenService.class);
					allowIntent.setAction(ScreenFilterPrefs.ACTION_START);
					startService(allowIntent);
					intent = new Intent(SwitchActivity.this, SettingActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	public static void showPermissionNotification(Context context) {

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent permissionIntent = new Intent(context, NightScreenService.class);
		permissionIntent.setAction(ScreenFilterPrefs.ACTION_GRANT_PERMISSION);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, permissionIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		// A tap sends GRANT_PERMISSION to the service, which opens the overlay-permission settings
		// screen. The same PendingIntent is also the full-screen intent, so the system may launch
		// it without a tap.
		mBuilder.setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_MAX).setCategory("msg").setContentTitle("Night Screen Filter").setContentIntent(pendingIntent).setSound(alarmSound).setContentText("Please grant the app permission to draw over other apps");
		mBuilder.setContentText("Please grant the app permission to draw over other apps").setFullScreenIntent(pendingIntent, true);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1001 means repeated calls replace one notification rather than stacking.
		mNotificationManager.notify(1001, mBuilder.build());
	}

	public static void saveServiceStatus(Context context, Boolean status) {
		// The file name and key together locate the value, so renaming either loses what was saved
		// before.
		preferences = context.getSharedPreferences("ServiceStatus_Name", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("ServiceStatus_Key", status);
		// commit() writes synchronously on the calling thread, and its result is ignored. The
		// Boolean is unboxed by putBoolean, so passing null throws.
		preferencesEditor.commit();
	}

	public static void saveTransparency(Context context, String transparency) {
		preferences = context.getSharedPreferences("Transparency_Name", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		preferencesEditor.putString("Transparency_Key", transparency);
		preferencesEditor.commit();
	}

	public static void saveIntensityStatus(Context context, Boolean status) {
		preferences = context.getSharedPreferences("IntensityStatus_Name", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("IntensityStatus_Key", status);
		preferencesEditor.commit();
	}

	public static void saveCmTransparency(Context context, String cmTransparency) {
		preferences = context.getSharedPreferences("CMTransparency_Name", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		preferencesEditor.putString("CMTransparency_Key", cmTransparency);
		preferencesEditor.commit();
	}

	public static void saveStatusbarStatus(Context context, Boolean status) {
		preferences = context.getSharedPreferences("ServiceStatusbarStatus_Name", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("ServiceStatusbarStatus_Key", status);
		preferencesEditor.commit();
	}

	public static void saveFilterColor(Context context, String color) {
		preferences = context.getSharedPreferences("ServiceMode_Color", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		preferencesEditor.putString("ServiceMode_Key", color);
		preferencesEditor.commit();
	}
}
