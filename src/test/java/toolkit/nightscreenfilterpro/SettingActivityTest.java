/*
 * Drives SettingActivity's widgets and menu entries, then checks what they saved, which service or
 * activity intents they recorded and how the overlays changed. openWithFilterRunning brings a real
 * NightScreenService up behind the activity, so bar and switch changes can be seen repainting the
 * layers. open() alone leaves the service unstarted. Activity intents are recorded without
 * resolution until checkActivities(true) is turned on. After that, startActivity throws when
 * nothing resolves, which exercises the activity's fall-back paths.
 */
package toolkit.nightscreenfilterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static toolkit.nightscreenfilterpro.Host.app;
import static toolkit.nightscreenfilterpro.Host.color;
import static toolkit.nightscreenfilterpro.Host.hasFlag;
import static toolkit.nightscreenfilterpro.Host.overlays;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * The six colour toggles, in the same order as the colour constants; assertOnlyChecked walks
	 * this array.
	 */
	private static final int[] colourButtons = {R.id.TBRedMode, R.id.TBGreenMode, R.id.TBOrangeMode, R.id.TBLimeMode, R.id.TBGreyMode, R.id.TBBlueMode};

	private SettingActivity activity;
	/**
	 * Set by openWithFilterRunning to the service started by that activity's onCreate; stays null
	 * after open() alone.
	 */
	private ServiceController<NightScreenService> service;

	private void open() {
		ShadowSettings.setCanDrawOverlays(true);
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Opens the settings with the filter saved on: onCreate starts the service, which runs. */
	private void openWithFilterRunning() {
		SwitchActivity.saveServiceStatus(app(), true);
		open();
		// onCreate saw the service as not running and started it; this runs that start so the
		// overlays exist.
		service = Host.runStartedService();
		// Marked running only after the start, so that a later open or status bar change sees the
		// filter as live.
		Host.setServiceRunning(true);
	}

	private CompoundButton button(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private SeekBar bar(int id) {
		return activity.findViewById(id);
	}

	private static int colourLayer(String colour) {
		// Reads the intensity level saved at the moment of the call, so it follows any bar change
		// made before it.
		return Color.parseColor(ScreenFilterPrefs.intensityAlphas[ScreenFilterPrefs.getIntensityLevel(app())] + colour);
	}

	private void assertOnlyChecked(int checkedButton) {
		for (int id : colourButtons) {
			// Passing 0, which no button has as its id, asserts that every colour toggle is
			// unchecked.
			assertEquals(id == checkedButton, button(id).isChecked());
		}
	}

	private static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Runs the frames of the drawer's closing, which only a draw would run. */
	private static void settleDrawer(DrawerLayout drawer) {
		// No draw pass runs in a test, so computeScroll is called by hand to advance the drawer's
		// settling. The loop stops once the drawer is closed or after 200 frames of 16 ms, about
		// 3.2 seconds.
		for (int frame = 0; frame < 200 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	private static DrawerLayout openDrawer(SettingActivity activity) {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Opens without animation, so the drawer is fully open after a single idle.
		drawer.openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		return drawer;
	}

	@Test public void openingRestoresWhatWasSavedAndRestartsAStoppedFilter() {
		SwitchActivity.saveTransparency(app(), "30");
		SwitchActivity.saveCmTransparency(app(), "70");
		SwitchActivity.saveIntensityStatus(app(), true);
		SwitchActivity.saveFilterColor(app(), ScreenFilterPrefs.greenColor);
		SwitchActivity.saveStatusbarStatus(app(), true);
		SwitchActivity.saveServiceStatus(app(), true);
		open();
		// Each call takes a start off the queue, so the null that follows proves exactly one start
		// and no stop: the filter was saved on but not running.
		assertEquals(ScreenFilterPrefs.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
		assertNull(shadowOf(app()).getNextStartedService());
		assertNull(shadowOf(app()).getNextStoppedService());
		assertTrue(button(R.id.SWOn_off).isChecked());
		assertTrue(button(R.id.SWDrawerOn_Off).isChecked());
		assertTrue(button(R.id.SWStatusbarOn_off).isChecked());
		assertTrue(button(R.id.SWIntensityOn_Off).isChecked());
		assertEquals(30, bar(R.id.SBNightdim).getProgress());
		assertEquals(70, bar(R.id.SBTempdim).getProgress());
		assertEquals("30%", text(R.id.TVDimprogress));
		assertEquals("70%", text(R.id.TVIntprogress));
		assertOnlyChecked(R.id.TBGreenMode);
		assertEquals(ScreenFilterPrefs.greenLabel, text(R.id.TVTemp));

		// Now reported running, so opening again must not start the service a second time.
		Host.setServiceRunning(true);
		open();
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test public void theSwitchesAndTheDrawerRowTurnTheFilterOnAndOffTogether() {
		open();
		button(R.id.SWOn_off).performClick();
		// One click on the main switch saves the filter on, starts the service once and checks the
		// drawer's switch too.
		assertEquals(ScreenFilterPrefs.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(ScreenFilterPrefs.isFilterEnabled(app()));
		assertTrue(button(R.id.SWDrawerOn_Off).isChecked());

		// Clicking the drawer row stops the service and unchecks both switches.
		activity.findViewById(R.id.LLDrawerOn_Off).performClick();
		assertEquals(NightScreenService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(ScreenFilterPrefs.isFilterEnabled(app()));
		assertFalse(button(R.id.SWOn_off).isChecked());
		assertFalse(button(R.id.SWDrawerOn_Off).isChecked());

		button(R.id.SWDrawerOn_Off).performClick();
		assertEquals(ScreenFilterPrefs.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
		assertTrue(ScreenFilterPrefs.isFilterEnabled(app()));
		assertTrue(button(R.id.SWOn_off).isChecked());
	}

	@Test public void theDimBarSavesItsLevelAndRepaintsTheDimLayer() {
		openWithFilterRunning();
		// setProgress runs the bar's listener even without a drag. The listener saves the level as
		// a string and repaints through the running service.
		bar(R.id.SBNightdim).setProgress(40);
		assertEquals("40%", text(R.id.TVDimprogress));
		assertEquals(40, ScreenFilterPrefs.getDimLevel(app()));
		// dimAlphas[40] is "#5C", so the dim layer must read "#5C000000".
		assertEquals(Color.parseColor(ScreenFilterPrefs.dimAlphas[40] + "000000"), color(overlays().get(0)));
	}

	@Test public void theIntensityBarRepaintsTheColourLayerOnlyWithIntensityOn() {
		openWithFilterRunning();
		// Intensity is off by default, so the colour layer starts black and must stay black while
		// the level changes.
		int black = color(overlays().get(1));
		bar(R.id.SBTempdim).setProgress(70);
		assertEquals("70%", text(R.id.TVIntprogress));
		assertEquals(70, ScreenFilterPrefs.getIntensityLevel(app()));
		assertEquals(black, color(overlays().get(1)));

		// Saved directly rather than through the switch, so only the next bar change, to level 20,
		// repaints with the colour.
		SwitchActivity.saveIntensityStatus(app(), true);
		bar(R.id.SBTempdim).setProgress(20);
		assertEquals(colourLayer(ScreenFilterPrefs.getFilterColor(app())), color(overlays().get(1)));
	}

	@Test public void theIntensitySwitchColoursAndBlackensTheColourLayer() {
		SwitchActivity.saveFilterColor(app(), ScreenFilterPrefs.limeColor);
		openWithFilterRunning();
		// The intensity bar stays disabled while intensity is off.
		assertFalse(bar(R.id.SBTempdim).isEnabled());
		button(R.id.SWIntensityOn_Off).performClick();
		assertTrue(ScreenFilterPrefs.isIntensityEnabled(app()));
		assertTrue(bar(R.id.SBTempdim).isEnabled());
		// Turning intensity on paints the saved lime colour and selects its toggle and label.
		assertEquals(colourLayer(ScreenFilterPrefs.limeColor), color(overlays().get(1)));
		assertOnlyChecked(R.id.TBLimeMode);
		assertEquals(ScreenFilterPrefs.limeLabel, text(R.id.TVTemp));

		button(R.id.SWIntensityOn_Off).performClick();
		assertFalse(ScreenFilterPrefs.isIntensityEnabled(app()));
		assertFalse(bar(R.id.SBTempdim).isEnabled());
		// Turning it off again paints black at the same alpha and clears every toggle.
		assertEquals(colourLayer("000000"), color(overlays().get(1)));
		assertOnlyChecked(0);
	}

	@Test public void aColourButtonTurnsIntensityOnAndLeavesOnlyItselfChecked() {
		SwitchActivity.saveFilterColor(app(), ScreenFilterPrefs.redColor);
		openWithFilterRunning();
		// Red was saved, yet one click on green moves both the saved colour and the checked toggle
		// to green and turns intensity on.
		button(R.id.TBGreenMode).performClick();
		assertTrue(button(R.id.SWIntensityOn_Off).isChecked());
		assertOnlyChecked(R.id.TBGreenMode);
		assertEquals(ScreenFilterPrefs.greenColor, ScreenFilterPrefs.getFilterColor(app()));
		assertEquals(colourLayer(ScreenFilterPrefs.greenColor), color(overlays().get(1)));
		assertEquals(ScreenFilterPrefs.greenLabel, text(R.id.TVTemp));
	}

	@Test public void theStatusBarChoiceLaysTheRunningFilterAgain() {
		open();
		// While the filter is not running, the choice is only saved: no stop and no start.
		button(R.id.SWStatusbarOn_off).performClick();
		assertTrue(ScreenFilterPrefs.isStatusbarEnabled(app()));
		assertNull(shadowOf(app()).getNextStoppedService());
		assertNull(shadowOf(app()).getNextStartedService());

		// Turns the choice back off so the next click turns it on again.
		button(R.id.SWStatusbarOn_off).performClick();
		openWithFilterRunning();
		// This click is on the second activity, where the filter runs, so the service is stopped
		// and started afresh.
		button(R.id.SWStatusbarOn_off).performClick();
		assertTrue(ScreenFilterPrefs.isStatusbarEnabled(app()));
		assertEquals(NightScreenService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// The stop is only recorded; destroy() carries it out so the old overlays go before the
		// new start lays them again.
		service.destroy();
		// Runs the start that followed the stop; the new instance reads the status bar choice
		// afresh.
		Host.runStartedService();
		assertEquals(2, overlays().size());
		assertTrue(hasFlag(overlays().get(0), WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN));
		assertTrue(ScreenFilterPrefs.isFilterEnabled(app()));
	}

	@Test public void feedbackSendsAMailOrSaysThereIsNoMailApp() {
		open();
		activity.findViewById(R.id.LLMail).performClick();
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject carries the device maker, model and Android release.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE));

		// From here on, startActivity throws when nothing resolves, so the activity has to fall
		// back to a toast.
		shadowOf(app()).checkActivities(true);
		activity.findViewById(R.id.LLMail).performClick();
		assertEquals("There are no email apps installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void notificationSettingsOpenForThisApp() {
		open();
		activity.findViewById(R.id.LLNotification).performClick();
		Intent settings = nextActivity();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
		// The settings screen is aimed at this app through the package name and uid extras.
		assertEquals(app().getPackageName(), settings.getStringExtra("app_package"));
		assertEquals(app().getApplicationInfo().uid, settings.getIntExtra("app_uid", -1));
	}

	@Test public void rateOpensTheStoreOrElseItsWebPage() {
		open();
		activity.findViewById(R.id.LLRateApp).performClick();
		assertEquals("market://details?id=toolkit.nightscreenfilterpro", nextActivity().getDataString());

		String page = "https://play.google.com/store/apps/details?id=toolkit.nightscreenfilterpro";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// Only the web page resolves now, so the store app's link fails and the activity opens the
		// page instead.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		shadowOf(app()).checkActivities(true);
		activity.findViewById(R.id.LLRateApp).performClick();
		assertEquals(page, nextActivity().getDataString());
	}

	@Test public void shareOffersTheStoreLink() {
		open();
		activity.findViewById(R.id.LLShareApp).performClick();
		Intent chooser = nextActivity();
		assertEquals("Share app with friends", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("https://play.google.com/store/apps/details?id=toolkit.nightscreenfilterpro", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void backClosesAnOpenDrawerElseLeaves() {
		open();
		DrawerLayout drawer = openDrawer(activity);
		// Selecting any navigation item closes the drawer.
		activity.onNavigationItemSelected(new RoboMenuItem());
		settleDrawer(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		openDrawer(activity);
		// Back with the drawer open closes it and leaves the activity running.
		activity.onBackPressed();
		settleDrawer(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(activity.isFinishing());

		// Back with the drawer closed moves the task behind and finishes the activity.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(activity.isFinishing());
	}

	@Test public void exitLeavesTheFilterOn() {
		openWithFilterRunning();
		MenuItem exit = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.Exit);
		// Exit only leaves the screen: the service is not stopped and both overlays stay.
		activity.onOptionsItemSelected(exit);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app()).getNextStoppedService());
		assertEquals(2, overlays().size());
	}
}
