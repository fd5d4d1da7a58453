/*
 * Stand-in for Android's part in a start: under Robolectric it starts the app's launcher activity
 * as a launcher tap does, lets the splash show and the clock pass, and prints what is on screen.
 * Run it with: mvn -B -q test -Dtest=host.Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.cc.HDCocos2dxActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws ClassNotFoundException {
		Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HDCocos2dxActivity main = Robolectric.buildActivity(HDCocos2dxActivity.class, tap).setup().get();
		System.out.println("1. launcher tap: " + main.getClass().getName() + " created");

		Intent shown = shadowOf(main).getNextStartedActivity();
		if (shown == null) {
			System.out.println("2. on screen: nothing, the main activity started no activity");
			throw new AssertionError("the main activity started no activity");
		}
		Activity splash = Robolectric.buildActivity(
				Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup().get();
		BitmapDrawable background = (BitmapDrawable) ((ViewGroup) splash
				.findViewById(android.R.id.content)).getChildAt(0).getBackground();
		System.out.println("2. on screen: " + splash.getClass().getName() + ", background Default.png "
				+ background.getBitmap().getWidth() + " x " + background.getBitmap().getHeight());

		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		System.out.println("3. after 2 s: splash finished = " + splash.isFinishing() + ", on screen: "
				+ main.getClass().getName() + " (finishing = " + main.isFinishing() + ")");
	}
}
