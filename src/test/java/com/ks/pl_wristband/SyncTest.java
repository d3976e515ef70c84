/*
 * Drives the app under Robolectric against a FakeWristband that records every command byte it
 * receives, and checks the full sync, hand-started syncs, the background timer, reconnects,
 * retries and service shutdown. The helpers boundBand and startApp set up a bound band and then
 * launch the app the way the user does; other test classes reuse them. Before the app starts,
 * boundBand writes the band's address and function values into the "data" preferences. Assertions
 * read three outputs: the band's command list, the progress broadcasts the service sends, and what
 * SportDataDao, SleepDataDao and Home's views show. All waiting goes through Phone.until, which
 * has a timeout, or Phone.pass.
 */
package com.ks.pl_wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ks.pl_wristband.db.SleepDataDao;
import com.ks.pl_wristband.db.SportDataDao;
import com.ks.pl_wristband.stand.FakeWristband;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.widget.RefreshView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Job 3 (connect and sync) and job 4 (the background sync timer, the reconnect), against the wristband stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class SyncTest {
	/**
	 * The Phone rule wraps every test, and the static helpers here call Phone.app(), so they are
	 * only usable inside a running test.
	 */
	@Rule
	public final TestRule phone = Phone.rule();

	/** The app launched as the user does: the splash, the service it starts, then Home. */
	static HomeActivity startApp() {
		// setup() takes the splash through create, start and resume. The 200 ms pass comes before
		// the services start and the 2100 ms pass after, so Phone.open(start) returns the Home the
		// splash has launched.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Phone.pass(200);
		Phone.startServices();
		Phone.pass(2100);
		return Phone.open(start);
	}

	/** A wristband in range that this phone bound before: its address and functions (alarm list, reminders) stored. */
	static FakeWristband boundBand() {
		// Both sides must agree: band.bound on the fake, and DEVICE_ADDRESS plus the function
		// values in the "data" preferences on the app's side. commit() writes them synchronously,
		// before the app can read them.
		FakeWristband band = new FakeWristband("C4:7C:8D:6A:11:22", "WRISTBAND");
		band.bound = true;
		Phone.app().getSharedPreferences("data", 0).edit().putString("DEVICE_ADDRESS", band.getAddress())
				.putInt("DEVICE_FUNCTION_MAIN", 15).putInt("DEVICE_FUNCTION_NOTIFY1", 0x0B).putInt("DEVICE_FUNCTION_NOTIFY2", 2).commit();
		return band;
	}

	/** The progress values the service has broadcast. */
	static List<Integer> progress() {
		// Values are collected in the order the broadcasts were sent, so the last element is the
		// latest progress. A progress broadcast with no "progress" extra shows up as -1.
		List<Integer> values = new ArrayList<>();
		for (Intent i : shadowOf(Phone.app()).getBroadcastIntents()) {
			if ("com.ks.wristband.ACTION_PROGRESS_CHANGE".equals(i.getAction())) {
				values.add(i.getIntExtra("progress", -1));
			}
		}
		return values;
	}

	private static boolean sent(String action) {
		for (Intent i : shadowOf(Phone.app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static String text(HomeActivity home, int page, int id) {
		// Page 0 means the whole window. Any other page is a view id whose descendant tagged
		// "view2" holds the text, so the same text id can be read on different pages.
		View root = page == 0 ? home.getWindow().getDecorView() : home.findViewById(page).findViewWithTag("view2");
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<Integer> after(FakeWristband band, int from) {
		// Returns the commands from index from to the end. For example, from = lastIndexOf(0x0A)
		// keeps the last 0x0A and everything after it.
		List<Integer> cmds = band.commands();
		return cmds.subList(from, cmds.size());
	}

	@Test
	public void theBoundBandIsFoundAndHomeSyncsItsDaysAndNights() {
		FakeWristband band = boundBand();
		// Read back from the battery icon further down.
		band.battery = 64;
		int[] hours = new int[24];
		// Hour h gets (h+1)*100 steps, so the day sums to 100·(1+…+24) = 30000 and hour 23 holds
		// 2400, as asserted below.
		for (int h = 0; h < 24; h++) {
			hours[h] = (h + 1) * 100;
		}
		band.addDay(FakeWristband.date(1), hours);
		// Today: 500 + 1200 + 800 = 2500 steps, the total Home shows.
		band.addDay(FakeWristband.date(0), 500, 0, 0, 0, 0, 0, 0, 1200, 800);
		band.addNight(FakeWristband.date(1), 6, 50, 2, 200, 1, 150);
		// Seven pairs follow the two leading values. The pairs starting with 1 hold 90 + 70 = 160,
		// the deep time asserted. All seven second values sum to 385 min, which is shown as
		// 6h25min.
		band.addNight(FakeWristband.date(0), 7, 30, 3, 15, 2, 60, 1, 90, 2, 45, 3, 5, 2, 100, 1, 70);
		band.setSilent(true); // the sync waits on its first answer, so that Home is seen syncing
		HomeActivity home = startApp();
		RefreshView refresh = home.findViewById(R.id.home_refresh);
		assertTrue("found, connected, syncing", Phone.until(refresh::isRefreshing, 30000));
		assertEquals("Syncing…", text(home, 0, R.id.home_sync_date));
		// Answering again lets the waiting sync carry on from its first request.
		band.setSilent(false);
		assertTrue("synced", Phone.until(() -> !refresh.isRefreshing(), 30000));

		// The expected chain starts 0x0A, 0x01, 0x02. Then come five 0x03, one per stored alarm
		// (the alarm test sees ids 1–5), then 0x04, 0x08 and 0x09.
		List<Integer> chain = new ArrayList<>(Arrays.asList(0x0A, 0x01, 0x02, 3, 3, 3, 3, 3, 0x04, 0x08, 0x09));
		// Each of the two stored days takes one 0x13, five 0x14 and one 0x15. Adding or removing a
		// day changes this list.
		for (int day = 0; day < 2; day++) {
			chain.add(0x13);
			chain.addAll(Collections.nCopies(5, 0x14));
			chain.add(0x15);
		}
		// The two nights follow as 0x16 to 0x18 groups of uneven length, matching the nights added
		// above.
		chain.addAll(Arrays.asList(0x16, 0x17, 0x18, 0x16, 0x17, 0x17, 0x18, 0x16, 0x18));
		// Counting from the last 0x0A skips any repeats sent while the band was silent.
		assertEquals("from the first 0x0A answered", chain, after(band, band.commands().lastIndexOf(0x0A)));
		// progress() is rebuilt on each call, and its last value must be 100 once the sync has
		// ended.
		assertEquals(100, (int) progress().get(progress().size() - 1));
		assertEquals(30000, SportDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(1))).getTotalStep());
		assertEquals(2400, SportDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(1))).getDatas()[23]);
		assertEquals(2500, SportDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(0))).getTotalStep());
		assertEquals(2, SleepDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(1))).getItems().size());
		SleepData night = SleepDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(0)));
		assertEquals(7, night.getItems().size());
		assertEquals(160, night.getDeepTime());

		// Formatted with Locale.US to match the en-rUS qualifiers and the English "Synced " label.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		assertTrue(text(home, 0, R.id.home_sync_date).startsWith("Synced " + today));
		assertEquals("2500", text(home, R.id.home_run_scroll, R.id.home_run_step));
		assertEquals("Synced " + today, text(home, R.id.home_run_scroll, R.id.home_run_sync_date));
		Phone.screen(home, "sync-home");
		home.findViewById(R.id.btn_more).performClick();
		Phone.pass(600);
		View battery = home.findViewById(R.id.iv_battery_icon);
		assertEquals(View.VISIBLE, battery.getVisibility());
		// The icon keeps its level in a private field "percent", read by reflection, and it must
		// equal the band's 64.
		assertEquals(64, (int) ReflectionHelpers.getField(battery, "percent"));
		Phone.screen(home, "sync-more");
		home.findViewById(R.id.more_page_space).performClick();
		home.findViewById(R.id.btn_sleep_data).performClick();
		Phone.pass(600);
		// The 385 minutes of today's night, from the pairs added above.
		assertEquals("6h25min", text(home, R.id.home_sleep_scroll, R.id.home_sleep_total));
		Phone.screen(home, "sync-sleep");
	}

	@Test
	public void refreshLinkStatusAndSettingsSyncNowEachSyncByHandEvenWhenAsleep() {
		FakeWristband band = boundBand();
		HomeActivity home = startApp();
		// The first sync ends once 0x18 arrives. Only then is the band put asleep, so each hand
		// sync below runs against a sleeping band.
		assertTrue(Phone.until(() -> band.commands().contains(0x18), 30000));
		Phone.pass(500);
		band.asleep = true;
		syncsByHand(band, home.findViewById(R.id.home_refresh));
		syncsByHand(band, home.findViewById(R.id.btn_link_status));
		home.findViewById(R.id.btn_more).performClick();
		home.findViewById(R.id.btn_setting).performClick();
		SettingActivity setting = Phone.open(home);
		syncsByHand(band, setting.findViewById(R.id.setting_sync_now));
		assertEquals("Sync finished", ShadowToast.getTextOfLatestToast());
		// Although the band is asleep, none of the three hand syncs sent the sleep-mode broadcast.
		assertFalse(sent("com.ks.wristband.ACTION_SLEEP_MODE"));
	}

	/** The button starts a whole sync; the flags the first sync cleared skip user info, alarms, target and reminders. */
	private static void syncsByHand(FakeWristband band, View button) {
		// Both counts are taken before the click, so only the new commands and progress values are
		// compared.
		int before = band.commands().size();
		int done = progress().size();
		button.performClick();
		// Waits for a new progress value of 100 and at least six new commands, the length of the
		// expected list.
		assertTrue(Phone.until(() -> progress().size() > done && progress().get(progress().size() - 1) == 100
				&& band.commands().size() - before >= 6, 15000));
		// No days or nights were added to this band, so run data and sleep data each take two
		// commands.
		assertEquals(Arrays.asList(0x0A, 0x01, 0x13, 0x15, 0x16, 0x18), after(band, before));
	}

	@Test
	public void aBoundBandAdvertisingNoNameIsStillConnected() {
		// A null name: the band is found by its stored address alone.
		FakeWristband band = new FakeWristband("C4:7C:8D:6A:11:22", null);
		Phone.connect(band);
		assertTrue(band.isConnected());
	}

	@Test
	public void aFailedServiceDiscoveryRestartsBluetoothWithoutHoldingTheMainThread() {
		UARTService service = Phone.connect(boundBand());
		// The service's private gatt and callback are reached by reflection, so a failed discovery
		// can be injected by hand.
		BluetoothGatt gatt = ReflectionHelpers.getField(service, "mBluetoothGatt");
		((BluetoothGattCallback) ReflectionHelpers.getField(service, "mGattCallback")).onServicesDiscovered(gatt, 129);
		// Status 129 has just been passed straight to onServicesDiscovered. Idling the main looper
		// afterwards must return within 2 s (2_000_000_000 ns).
		long start = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the main thread is not held", System.nanoTime() - start < 2_000_000_000L);
		// Right after the failure the adapter is off, and after 5000 ms it is on again.
		assertFalse("Bluetooth is turned off", BluetoothAdapter.getDefaultAdapter().isEnabled());
		Phone.pass(5000);
		assertTrue("and on again 5 s later", BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void aDestroyedServiceLetsGoOfTheBandAndEndsItsThread() {
		FakeWristband band = boundBand();
		UARTService service = Phone.connect(band);
		// The handler is taken before onDestroy, so its looper's thread can still be checked
		// afterwards.
		Handler ble = ReflectionHelpers.getField(service, "mHandler");
		service.onDestroy(); // as the phone destroys it
		// Within 3 s the band must be disconnected and that thread must have ended.
		assertTrue(Phone.until(() -> !band.isConnected() && !ble.getLooper().getThread().isAlive(), 3000));
		// mConnectionState is static, so it is read on the class.
		assertEquals(UARTService.STATE_DISCONNECTED, UARTService.mConnectionState);
	}

	@Test
	public void connectionStartsTheQuarterHourSyncWhichAsleepStopsAndAReconnectStartsAgain() {
		Phone.clock(14); // a quarter hour's last minute: the timer's first run is due at once
		FakeWristband band = boundBand();
		// The band is asleep before the service starts, so the timer's first run meets a sleeping
		// band.
		band.asleep = true;
		// 300 + 400 = 700 steps, read only after the reconnect.
		band.addDay(FakeWristband.date(0), 300, 400);
		Phone.service(UARTService.class, null); // in the background: no Home
		assertTrue("asleep: the timer's sync stops", Phone.until(() -> sent("com.ks.wristband.ACTION_SLEEP_MODE"), 30000));
		// While the band is asleep, the timer's sync sends only 0x0A and stops.
		assertEquals(Collections.singletonList(0x0A), band.commands());
		// Progress goes from 10 straight to 100 when the sync stops.
		assertEquals(Arrays.asList(10, 100), progress());

		// The band wakes, then leaves range, so the connection drops within 5 s.
		band.asleep = false;
		band.setInRange(false);
		assertTrue(Phone.until(() -> UARTService.mConnectionState == UARTService.STATE_DISCONNECTED, 5000));
		band.setInRange(true);
		assertTrue("reconnected and synced by the new timer", Phone.until(() -> band.commands().contains(0x18), 40000));
		// The first 0x0A is the asleep run. The run after the reconnect starts again from 0x0A.
		assertEquals(Arrays.asList(0x0A, 0x0A, 0x01, 0x02), band.commands().subList(0, 4));
		// No day is left unread on the band.
		assertEquals(0, band.daysLeft());
		assertEquals(700, SportDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(0))).getTotalStep());
	}

	@Test
	public void unansweredCommandsAreSentAgainAndASilentBandEndsTheSync() {
		FakeWristband band = boundBand();
		band.addDay(FakeWristband.date(0), 300, 400);
		// The band leaves its first two answers out, so 0x0A is sent three times before 0x01
		// follows.
		band.skipAnswers(2);
		HomeActivity home = startApp();
		RefreshView refresh = home.findViewById(R.id.home_refresh);
		assertTrue(Phone.until(() -> band.commands().contains(0x18), 40000));
		assertEquals(Arrays.asList(0x0A, 0x0A, 0x0A, 0x01), band.commands().subList(0, 4));
		assertEquals(700, SportDataDao.getInstance().seleteByDay(String.valueOf(FakeWristband.date(0))).getTotalStep());

		Phone.pass(500);
		// From here on the band answers nothing.
		band.setSilent(true);
		int before = band.commands().size();
		refresh.performClick();
		// 200 ms after the click the refresh spinner must already be showing.
		Phone.pass(200);
		assertTrue(refresh.isRefreshing());
		assertTrue("the sync gives up", Phone.until(() -> !refresh.isRefreshing(), 15000));
		// With no answer at all, 0x0A goes out four times in total and nothing else, and then the
		// sync gives up.
		assertEquals(Collections.nCopies(4, 0x0A), after(band, before));
	}
}
