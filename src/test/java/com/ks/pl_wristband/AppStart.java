package com.ks.pl_wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ks.pl_wristband.widget.MoreView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the phone runs it: the splash, the wristband service, then Home, with a
 * PNG of each screen under target/screens/. README: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void startsTheSplashTheServiceAndHome() {
		Phone.bluetoothOn();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Phone.screen(start, "1-start");
		Phone.pass(200);
		assertNotNull("the splash starts the wristband service", Phone.startServices());

		Phone.pass(2100);
		assertTrue("the splash closes after its fade", start.isFinishing());
		HomeActivity home = Phone.open(start);
		Phone.pass(1000);
		assertEquals(home.getString(R.string.run_title_today),
				((TextView) home.findViewById(R.id.home_date)).getText().toString());
		Phone.screen(home, "2-home");

		home.findViewById(R.id.btn_more).performClick();
		Phone.pass(1000);
		MoreView more = home.findViewById(R.id.panel_more);
		assertTrue(more.isShowing());
		assertEquals(View.VISIBLE, more.getVisibility());
		Phone.screen(home, "3-more");
	}
}
