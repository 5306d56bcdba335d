/*
 * Settings screen for a screen filter. It loads saved preferences into switches, seek bars and six
 * colour toggle buttons, then writes each user change back through SwitchActivity's save methods
 * and repaints the primaryOverlay and secondaryOverlay views, which it reads as static fields of
 * NightScreenService. onCreate gives every widget its initial state before attaching its listener,
 * so restoring state neither saves values nor starts the service. The main on/off switch and the
 * drawer switch copy their state onto each other, and either one starts or stops
 * NightScreenService. onClick handles the drawer rows (on/off, mail, notification settings,
 * rating, sharing) and the colour buttons, where each click checks its own button and clears the
 * other five.
 */
package toolkit.nightscreenfilterpro;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Acts both as the drawer's item listener and as the single click listener for the drawer rows and
 * colour buttons, and onClick tells them apart by view id.
 */
public class SettingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Shows the night dim level with a percent sign, e.g. "40%" for level 40. It is set in
     * onCreate and updated by nightDimBar's listener.
     */
    TextView dimProgressText;

    /**
     * Because these are public and static, they hold the views of the most recently created
     * instance, and each onCreate reassigns them. The annotation suppresses the lint warning that
     * static view fields can outlive their activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static SwitchCompat statusbarSwitch, intensitySwitch, onOffSwitch,
            drawerSwitch;
    /**
     * The six colour modes mirror the saved filter colour. Each click checks its own button and
     * clears the other five, and turning intensity off clears all six.
     */
    ToggleButton blueModeButton, limeModeButton, greenModeButton, greyModeButton, orangeModeButton, redModeButton;
    /**
     * nightDimBar sets the dim level painted on primaryOverlay. tempDimBar sets the intensity
     * level used for secondaryOverlay and is disabled while intensity is off.
     */
    SeekBar nightDimBar, tempDimBar;
    /**
     * intProgressText shows the intensity level as a percentage, and tempText shows the label of
     * the selected colour.
     */
    TextView intProgressText, tempText;

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Every navigation item only closes the drawer, as onBackPressed does.
        // Returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back with the drawer open closes it. Only when the drawer is closed does the activity
        // move its task back and finish.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // moveTaskToBack(true) sends the whole task to the background, finish then ends this
            // activity, and the call to super runs after both.
            moveTaskToBack(true);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the cases that break reach startActivity at the end with intent. Cases that return
        // build and start their own intent or none.
        Intent intent;
        // The ids routed here from onCreate are the five LL rows and the six TB buttons. Any other
        // id falls to default and does nothing.
        switch (view.getId()) {
            case R.id.LLDrawerOn_Off:
                // The branch follows onOffSwitch's current state. When turning off,
                // setChecked(false) fires onOffSwitch's listener, which stops the service again,
                // saves false and unchecks drawerSwitch, whose own listener repeats the stop. The
                // drawerSwitch.setChecked(false) that follows then finds the switch already off
                // and fires nothing, because setChecked notifies only on a real change.
                if (onOffSwitch.isChecked()) {
                    stopService(new Intent(this, NightScreenService.class));
                    SwitchActivity.saveServiceStatus(getApplicationContext(), false);
                    onOffSwitch.setChecked(false);
                    drawerSwitch.setChecked(false);
                } else {
                    intent = new Intent(this, NightScreenService.class);
                    intent.setAction(ScreenFilterPrefs.ACTION_START);
                    startService(intent);
                    // The status is saved before either switch is flipped, so the listeners
                    // triggered by those setChecked calls run with the new status already stored.
                    SwitchActivity.saveServiceStatus(getApplicationContext(), true);
                    onOffSwitch.setChecked(true);
                    drawerSwitch.setChecked(true);
                }
                return;
            case R.id.LLMail:
                // The subject joins the manufacturer, model and release string with the name of
                // the field at index SDK_INT among VERSION_CODES' public fields.
                String subject = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Night Screen Filter Pro : " + subject);
                intent.putExtra(Intent.EXTRA_TEXT, "Suggestion Or Problem:-");

                // The chooser lets the user pick a mail app. If no activity can handle it,
                // ActivityNotFoundException is caught and a toast is shown instead, and the method
                // returns either way.
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingActivity.this, "There are no email apps installed.", Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.LLNotification:
                // From Lollipop on, the app notification settings action is used, with the package
                // name and uid passed as extras. Older versions get the app details page,
                // addressed by a package: URI. Both branches break to the shared startActivity at
                // the end.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                } else {
                    intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS open the details page in its
                    // own task, drop it from the back stack once it is left, and keep it out of
                    // the recents list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }
                break;
            case R.id.LLRateApp:
                try {
                    // A successful store launch returns at once. Only the failure path leaves a
                    // web URL intent for the shared startActivity.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    return;
                } catch (ActivityNotFoundException ex) {
                    // No store app installed, fall back to the browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                }
                break;
            case R.id.LLShareApp:
                // The chooser wraps the share intent, so intent is replaced by the chooser intent
                // before it is started below.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Night Screen Filter Pro");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                intent = Intent.createChooser(intent, "Share app with friends");
                break;
            // Each colour case follows the same order. If intensitySwitch was off, checking it
            // first fires its listener, which saves intensity on, repaints with the previously
            // saved colour and checks that colour's button. The explicit setChecked calls that
            // follow then override that choice, and the overlay is repainted with the new colour
            // only after saveFilterColor.
            case R.id.TBBlueMode:
                intensitySwitch.setChecked(true);
                // A ToggleButton toggles itself before onClick runs, so clicking an already
                // checked button unchecks it. Setting it true here keeps the clicked mode checked.
                blueModeButton.setChecked(true);
                redModeButton.setChecked(false);
                greenModeButton.setChecked(false);
                orangeModeButton.setChecked(false);
                limeModeButton.setChecked(false);
                greyModeButton.setChecked(false);
                tempDimBar.setEnabled(true);
                intProgressText.setEnabled(true);
                // The repaint below reads the colour back through getFilterColor instead of using
                // blueColor directly, so it relies on this save being visible by the time of that
                // read.
                SwitchActivity.saveFilterColor(getApplicationContext(), ScreenFilterPrefs.blueColor);
                // The colour string is the intensityAlphas entry at the saved intensity level
                // followed by the saved colour string. Color.parseColor must accept the joined
                // text, and secondaryOverlay is taken straight from NightScreenService's static
                // field.
                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                tempText.setText(ScreenFilterPrefs.blueLabel);
                return;
            // This case and the four below repeat the blue case, each with its own colour constant
            // and label. A new colour needs a button, a case here, a branch in onCreate's restore
            // chain and a branch in the intensity listener.
            case R.id.TBGreenMode:
                intensitySwitch.setChecked(true);
                blueModeButton.setChecked(false);
                redModeButton.setChecked(false);
                greenModeButton.setChecked(true);
                orangeModeButton.setChecked(false);
                limeModeButton.setChecked(false);
                greyModeButton.setChecked(false);
                tempDimBar.setEnabled(true);
                intProgressText.setEnabled(true);
                SwitchActivity.saveFilterColor(getApplicationContext(), ScreenFilterPrefs.greenColor);
                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                tempText.setText(ScreenFilterPrefs.greenLabel);
                return;
            case R.id.TBGreyMode:
                intensitySwitch.setChecked(true);
                blueModeButton.setChecked(false);
                redModeButton.setChecked(false);
                greenModeButton.setChecked(false);
                orangeModeButton.setChecked(false);
                limeModeButton.setChecked(false);
                greyModeButton.setChecked(true);
                tempDimBar.setEnabled(true);
                intProgressText.setEnabled(true);
                SwitchActivity.saveFilterColor(getApplicationContext(), ScreenFilterPrefs.greyColor);
                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                tempText.setText(ScreenFilterPrefs.greyLabel);
                return;
            case R.id.TBLimeMode:
                intensitySwitch.setChecked(true);
                blueModeButton.setChecked(false);
                redModeButton.setChecked(false);
                greenModeButton.setChecked(false);
                orangeModeButton.setChecked(false);
                limeModeButton.setChecked(true);
                greyModeButton.setChecked(false);
                tempDimBar.setEnabled(true);
                intProgressText.setEnabled(true);
                SwitchActivity.saveFilterColor(getApplicationContext(), ScreenFilterPrefs.limeColor);
                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                tempText.setText(ScreenFilterPrefs.limeLabel);
                return;
            case R.id.TBOrangeMode:
                intensitySwitch.setChecked(true);
                blueModeButton.setChecked(false);
                redModeButton.setChecked(false);
                greenModeButton.setChecked(false);
                orangeModeButton.setChecked(true);
                limeModeButton.setChecked(false);
                greyModeButton.setChecked(false);
                tempDimBar.setEnabled(true);
                intProgressText.setEnabled(true);
                SwitchActivity.saveFilterColor(getApplicationContext(), ScreenFilterPrefs.orangeColor);
                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                tempText.setText(ScreenFilterPrefs.orangeLabel);
                return;
            case R.id.TBRedMode:
                intensitySwitch.setChecked(true);
                blueModeButton.setChecked(false);
                redModeButton.setChecked(true);
                greenModeButton.setChecked(false);
                orangeModeButton.setChecked(false);
                limeModeButton.setChecked(false);
                greyModeButton.setChecked(false);
                tempDimBar.setEnabled(true);
                intProgressText.setEnabled(true);
                SwitchActivity.saveFilterColor(getApplicationContext(), ScreenFilterPrefs.redColor);
                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                tempText.setText(ScreenFilterPrefs.redLabel);
                return;
            default:
                return;
        }
        // This is reached only through break, by the notification, rate and share cases, and each
        // of those assigns intent before breaking.
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // If the filter is saved as enabled but the service is not running, the service is started
        // here so the overlays match the saved state before the widgets are built.
        if (ScreenFilterPrefs.isFilterEnabled(getApplicationContext()) && !ScreenFilterPrefs.isServiceRunning(getApplicationContext())) {
            Intent intent = new Intent(this, NightScreenService.class);
            intent.setAction(ScreenFilterPrefs.ACTION_START);
            startService(intent);
        }

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        onOffSwitch = findViewById(R.id.SWOn_off);
        drawerSwitch = navigationView.findViewById(R.id.SWDrawerOn_Off);
        // The saved state is applied before the listener is attached, so restoring it does not
        // start or stop the service.
        drawerSwitch.setChecked(ScreenFilterPrefs.isFilterEnabled(getApplicationContext()));
        drawerSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The switch's own state is read rather than isChecked. Turning on sends
                        // ACTION_START only if the filter is not already saved as enabled, then
                        // saves true and checks onOffSwitch. Turning off always stops the service
                        // and unchecks onOffSwitch.
                        if (drawerSwitch.isChecked()) {
                            if (!ScreenFilterPrefs.isFilterEnabled(getApplicationContext())) {
                                Intent intent = new Intent(SettingActivity.this, NightScreenService.class);
                                intent.setAction(ScreenFilterPrefs.ACTION_START);
                                startService(intent);
                            }
                            SwitchActivity.saveServiceStatus(getApplicationContext(), true);
                            onOffSwitch.setChecked(true);
                        } else {
                            Intent intent = new Intent(SettingActivity.this, NightScreenService.class);
                            stopService(intent);
                            SwitchActivity.saveServiceStatus(getApplicationContext(), false);
                            onOffSwitch.setChecked(false);
                        }
                    }
                });

        // Only these five rows are routed to onClick here. The colour buttons are registered after
        // their checked state is restored.
        findViewById(R.id.LLDrawerOn_Off).setOnClickListener(this);
        findViewById(R.id.LLRateApp).setOnClickListener(this);
        findViewById(R.id.LLShareApp).setOnClickListener(this);
        findViewById(R.id.LLMail).setOnClickListener(this);
        findViewById(R.id.LLNotification).setOnClickListener(this);

        // Like drawerSwitch, these two switches get their saved values before their listeners are
        // set further down.
        onOffSwitch.setChecked(ScreenFilterPrefs.isFilterEnabled(getApplicationContext()));
        statusbarSwitch = findViewById(R.id.SWStatusbarOn_off);
        statusbarSwitch.setChecked(ScreenFilterPrefs.isStatusbarEnabled(getApplicationContext()));
        intensitySwitch = findViewById(R.id.SWIntensityOn_Off);
        intensitySwitch.setChecked(ScreenFilterPrefs.isIntensityEnabled(getApplicationContext()));

        dimProgressText = findViewById(R.id.TVDimprogress);
        dimProgressText.setText(ScreenFilterPrefs.getDimLevel(getApplicationContext()) + "%");

        intProgressText = findViewById(R.id.TVIntprogress);
        // This text shows the same intensity level that tempDimBar is set to below.
        intProgressText.setText(ScreenFilterPrefs.getIntensityLevel(getApplicationContext()) + "%");
        tempText = findViewById(R.id.TVTemp);

        blueModeButton = findViewById(R.id.TBBlueMode);
        greenModeButton = findViewById(R.id.TBGreenMode);
        greyModeButton = findViewById(R.id.TBGreyMode);
        limeModeButton = findViewById(R.id.TBLimeMode);
        orangeModeButton = findViewById(R.id.TBOrangeMode);
        redModeButton = findViewById(R.id.TBRedMode);

        // Restores the checked colour button and its label only when intensity is on. The saved
        // colour is compared with the six constants in turn, and a colour that matches none leaves
        // every button unchecked and tempText unset.
        if (ScreenFilterPrefs.isIntensityEnabled(getApplicationContext())) {
            if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.redColor)) {
                redModeButton.setChecked(true);
                tempText.setText(ScreenFilterPrefs.redLabel);
            } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.greenColor)) {
                greenModeButton.setChecked(true);
                tempText.setText(ScreenFilterPrefs.greenLabel);
            } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.orangeColor)) {
                orangeModeButton.setChecked(true);
                tempText.setText(ScreenFilterPrefs.orangeLabel);
            } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.limeColor)) {
                limeModeButton.setChecked(true);
                tempText.setText(ScreenFilterPrefs.limeLabel);
            } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.greyColor)) {
                greyModeButton.setChecked(true);
                tempText.setText(ScreenFilterPrefs.greyLabel);
            } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.blueColor)) {
                blueModeButton.setChecked(true);
                tempText.setText(ScreenFilterPrefs.blueLabel);
            }
        }

        // These are click listeners, not checked-change listeners, so the setChecked calls above,
        // in onClick and in the intensity listener never re-enter onClick.
        blueModeButton.setOnClickListener(this);
        greenModeButton.setOnClickListener(this);
        greyModeButton.setOnClickListener(this);
        limeModeButton.setOnClickListener(this);
        orangeModeButton.setOnClickListener(this);
        redModeButton.setOnClickListener(this);

        nightDimBar = findViewById(R.id.SBNightdim);
        // Progress is set before the seek bar listener exists, so restoring it neither saves the
        // value back nor repaints the overlay.
        nightDimBar.setProgress(ScreenFilterPrefs.getDimLevel(getApplicationContext()));

        tempDimBar = findViewById(R.id.SBTempdim);
        tempDimBar.setProgress(ScreenFilterPrefs.getIntensityLevel(getApplicationContext()));

        // With intensity off, the intensity bar and its text start disabled. Turning the intensity
        // switch on, or clicking any colour, enables them again.
        if (!ScreenFilterPrefs.isIntensityEnabled(getApplicationContext())) {
            intProgressText.setEnabled(false);
            tempDimBar.setEnabled(false);
        }

        // Listens for changes to night dimming level
        nightDimBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // The try covers the whole update. Text, save and repaint run in that
                        // order, so an exception in the repaint is dropped after the text and
                        // saved level have already changed.
                        try {
                            // From Android M on, drawing overlays needs a runtime grant. If it is
                            // missing a notification is shown, but the level is still saved and
                            // the repaint below is still attempted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(getApplicationContext())) {
                                    SwitchActivity.showPermissionNotification(getApplicationContext());
                                }
                            }

                            dimProgressText.setText(String.valueOf(progress) + "%");
                            // The level is saved as a string, e.g. progress 40 becomes "40", and
                            // is then read back through getDimLevel as the table index.
                            SwitchActivity.saveTransparency(getApplicationContext(), String.valueOf(progress));
                            // The repaint needs three things: the main switch is on, the service
                            // reports running, and the filter is enabled. Otherwise only the text
                            // and saved level change.
                            if (onOffSwitch.isChecked()) {
                                if (ScreenFilterPrefs.isServiceRunning(getApplicationContext())) {
                                    if (ScreenFilterPrefs.isFilterEnabled(getApplicationContext())) {
                                        // The index comes from getDimLevel, read back after the
                                        // save, not from progress. So dimAlphas needs an entry for
                                        // every level the bar can produce. "000000" makes the primary
                                        // overlay black, with the alpha taken from the table.
                                        NightScreenService.primaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.dimAlphas[ScreenFilterPrefs.getDimLevel(getApplicationContext())] + "000000"));
                                    }
                                }
                            }

                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });


        // Listens for changes to temperature dimming level
        tempDimBar.setOnSeekBarChangeListener
                (new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        try {
                            // This handler follows the dim bar's order: text first, then the saved
                            // intensity level, then a repaint of secondaryOverlay using the
                            // intensityAlphas entry at the read-back level followed by the saved
                            // colour.
                            intProgressText.setText(String.valueOf(progress) + "%");
                            SwitchActivity.saveCmTransparency(getApplicationContext(), String.valueOf(progress));
                            // This repaint has one more gate than the dim bar's: intensity must
                            // also be enabled.
                            if (onOffSwitch.isChecked()) {
                                if (ScreenFilterPrefs.isIntensityEnabled(getApplicationContext())) {
                                    if (ScreenFilterPrefs.isServiceRunning(getApplicationContext())) {
                                        if (ScreenFilterPrefs.isFilterEnabled(getApplicationContext())) {
                                            NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())]
                                                    + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

        // The main switch sends ACTION_START only when the filter is not saved as enabled, saves
        // the new status and copies the state onto drawerSwitch. Since setChecked notifies only on
        // a change, the two switches settle after one round trip instead of looping. For example,
        // checking this switch checks drawerSwitch, whose listener's setChecked(true) back here
        // changes nothing.
        onOffSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (onOffSwitch.isChecked()) {
                                if (!ScreenFilterPrefs.isFilterEnabled(getApplicationContext())) {
                                    Intent intent = new Intent(SettingActivity.this, NightScreenService.class);
                                    intent.setAction(ScreenFilterPrefs.ACTION_START);
                                    startService(intent);
                                }
                                SwitchActivity.saveServiceStatus(getApplicationContext(), true);

                                drawerSwitch.setChecked(true);
                            } else {
                                Intent intent = new Intent(SettingActivity.this, NightScreenService.class);
                                stopService(intent);
                                SwitchActivity.saveServiceStatus(getApplicationContext(), false);

                                drawerSwitch.setChecked(false);
                            }

                        } catch (Exception e) {
                        }

                    }
                });

        // The new checked state is saved in both branches. updateStatusbar is called only while
        // the filter is enabled, so with the filter off the choice is just stored.
        statusbarSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (ScreenFilterPrefs.isFilterEnabled(getApplicationContext())) {
                            if (statusbarSwitch.isChecked())
                                SwitchActivity.saveStatusbarStatus(getApplicationContext(), true);
                            else SwitchActivity.saveStatusbarStatus(getApplicationContext(), false);
                            ScreenFilterPrefs.updateStatusbar(getApplicationContext());
                        } else {
                            if (statusbarSwitch.isChecked())
                                SwitchActivity.saveStatusbarStatus(getApplicationContext(), true);
                            else
                                SwitchActivity.saveStatusbarStatus(getApplicationContext(), false);
                        }
                    }
                });

        intensitySwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (intensitySwitch.isChecked()) {
                                // Setting the switch to the state it already has fires no
                                // callback.
                                intensitySwitch.setChecked(true);

                                tempDimBar.setEnabled(true);
                                intProgressText.setEnabled(true);
                                SwitchActivity.saveIntensityStatus(getApplicationContext(), true);
                                // Repaints with the saved intensity level and colour, then checks
                                // the button for that colour and sets its label without clearing
                                // the other buttons. When a colour click triggers this, onClick
                                // corrects the buttons and repaints again afterwards.
                                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + ScreenFilterPrefs.getFilterColor(getApplicationContext())));
                                if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.redColor)) {
                                    redModeButton.setChecked(true);
                                    tempText.setText(ScreenFilterPrefs.redLabel);
                                } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.greenColor)) {
                                    greenModeButton.setChecked(true);
                                    tempText.setText(ScreenFilterPrefs.greenLabel);
                                } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.orangeColor)) {
                                    orangeModeButton.setChecked(true);
                                    tempText.setText(ScreenFilterPrefs.orangeLabel);
                                } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.limeColor)) {
                                    limeModeButton.setChecked(true);
                                    tempText.setText(ScreenFilterPrefs.limeLabel);
                                } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.greyColor)) {
                                    greyModeButton.setChecked(true);
                                    tempText.setText(ScreenFilterPrefs.greyLabel);
                                } else if (ScreenFilterPrefs.getFilterColor(getApplicationContext()).equals(ScreenFilterPrefs.blueColor)) {
                                    blueModeButton.setChecked(true);
                                    tempText.setText(ScreenFilterPrefs.blueLabel);
                                }

                            } else {
                                // Turning intensity off saves false, clears all six colour buttons
                                // and disables the bar and its text. It then paints
                                // secondaryOverlay black at the alpha for the current intensity
                                // level instead of using the saved colour.
                                SwitchActivity.saveIntensityStatus(getApplicationContext(), false);
                                intensitySwitch.setChecked(false);
                                blueModeButton.setChecked(false);
                                redModeButton.setChecked(false);
                                greenModeButton.setChecked(false);
                                orangeModeButton.setChecked(false);
                                limeModeButton.setChecked(false);
                                greyModeButton.setChecked(false);
                                tempDimBar.setEnabled(false);
                                intProgressText.setEnabled(false);
                                NightScreenService.secondaryOverlay.setBackgroundColor(Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(getApplicationContext())] + "000000"));
                            }
                        } catch (Exception e) {
                        }

                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu, and returning true makes it shown.
        getMenuInflater().inflate(R.menu.setting_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Exit sends the task to the background and finishes, as Back does when the drawer is
        // closed. Any other item goes to the default handling.
        if (menuItem.getItemId() == R.id.Exit) {
            moveTaskToBack(true);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
