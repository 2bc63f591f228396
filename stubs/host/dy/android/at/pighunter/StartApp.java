/*
 * Runs the splash for 2.3 s of Robolectric's scheduler clock, which passes at once rather than in
 * real time, then builds the activity the splash asked for. Only the licence thread runs outside
 * that clock, so it alone needs a real wait, of up to 5 s.
 */
package dy.android.at.pighunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.licensing.LicensingManager;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: the start command's runner (mvn -q test -Dtest=StartApp). Stands in for the phone
 * that starts the app: it opens the launcher activity, lets the splash run, opens the main menu
 * it asks for, prints what that menu shows and saves a screenshot to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		BlackneonActivity splash = Robolectric.setupActivity(BlackneonActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		Intent next = shadowOf(splash).getNextStartedActivity();
		ProTanks menu = Robolectric.buildActivity(ProTanks.class, next).setup().get();
		// the licence check answers from a thread of its own, unregisters its callback and sets the
		// logo on the main thread
		for (int i = 0; i < 500 && ReflectionHelpers.getField(LicensingManager.getInstance(), "mCallback") != null; i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();

		View root = menu.getWindow().getDecorView();
		System.out.println("Main menu (" + menu.getClass().getSimpleName() + "), logo "
				+ menu.getResources().getResourceEntryName(LocalConfig.LOGO_ID) + ", ads " + LocalConfig.showAds);
		print(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/main-menu.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/main-menu.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		else if (v.getId() > 0 && !(v instanceof ViewGroup))
			System.out.println("  " + v.getClass().getSimpleName() + ": " + v.getResources().getResourceEntryName(v.getId()));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
