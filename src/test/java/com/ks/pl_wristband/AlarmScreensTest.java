/*
 * Drives the alarm and reminder screens under Robolectric through the SettingScreensTest helpers
 * and Phone. Each test opens a screen, clicks and turns wheels as a user would, then checks what
 * the screen shows and what it wrote to the "data" preferences or to ClockDao. Saved day sets are
 * bit masks: in the values asserted, bit 0 is the switch and bits 1, 2 and 5 stand for Monday,
 * Tuesday and Friday.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.Phone.text;
import static com.ks.pl_wristband.SettingScreensTest.assertShows;
import static com.ks.pl_wristband.SettingScreensTest.click;
import static com.ks.pl_wristband.SettingScreensTest.fromMore;
import static com.ks.pl_wristband.SettingScreensTest.ok;
import static com.ks.pl_wristband.SettingScreensTest.pick;
import static com.ks.pl_wristband.SettingScreensTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ks.pl_wristband.db.ClockDao;
import com.ks.pl_wristband.vo.Clock;
import com.ks.pl_wristband.widget.ClockItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The wristband's alarms and the move reminder, each from where the app opens it: the single
 * alarm and the alarm list from Home's more panel (as the wristband's functions choose), the
 * reminder from the settings. No wristband is connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class AlarmScreensTest {
	@Rule
	public final TestRule phone = Phone.rule();
	/**
	 * Mode 0 is Context.MODE_PRIVATE. The screens under test save their settings to this file,
	 * which is why the assertions read them back from it.
	 */
	private final SharedPreferences spf = Phone.app().getSharedPreferences("data", 0);

	@Test
	public void singleAlarmIsOnOnlyWithADayAndIsSaved() {
		ClockActivity clock = fromMore(R.id.btn_device_clock);
		ImageButton on = clock.findViewById(R.id.clock_switcher);
		assertEquals("08:00", text(clock, R.id.clock_time));

		// The alarm starts switched on, so this first click turns it off.
		click(clock, R.id.clock_switcher);
		assertShows(clock, R.drawable.check_off, on.getDrawable());
		// Choosing a day while the alarm is off switches it on; removing the last day switches it
		// off again.
		click(clock, R.id.clock_repeat_mon);
		assertShows(clock, R.drawable.check_on, on.getDrawable());
		assertShows(clock, R.drawable.clock_repeat_on, clock.findViewById(R.id.clock_repeat_mon).getBackground());
		click(clock, R.id.clock_repeat_mon); // no day left: no alarm
		assertShows(clock, R.drawable.check_off, on.getDrawable());
		click(clock, R.id.clock_repeat_mon);
		click(clock, R.id.clock_repeat_fri);
		// The switch can still turn the alarm off while days are chosen; the days are kept and
		// saved.
		click(clock, R.id.clock_switcher);
		assertShows(clock, R.drawable.check_off, on.getDrawable());

		View time = pick(clock, R.id.btn_time, R.id.view_select_time);
		Phone.turn(wheel(time, R.id.numberPicker_hour), 6);
		Phone.turn(wheel(time, R.id.numberPicker_min), 45);
		ok(time);
		assertEquals("06:45", text(clock, R.id.clock_time));

		click(clock, R.id.clock_save);
		// 0b00100010 is 34: bits 1 and 5 are set for Monday and Friday, and bit 0 is clear for
		// off.
		assertEquals("Monday and Friday, switched off", 0b00100010, spf.getInt("DEVICE_CLOCK_DATA", -1));
		assertEquals(6, spf.getInt("DEVICE_CLOCK_HOUR", -1));
		assertEquals(45, spf.getInt("DEVICE_CLOCK_MINUTE", -1));
		assertTrue(spf.getBoolean("FLAG_CLOCK_CHANGE", false));
		assertEquals("Alarm saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmListEditsOneAlarmAndItsRowShowsIt() {
		// With this function value, the same more-panel button opens the alarm list instead of the
		// single alarm.
		spf.edit().putInt("DEVICE_FUNCTION_NOTIFY1", 0x08).commit();
		ClockListActivity list = fromMore(R.id.btn_device_clock);
		LinearLayout rows = list.findViewById(R.id.clockList);
		assertEquals("five default alarms", 5, rows.getChildCount());
		assertRow(rows.getChildAt(0), "07:10", "AM", "Mon Tue Fri Sun", false);

		// The fifth row, which matches the fifth alarm ClockDao returns below.
		ClockItem row = (ClockItem) rows.getChildAt(4);
		assertRow(row, "10:30", "AM", "Sat Sun", false);
		row.performClick();
		ClockSetActivity set = Phone.open(list);
		View time = set.findViewById(R.id.view_select_time);
		assertEquals(10, wheel(time, R.id.numberPicker_hour).getValue());
		Phone.turn(wheel(time, R.id.numberPicker_hour), 9);
		Phone.turn(wheel(time, R.id.numberPicker_min), 5);
		// Value 2 of the AM/PM wheel shows PM.
		assertEquals("PM", Phone.turn(wheel(time, R.id.numberPicker_split), 2));
		// Saturday and Sunday were on, so these clicks clear them. With no day left the alarm is
		// off, and choosing Tuesday switches it on again.
		click(set, R.id.clock_repeat_sat);
		click(set, R.id.clock_repeat_sun);
		click(set, R.id.clock_repeat_tue);
		click(set, R.id.clock_smart_switch);
		assertTrue(((CompoundButton) set.findViewById(R.id.clock_smart_switch)).isChecked());
		click(set, R.id.sure);
		assertTrue(set.isFinishing());
		Phone.close(set, list);

		// The same row object shows the edit after returning, so the list updates its existing
		// rows.
		assertRow(row, "09:05", "PM", "Tue", true);
		Clock stored = ClockDao.getInstance().selectAll().get(4);
		assertEquals("09:05", stored.getTime());
		assertFalse(stored.isAm());
		// 0b101 is 5: bit 2 for Tuesday and bit 0 for on. The time is stored in 12-hour form, with
		// isAm false.
		assertEquals("Tuesday, switched on by the first day", 0b101, stored.getCycle());
		assertTrue(stored.isSmart());
		assertTrue(spf.getBoolean("FLAG_CLOCK_CHANGE", false));
	}

	@Test
	public void moveReminderKeepsSwitchDaysTimesAndInterval() {
		spf.edit().putInt("DEVICE_FUNCTION_NOTIFY1", 0x02).commit();
		SettingActivity setting = fromMore(R.id.btn_setting);
		click(setting, R.id.setting_remind_act);
		RemindActActivity remind = Phone.open(setting);
		CompoundButton on = remind.findViewById(R.id.remind_switch);
		assertEquals("08:00", text(remind, R.id.remind_act_start));
		assertEquals("18:00", text(remind, R.id.remind_act_end));
		assertEquals("30min", text(remind, R.id.remind_act_interval));
		assertFalse(on.isChecked());

		click(remind, R.id.clock_repeat_mon);
		assertTrue("the first day switches it on", on.isChecked());
		click(remind, R.id.clock_repeat_fri);
		// The switch turns off and then on again with the days kept, as the saved mask shows.
		click(remind, R.id.remind_switch);
		assertFalse(on.isChecked());
		click(remind, R.id.remind_switch);

		View time = pick(remind, R.id.remind_act_start_panel, R.id.view_select_time);
		Phone.turn(wheel(time, R.id.numberPicker_hour), 9);
		Phone.turn(wheel(time, R.id.numberPicker_min), 30);
		ok(time);
		time = pick(remind, R.id.remind_act_end_panel, R.id.view_select_time);
		// The end wheel opens on the current end hour, 18, not on the start hour just chosen.
		assertEquals(18, wheel(time, R.id.numberPicker_hour).getValue());
		Phone.turn(wheel(time, R.id.numberPicker_hour), 17);
		ok(time);
		View interval = pick(remind, R.id.remind_act_interval_panel, R.id.view_select_interval);
		// Value 4 of the interval wheel is labelled 60.
		assertEquals("60", Phone.turn(wheel(interval, R.id.numberPicker), 4));
		ok(interval);
		assertEquals("09:30", text(remind, R.id.remind_act_start));
		assertEquals("17:00", text(remind, R.id.remind_act_end));
		assertEquals("60min", text(remind, R.id.remind_act_interval));

		click(remind, R.id.sure);
		assertTrue(remind.isFinishing());
		assertEquals(9, spf.getInt("DEVICE_REMIND_ACT_START_HOUR", -1));
		assertEquals(30, spf.getInt("DEVICE_REMIND_ACT_START_MIN", -1));
		assertEquals(17, spf.getInt("DEVICE_REMIND_ACT_END_HOUR", -1));
		// The end minute was never turned, so it keeps the 0 from the 18:00 default.
		assertEquals(0, spf.getInt("DEVICE_REMIND_ACT_END_MIN", -1));
		assertEquals(60, spf.getInt("DEVICE_REMIND_ACT_INTERVAL", -1));
		// 0b00100011 is 35: bit 0 for on, plus bits 1 and 5 for Monday and Friday.
		assertEquals("on, Monday and Friday", 0b00100011, spf.getInt("DEVICE_REMIND_ACT_INTERVAL_CYC", -1));
		assertTrue(spf.getBoolean("FLAG_REMIND_ACT_CHANGE", false));
	}

	/**
	 * Checks a ClockItem row's time, AM/PM label, day list and on/off icon against the expected
	 * values.
	 */
	private static void assertRow(View row, String time, String split, String days, boolean on) {
		assertEquals(time, ((TextView) row.findViewById(R.id.clock_item_time)).getText().toString());
		assertEquals(split, ((TextView) row.findViewById(R.id.clock_item_am)).getText().toString());
		assertEquals(days, ((TextView) row.findViewById(R.id.clock_item_days)).getText().toString());
		assertShows(Phone.app(), on ? R.drawable.check_on : R.drawable.check_off,
				((ImageView) row.findViewById(R.id.clock_item_open)).getDrawable());
	}
}
