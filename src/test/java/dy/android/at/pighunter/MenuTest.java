/*
 * Walks the app's screens under Robolectric: splash to main menu, the menus to their screens,
 * settings kept across a restart, and the tutorial into the practice level. started pops the next
 * activity a screen launched and checks its class, so calls must follow the order of launches;
 * LevelChooserTest reuses it. Screens are built from the captured intents, so extras set by the
 * caller reach them.
 */
package dy.android.at.pighunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.licensing.LicensingManager;
import dy.android.at.pighunter.network.connection.bluetooth.BluetoothActivity;
import dy.android.at.pighunter.network.connection.wifi.WiFiActivity;
import dy.android.at.pighunter.settings.PTSettingsActivity;
import dy.android.at.pighunter.tutorial.TutorialActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static Intent started(Activity from, Class<?> expected) {
		// With nothing started this is null, and the test then fails with a NullPointerException
		// rather than an assertion message.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Each level's name, preview, frame and stars lie whole inside the part of its item that is drawn. */
	static void assertLevelsWhole(Activity chooser) {
		ViewGroup row = (ViewGroup) ((ViewGroup) chooser.findViewById(R.id.level_scrollview)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) row.getChildAt(i);
			assertTrue(item.getHeight() > 0);
			// With clipToPadding the padding band is not drawn, so children must fit between the
			// paddings; without it the whole height counts.
			boolean clip = item.getClipToPadding();
			for (int j = 0; j < item.getChildCount(); j++) {
				View v = item.getChildAt(j);
				// E.g. height 200, padding 10 top and bottom, clipping on: a child must lie
				// between 10 and 190.
				assertTrue(v.getTop() >= (clip ? item.getPaddingTop() : 0)
						&& v.getBottom() <= item.getHeight() - (clip ? item.getPaddingBottom() : 0));
			}
		}
	}

	@Test
	public void launcherOpensMenuAndRefusedLicenceShowsPirateLogoAndWholeLevels() throws Exception {
		BlackneonActivity splash = Robolectric.setupActivity(BlackneonActivity.class);
		// 2300 ms of main-looper time lets the splash's posted launch run; the splash finishes
		// after starting the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		assertTrue(splash.isFinishing());
		ProTanks menu = Robolectric.buildActivity(ProTanks.class, started(splash, ProTanks.class)).setup().get();
		ImageView logo = (ImageView) menu.findViewById(R.id.logo);
		// refused until the licence check says otherwise
		assertEquals(R.drawable.logo_pirate, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// the licence server is asked on a thread of its own; the answer unregisters the callback
		for (int i = 0; i < 500 && ReflectionHelpers.getField(LicensingManager.getInstance(), "mCallback") != null; i++)
			Thread.sleep(10);
		// Runs what the answer posted to the main thread before the logo is checked again.
		shadowOf(Looper.getMainLooper()).idle();
		// After the answer the logo is still the refused one, and ads stay on.
		assertEquals(R.drawable.logo_pirate, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertTrue(LocalConfig.showAds);
		menu.findViewById(R.id.start_gl_btn).performClick();
		// Opens the chooser with the intent the menu sent and checks that every row fits its drawn
		// area.
		assertLevelsWhole(Robolectric.buildActivity(SPLevelActivity.class, started(menu, SPLevelActivity.class)).setup().get());
	}

	@Test
	public void backOnTheSplashStartsNoGame() {
		ActivityController<BlackneonActivity> c = Robolectric.buildActivity(BlackneonActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Back is pressed at 1000 ms, then the splash is destroyed.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		// Idling 2000 ms more passes the 2300 ms mark used above, yet nothing may start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void mainMenuOpensItsScreens() {
		ProTanks menu = Robolectric.setupActivity(ProTanks.class);
		menu.findViewById(R.id.start_gl_btn).performClick();
		started(menu, SPLevelActivity.class);
		menu.findViewById(R.id.start_multiplayer_btn).performClick();
		started(menu, MPDataMenuActivity.class);
		// Settings can be opened from the options menu item and from a button; both open
		// PTSettingsActivity.
		shadowOf(menu).clickMenuItem(R.id.start_settings);
		started(menu, PTSettingsActivity.class);
		menu.findViewById(R.id.main_settings).performClick();
		started(menu, PTSettingsActivity.class);
	}

	@Test
	public void multiplayerMenuOpensConnectionsAndSettings() {
		MPDataMenuActivity mp = Robolectric.setupActivity(MPDataMenuActivity.class);
		mp.findViewById(R.id.start_wifi_btn).performClick();
		started(mp, WiFiActivity.class);
		mp.findViewById(R.id.start_bluetooth_btn).performClick();
		started(mp, BluetoothActivity.class);
		shadowOf(mp).clickMenuItem(R.id.start_settings);
		started(mp, PTSettingsActivity.class);
		mp.findViewById(R.id.multiple_start_return).performClick();
		// The return button finishes the multiplayer menu.
		assertTrue(mp.isFinishing());
	}

	@Test
	public void settingsAreReadBackAfterTheScreenRestarts() {
		ActivityController<PTSettingsActivity> first = Robolectric.buildActivity(PTSettingsActivity.class).setup();
		PTSettingsActivity s = first.get();
		((EditText) s.findViewById(R.id.settings_playername)).setText("Ann");
		((CheckBox) s.findViewById(R.id.settings_sound_enabled)).setChecked(false);
		((CheckBox) s.findViewById(R.id.settings_vibration_enabled)).setChecked(false);
		((CheckBox) s.findViewById(R.id.settings_new_touch_enabled)).setChecked(false);
		s.findViewById(R.id.settings_return).performClick();
		assertTrue(s.isFinishing());
		// The first screen is fully destroyed, so the new one can only get the values from saved
		// settings.
		first.pause().stop().destroy();

		s = Robolectric.setupActivity(PTSettingsActivity.class);
		assertEquals("Ann", ((EditText) s.findViewById(R.id.settings_playername)).getText().toString());
		assertFalse(((CheckBox) s.findViewById(R.id.settings_sound_enabled)).isChecked());
		assertFalse(((CheckBox) s.findViewById(R.id.settings_vibration_enabled)).isChecked());
		assertFalse(((CheckBox) s.findViewById(R.id.settings_new_touch_enabled)).isChecked());
	}

	@Test
	public void tutorialFromSettingsStartsThePracticeLevel() {
		PTSettingsActivity s = Robolectric.setupActivity(PTSettingsActivity.class);
		s.findViewById(R.id.settings_start_tutorial).performClick();
		assertTrue(s.isFinishing());
		ActivityController<TutorialActivity> c = Robolectric.buildActivity(TutorialActivity.class,
				started(s, TutorialActivity.class)).setup();
		// The tutorial is given window focus before any arrow is pressed.
		c.windowFocusChanged(true);
		TutorialActivity tut = c.get();
		// The first right arrow reaches the move page, identified by its description text.
		tut.findViewById(R.id.tutorial_right_arrow).performClick();
		assertEquals("拖动坦克，让它顺着您所绘制的路线移动",
				((TextView) tut.findViewById(R.id.tutorial_description)).getText().toString());
		// A second press moves on to the aim page.
		tut.findViewById(R.id.tutorial_right_arrow).performClick();
		// the aim page can go back to the move page
		View left = tut.findViewById(R.id.tutorial_left_arrow);
		assertTrue(left.isShown());
		left.performClick();
		assertEquals("拖动坦克，让它顺着您所绘制的路线移动",
				((TextView) tut.findViewById(R.id.tutorial_description)).getText().toString());
		// The left arrow stays shown on the move page.
		assertTrue(left.isShown());
		tut.findViewById(R.id.tutorial_right_arrow).performClick();
		TextView play = (TextView) tut.findViewById(R.id.tutorial_play_btn);
		// Back on the aim page, the play button is shown.
		assertTrue(play.isShown());
		play.performClick();
		Intent levels = started(tut, SPLevelActivity.class);

		SPLevelActivity chooser = Robolectric.buildActivity(SPLevelActivity.class, levels).setup().get();
		// The chooser started from the tutorial launches a game at once, without a click.
		Intent game = started(chooser, SPGameActivity.class);
		LevelLoader.Level practice = new LevelLoader(chooser).findCompatibleLevels(chooser, "singleplayer", "paid").get(0);
		// The first compatible level is the practice one, and the test pins its difficulty value
		// to 255.
		assertEquals(255, practice.getDifficulty());
		assertEquals(practice.getId(), game.getIntExtra("level_id", -1));
	}
}
