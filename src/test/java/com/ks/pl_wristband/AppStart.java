/*
 * Runs the app's start end to end under Robolectric. A FakeWristband holding three days and one
 * night is recorded as bound, an UpdateServer is started, and StartActivity is built. Simulated
 * time then passes so the splash starts the service and hands over to HomeActivity. The test waits
 * until the band has given up all its queued data and the refresh control is idle, and finally
 * opens the More panel. The server is stopped in a finally block, so a failed assertion never
 * leaves it running.
 */
package com.ks.pl_wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ks.pl_wristband.stand.FakeWristband;
import com.ks.pl_wristband.stand.UpdateServer;
import com.ks.pl_wristband.widget.MoreView;
import com.ks.pl_wristband.widget.RefreshView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start, as the phone runs it: the splash, the wristband service, then Home, which
 * syncs the bound wristband in range (the stand-in, with a few days of data); the update server
 * stand-in answers the version check. A PNG of each screen goes under target/screens/.
 * README: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class AppStart {
	@Rule
	public final TestRule phone = Phone.rule();

	@Test
	public void startsTheSplashTheServiceAndHome() throws Exception {
		FakeWristband band = new FakeWristband("C4:7C:8D:6A:11:22", "WRISTBAND");
		// Three days and one night wait on the band, and the sync further down must take all of
		// them.
		band.addDay(FakeWristband.date(2), 300, 0, 0, 0, 0, 0, 0, 900, 1500, 700, 400, 600);
		band.addDay(FakeWristband.date(1), 0, 0, 0, 0, 0, 0, 200, 1800, 900, 500, 800, 1200);
		band.addDay(FakeWristband.date(0), 0, 0, 0, 0, 0, 0, 0, 1200, 2400, 600);
		band.addNight(FakeWristband.date(0), 7, 10, 2, 40, 1, 95, 3, 10, 2, 120, 1, 80, 2, 35);
		// The band counts as bound only through this key in the data preferences; commit writes it
		// synchronously, so the value is in place before StartActivity is built.
		Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("DEVICE_ADDRESS", band.getAddress()).commit();
		UpdateServer server = new UpdateServer();
		// A new temporary directory under target for each run keeps the server files of different
		// runs apart.
		server.start(Files.createTempDirectory(Paths.get("target"), "server").toFile());
		try {
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			Phone.screen(start, "1-start");
			Phone.pass(200);
			assertNotNull("the splash starts the wristband service", Phone.startServices());

			// Added to the 200 ms above, this makes 2300 ms, by which time the splash has faded
			// and is finishing.
			Phone.pass(2100);
			assertTrue("the splash closes after its fade", start.isFinishing());
			// Phone.open(start) hands back the Home that the splash started.
			HomeActivity home = Phone.open(start);
			TextView date = home.findViewById(R.id.home_date);
			assertEquals(home.getString(R.string.run_title_today), date.getText().toString());
			// Syncing counts as done only when no day or night is left on the band and the refresh
			// control has stopped, within a limit of 60000 ms.
			assertTrue("the bound wristband is found and synced", Phone.until(() -> band.daysLeft() == 0
					&& band.nightsLeft() == 0 && !((RefreshView) home.findViewById(R.id.home_refresh)).isRefreshing(), 60000));
			Phone.pass(1000);
			Phone.screen(home, "2-home");

			home.findViewById(R.id.btn_more).performClick();
			Phone.pass(1000);
			MoreView more = home.findViewById(R.id.panel_more);
			assertTrue(more.isShowing());
			assertEquals(View.VISIBLE, more.getVisibility());
			Phone.screen(home, "3-more");
		} finally {
			server.stop();
		}
	}
}
