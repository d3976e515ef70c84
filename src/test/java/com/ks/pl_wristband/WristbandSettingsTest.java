/*
 * Checks that settings made on the app's screens reach a connected FakeWristband, and that the
 * device info screen shows what a sync read. Each test builds a bound, connected band through
 * connected, and opens Home through syncedHome once its first sync has ended. It then walks the
 * screens with SettingScreensTest's click, pick, wheel and ok helpers. Results are read from the
 * band's recorded fields or command list, and are waited for with Phone.until because they arrive
 * asynchronously.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.Phone.text;
import static com.ks.pl_wristband.SettingScreensTest.click;
import static com.ks.pl_wristband.SettingScreensTest.fromMore;
import static com.ks.pl_wristband.SettingScreensTest.ok;
import static com.ks.pl_wristband.SettingScreensTest.pick;
import static com.ks.pl_wristband.SettingScreensTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ks.pl_wristband.db.ClockDao;
import com.ks.pl_wristband.stand.FakeWristband;
import com.ks.pl_wristband.vo.Clock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each setting the user makes on its screen reaches a connected wristband (the stand-in), and the
 * device info screen shows what a sync read from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class WristbandSettingsTest {
	@Rule
	public final TestRule phone = Phone.rule();
	/**
	 * Set by each test through connected.
	 */
	private FakeWristband band;

	@Test
	public void singleAlarmReachesTheWristband() {
		band = connected(0x04);
		ClockActivity clock = fromMore(syncedHome(band), R.id.btn_device_clock);
		click(clock, R.id.clock_repeat_wed);
		View time = pick(clock, R.id.btn_time, R.id.view_select_time);
		Phone.turn(wheel(time, R.id.numberPicker_hour), 21);
		Phone.turn(wheel(time, R.id.numberPicker_min), 15);
		ok(time);
		click(clock, R.id.clock_save);
		// id 1 at 21:15, on, Wednesday; not smart
		assertTrue(Phone.until(() -> Arrays.equals(new int[]{21, 15, 0b1001, 0}, band.alarms.get(1)), 3000));
	}

	@Test
	public void alarmListGoesWholeOnASyncAndOneAtATimeFromItsScreenIn24HourForm() {
		// Two stored alarms are changed before the band connects, so the first sync sends them:
		// 12:05 AM and 12:30 PM.
		ClockDao dao = ClockDao.getInstance();
		List<Clock> stored = dao.selectAll();
		stored.get(0).setTime("12:05");
		stored.get(0).setAm(true);
		stored.get(1).setTime("12:30");
		stored.get(1).setAm(false);
		dao.update(stored.get(0));
		dao.update(stored.get(1));
		band = connected(0x08);
		HomeActivity home = syncedHome(band);
		// The sync sends all five stored alarms, ids 1 to 5.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), Arrays.asList(band.alarms.keySet().toArray()));
		// 12:05 AM goes out as hour 0 and minute 5, and 12:30 PM as hour 12, minute 30. They are
		// plain ints, so 5 is not padded.
		assertEquals("12:05 AM", "0:5", band.alarms.get(1)[0] + ":" + band.alarms.get(1)[1]);
		assertEquals("12:30 PM", "12:30", band.alarms.get(2)[0] + ":" + band.alarms.get(2)[1]);

		ClockListActivity list = fromMore(home, R.id.btn_device_clock);
		((LinearLayout) list.findViewById(R.id.clockList)).getChildAt(2).performClick();
		ClockSetActivity set = Phone.open(list);
		View time = set.findViewById(R.id.view_select_time);
		Phone.turn(wheel(time, R.id.numberPicker_hour), 9);
		Phone.turn(wheel(time, R.id.numberPicker_min), 40);
		// The split wheel is turned to 2, so 9:40 is sent as hour 21, minute 40.
		Phone.turn(wheel(time, R.id.numberPicker_split), 2);
		int before = band.commands().size();
		click(set, R.id.sure);
		Phone.close(set, list);
		assertTrue(Phone.until(() -> band.alarms.get(3)[0] == 21, 3000));
		assertEquals("9:40 PM", 40, band.alarms.get(3)[1]);
		// Two more seconds show that no other command follows the single 0x03.
		Phone.pass(2000);
		assertEquals("only that alarm", Arrays.asList(0x03), band.commands().subList(before, band.commands().size()));

		// The change flag makes the hand sync send the alarms again; without it, a hand sync skips
		// them.
		Phone.app().getSharedPreferences("data", 0).edit().putBoolean("FLAG_CLOCK_CHANGE", true).commit();
		// Packets are counted here, not commands, because the alarm id is inside the packet.
		int from = band.packets().size();
		Phone.app().sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
		assertTrue(Phone.until(() -> band.commands().lastIndexOf(0x18) >= from, 15000));
		List<Integer> ids = new ArrayList<>();
		for (byte[] packet : band.packets().subList(from, band.packets().size())) {
			// In each 0x03 packet, byte 2 holds the command and byte 3 the alarm id.
			if (packet[2] == 0x03) {
				ids.add((int) packet[3]);
			}
		}
		assertEquals("the next whole list starts at alarm 1 again", Arrays.asList(1, 2, 3, 4, 5), ids);
	}

	@Test
	public void userInfoAndTargetsReachTheWristband() {
		band = connected(0x0B);
		HomeActivity home = syncedHome(band);
		UserInfoActivity info = fromMore(home, R.id.btn_user_info);
		View weight = pick(info, R.id.btn_weight, R.id.view_select_weight);
		Phone.turn(wheel(weight, R.id.numberPicker_unit), 2);
		// With unit 2, the value 150 means 150 lb. 150 × 0.4536 = 68.04 kg, which is sent as 680.
		Phone.turn(wheel(weight, R.id.numberPicker), 150);
		ok(weight);
		click(info, R.id.btn_back);
		Phone.close(info, null);
		assertTrue("150 lb in tenths of kg", Phone.until(() -> band.weight10 == 680, 3000));

		DestinationActivity target = fromMore(home, R.id.btn_health_target);
		((SeekBar) target.findViewById(R.id.target_run_setter)).setProgress(150);
		((SeekBar) target.findViewById(R.id.target_sleep_setter)).setProgress(45);
		click(target, R.id.btn_back);
		Phone.close(target, home);
		assertTrue(Phone.until(() -> band.targetSteps == 15000 && band.targetSleep == 405, 3000));
	}

	@Test
	public void settingsSendTheRemindersAndRebootTheWristband() {
		band = connected(0x0B);
		SettingActivity setting = fromMore(syncedHome(band), R.id.btn_setting);
		click(setting, R.id.setting_remind_lost);
		assertTrue(Phone.until(() -> band.lostReminder, 3000));

		click(setting, R.id.setting_remind_act);
		RemindActActivity remind = Phone.open(setting);
		click(remind, R.id.clock_repeat_tue);
		View interval = pick(remind, R.id.remind_act_interval_panel, R.id.view_select_interval);
		// Wheel position 4 arrives on the band as interval 60.
		Phone.turn(wheel(interval, R.id.numberPicker), 4);
		ok(interval);
		click(remind, R.id.sure);
		Phone.close(remind, setting);
		assertTrue(Phone.until(() -> band.remindInterval == 60, 3000));
		assertEquals("on, Tuesday", 0b101, band.remindCycle);
		// The start and end hours, not touched on the screen, arrive as 8 and 18.
		assertEquals(8, band.remindStartHour);
		assertEquals(18, band.remindEndHour);

		// the loading dialog lasts until the wristband is back and has had everything again
		int before = band.commands().size();
		click(setting, R.id.setting_reboot_panel);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		Phone.screen(setting, "reboot");
		assertTrue(Phone.until(() -> !loading.isShowing(), 25000));
		List<Integer> sent = band.commands().subList(before, band.commands().size());
		// The reboot command 0x00 comes first, then the full resend once the band is back.
		assertEquals(0x00, (int) sent.get(0));
		assertTrue(sent.toString(), sent.containsAll(Arrays.asList(0x0A, 0x01, 0x02, 0x03, 0x04, 0x08, 0x09, 0x18)));

		// ... or, when it does not come back, for 30 s
		int again = band.commands().size();
		click(setting, R.id.setting_reboot_panel);
		assertTrue(Phone.until(() -> band.commands().size() > again, 3000));
		// After the second reboot the band stays out of range, so only the 30 s limit closes the
		// dialog.
		band.setInRange(false);
		Phone.pass(28000);
		// At 28 s the dialog still shows; at 30.5 s it is gone.
		assertTrue(loading.isShowing());
		Phone.pass(2500);
		assertFalse(loading.isShowing());
	}

	@Test
	public void deviceInfoShowsWhatTheSyncRead() {
		band = connected(0x0B);
		// 0x0123 is 291 in decimal, the value the screen shows.
		band.deviceId = 0x0123;
		band.version = 9;
		SettingActivity setting = fromMore(syncedHome(band), R.id.btn_setting);
		click(setting, R.id.setting_device_info);
		DeviceInfoActivity info = Phone.open(setting);
		Phone.screen(info, "device-info");
		assertEquals("Device ID: 291", text(info, R.id.device_id));
		assertEquals("Firmware version: 9", text(info, R.id.device_version));
		assertEquals("Bound: Yes", text(info, R.id.device_bind));
	}

	// --- the wristband

	/**
	 * A wristband bound earlier (its address and functions stored), in range: the service, as the
	 * splash starts it, finds and connects it.
	 */
	static FakeWristband connected(int notify1) {
		// Starts from SyncTest.boundBand and overrides its notify value on both the band and the
		// stored preference, so the two agree.
		FakeWristband band = SyncTest.boundBand();
		band.functionNotify1 = notify1;
		Phone.app().getSharedPreferences("data", 0).edit().putInt("DEVICE_FUNCTION_NOTIFY1", notify1).commit();
		// The service finds the band and connects it, as it would after the splash starts it.
		Phone.connect(band);
		return band;
	}

	/** Home with its more panel out, once the sync it starts on opening has ended. */
	static HomeActivity syncedHome(FakeWristband band) {
		HomeActivity home = SettingScreensTest.home();
		// The sync Home starts has ended once 0x18 has been sent; 300 ms more let the screen
		// settle.
		assertTrue("synced", Phone.until(() -> band.commands().contains(0x18), 10000));
		Phone.pass(300);
		return home;
	}
}
