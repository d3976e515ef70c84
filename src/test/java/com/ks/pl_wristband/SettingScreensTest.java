/*
 * Opens each of the user's own screens the way a user reaches it, from Home's more panel or from
 * the settings screen. It changes values through the screen's own wheels, bars and buttons, then
 * checks both what the screen shows and what lands in the "data" SharedPreferences. The helpers at
 * the end act as the user's hands: each tap is followed by passed time so posted work finishes,
 * and pickers are opened, turned with Phone.turn and confirmed before their values are read.
 * Phone.close ends an activity as the phone would, and several checks come only after it.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.ks.pl_wristband.common.DistanceUtil;
import com.ks.pl_wristband.common.Tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;

/**
 * The user's own screens, each from where the app opens it (Home's more panel or the settings
 * screen): user info, targets and the settings. No wristband is connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class SettingScreensTest {
	@Rule
	public final TestRule phone = Phone.rule();
	/**
	 * The same preferences file the app writes, read directly to check what each screen stored.
	 */
	private final SharedPreferences spf = Phone.app().getSharedPreferences("data", 0);

	@Test
	public void userInfoKeepsGenderBirthdayHeightWeightAndStoresTheStride() {
		// born yesterday 40 years ago: the birthday has passed this year
		spf.edit().putString("USER_BIRTHDAY", slashed(LocalDate.now().minusDays(1).minusYears(40))).commit();
		// The birthday is stored as year/month/day with month and day padded to two digits, the
		// form slashed builds and the screen shows.
		UserInfoActivity info = fromMore(R.id.btn_user_info);
		assertEquals("40 years old", text(info, R.id.tv_age));
		// Nothing was stored for height or weight, so 175 cm and 62 kg are the screen's defaults.
		assertEquals("175 cm", text(info, R.id.btn_height));
		assertEquals("62 kg", text(info, R.id.btn_weight));

		// Choosing the girl button stores gender 1 and swaps the two buttons' drawables.
		click(info, R.id.btn_girl);
		assertEquals(1, spf.getInt("USER_GENDER", 0));
		assertShows(info, R.drawable.userinfo_btn_on, info.findViewById(R.id.btn_girl).getBackground());
		assertShows(info, R.drawable.userinfo_btn_off, info.findViewById(R.id.btn_boy).getBackground());

		// born tomorrow 32 years ago: the birthday is still ahead, so 31
		LocalDate birth = LocalDate.now().plusDays(1).minusYears(32);
		// pick taps the birthday row and waits for the date picker to show; each wheel is then
		// turned to the target date.
		View date = pick(info, R.id.btn_birthday, R.id.view_select_data);
		Phone.turn(wheel(date, R.id.numberPicker_year), birth.getYear());
		Phone.turn(wheel(date, R.id.numberPicker_month), birth.getMonthValue());
		Phone.turn(wheel(date, R.id.numberPicker_day), birth.getDayOfMonth());
		// Confirming writes the date to both the button and the preferences.
		ok(date);
		String birthday = slashed(birth);
		assertEquals(birthday, text(info, R.id.btn_birthday));
		assertEquals(birthday, spf.getString("USER_BIRTHDAY", null));
		assertEquals("31 years old", text(info, R.id.tv_age));

		View height = pick(info, R.id.btn_height, R.id.view_select_height);
		NumberPicker heightWheel = wheel(height, R.id.numberPicker);
		// Value 2 on the unit wheel is inches, and the height wheel's range changes to match,
		// topping out at 100.
		assertEquals("inch", Phone.turn(wheel(height, R.id.numberPicker_unit), 2));
		assertEquals("inches range", 100, heightWheel.getMaxValue());
		// Stored as the number 70 with the unit as the string "2", and shown as "70 inch".
		Phone.turn(heightWheel, 70);
		ok(height);
		assertEquals("70 inch", text(info, R.id.btn_height));
		assertEquals(70, spf.getInt("USER_HEIGHT", 0));
		assertEquals("2", spf.getString("USER_HEIGHT_UNIT", null));

		View weight = pick(info, R.id.btn_weight, R.id.view_select_weight);
		// Value 2 on the weight unit wheel is pounds, after which the weight wheel takes 300.
		assertEquals("lb", Phone.turn(wheel(weight, R.id.numberPicker_unit), 2));
		Phone.turn(wheel(weight, R.id.numberPicker), 300);
		ok(weight);
		assertEquals("300 lb", text(info, R.id.btn_weight));
		assertEquals(300, spf.getInt("USER_WEIGHT", 0));
		assertEquals("2", spf.getString("USER_WEIGHT_UNIT", null));

		// The stride is checked after back and close, the way the screen is left.
		click(info, R.id.btn_back);
		Phone.close(info, null);
		// a woman of 70 inches: 177.8 cm * 0.413
		assertEquals(73, spf.getInt("USER_STEP_SIZE", 0));
		// The flag marks the user info as changed, for the wristband to be told later.
		assertTrue(spf.getBoolean("FLAG_USERINFO_CHANGE", false));
		UserInfoActivity again = fromMore(R.id.btn_user_info);
		assertEquals("its pounds, over kilograms' 250", 300, wheel(again.findViewById(R.id.view_select_weight), R.id.numberPicker).getValue());
	}

	@Test
	public void targetsFollowTheBarsAndRecommendationsAndAreStoredOnLeaving() {
		// A run target of 5000 steps and a sleep target of 420 minutes, shown as "5000" and "7h".
		spf.edit().putInt("USER_RUN_TARGET", 5000).putInt("USER_SLEEP_TARGET", 7 * 60).commit();
		HomeActivity home = home();
		DestinationActivity target = fromMore(home, R.id.btn_health_target);
		assertEquals("5000", text(target, R.id.target_run));
		assertEquals("7h", text(target, R.id.target_sleep));

		// The recommend buttons set 10000 steps and 8 hours.
		click(target, R.id.target_run_recommand);
		click(target, R.id.target_sleep_recommand);
		assertEquals("10000", text(target, R.id.target_run));
		assertEquals("8h", text(target, R.id.target_sleep));

		((SeekBar) target.findViewById(R.id.target_run_setter)).setProgress(3);
		((SeekBar) target.findViewById(R.id.target_sleep_setter)).setProgress(90);
		// SeekBar progress 3 gives 1000 steps, the lowest value the run target shows.
		assertEquals("no fewer than 1000 steps", "1000", text(target, R.id.target_run));
		// Progress 90 gives 7 h 30 min, stored below as 450 minutes.
		assertEquals("7h30min", text(target, R.id.target_sleep));

		// The targets are checked after back and close with Home below, the way the screen is
		// left.
		click(target, R.id.btn_back);
		Phone.close(target, home);
		assertEquals(1000, spf.getInt("USER_RUN_TARGET", 0));
		assertEquals(450, spf.getInt("USER_SLEEP_TARGET", 0));
		assertTrue(spf.getBoolean("FLAG_TARGET_CHANGE", false));
	}

	@Test
	public void settingsSwitchTheLengthUnit() {
		// With no unit stored, the screen reads Metric.
		SettingActivity setting = fromMore(R.id.btn_setting);
		assertEquals("Metric", text(setting, R.id.setting_unit));
		View unit = pick(setting, R.id.setting_unit_panel, R.id.setting_unit_view);
		// Wheel value 2 is Imperial, stored as the string "2" in the same form as the height and
		// weight units.
		assertEquals("Imperial", Phone.turn(wheel(unit, R.id.numberPicker), 2));
		ok(unit);
		assertEquals("Imperial", text(setting, R.id.setting_unit));
		assertEquals("2", spf.getString("USER_LENGTH_UNIT", null));
		assertTrue("the wristband is to be told", spf.getBoolean("FLAG_USERINFO_CHANGE", false));
	}

	@Test
	public void choosingChineseRestartsHomeInChinese() {
		// Home is opened here so the test can check that it finishes when the language changes.
		HomeActivity home = home();
		SettingActivity setting = fromMore(home, R.id.btn_setting);
		assertEquals("English", text(setting, R.id.setting_language));
		View lang = pick(setting, R.id.setting_language_panel, R.id.setting_lang_view);
		// Wheel value 1 is Chinese, stored as zh_CN.
		assertEquals("中文", Phone.turn(wheel(lang, R.id.numberPicker), 1));
		ok(lang);

		assertEquals("zh_CN", spf.getString("USER_LANGUAGE", null));
		assertTrue(setting.isFinishing());
		assertTrue("the old Home closes", home.isFinishing());
		// The new Home is the activity that the settings screen asked for as it finished.
		HomeActivity chinese = Phone.open(setting);
		assertEquals("zh", chinese.getResources().getConfiguration().locale.getLanguage());
		assertEquals("今天", text(chinese, R.id.home_date));
	}

	@Test
	public void syncBackShowsOffAsHomeReadsItThenSwitchesOnAndOff() {
		SettingActivity setting = fromMore(R.id.btn_setting);
		ImageButton syncBack = setting.findViewById(R.id.setting_sync_back);
		// With nothing stored, sync back starts off; each click flips both the stored flag and the
		// icon.
		assertShows(setting, R.drawable.check_off, syncBack.getDrawable());
		syncBack.performClick();
		assertTrue(spf.getBoolean("DEVICE_SYNC_BACK", false));
		assertShows(setting, R.drawable.check_on, syncBack.getDrawable());
		syncBack.performClick();
		assertFalse(spf.getBoolean("DEVICE_SYNC_BACK", true));
		assertShows(setting, R.drawable.check_off, syncBack.getDrawable());
	}

	@Test
	public void lostReminderShowsWhenTheWristbandHasItAndSwitches() {
		// 0x01 under DEVICE_FUNCTION_NOTIFY1 is enough to show the lost-reminder row; with it, one
		// click turns the reminder on and sets its flag.
		spf.edit().putInt("DEVICE_FUNCTION_NOTIFY1", 0x01).commit();
		SettingActivity setting = fromMore(R.id.btn_setting);
		assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_remind_lost_panel).getVisibility());
		ImageButton lost = setting.findViewById(R.id.setting_remind_lost);
		assertShows(setting, R.drawable.check_off, lost.getDrawable());
		lost.performClick();
		assertTrue(spf.getBoolean("DEVICE_REMIND_LOST", false));
		assertTrue("the wristband is to be told", spf.getBoolean("FLAG_REMIND_LOST", false));
		assertShows(setting, R.drawable.check_on, lost.getDrawable());
	}

	@Test
	public void deviceInfoShowsWhatTheWristbandReported() {
		// Values a sync would have stored; the device info screen shows them as stored, with a
		// pair value of 1 shown as "Yes".
		spf.edit().putInt("DEVICE_ID", 3).putInt("DEVICE_VERSION", 12).putInt("DEVICE_PAIR", 1).commit();
		SettingActivity setting = fromMore(R.id.btn_setting);
		click(setting, R.id.setting_device_info);
		DeviceInfoActivity info = Phone.open(setting);
		assertEquals("Device ID: 3", text(info, R.id.device_id));
		assertEquals("Firmware version: 12", text(info, R.id.device_version));
		assertEquals("Bound: Yes", text(info, R.id.device_bind));
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		SettingActivity setting = fromMore(R.id.btn_setting);
		// The about panel opens AboutUsActivity, and its back button finishes it.
		click(setting, R.id.setting_about_us_panel);
		AboutUsActivity about = Phone.open(setting);
		assertEquals("Wristband", text(about, R.id.about_us_name));
		assertEquals("Version 1.0", text(about, R.id.about_us_version));
		click(about, R.id.btn_back);
		assertTrue(about.isFinishing());
	}

	/** The rules under the alarm and stride jobs that the screens above do not reach. */
	@Test
	public void rules() {
		// the wristband gets alarm hours in 24-hour form
		assertEquals(0, Tools.hour12to24(12, true));
		// The same hour 12 maps to 0 or to 12 depending on the flag.
		assertEquals(12, Tools.hour12to24(12, false));
		// a man of the default 175 cm: 175 * 0.415 = 72.6
		DistanceUtil.saveStride(spf);
		// 72.6 is stored as 73, so saveStride rounds rather than truncates.
		assertEquals(73, spf.getInt("USER_STEP_SIZE", 0));
	}

	// --- the user's hands

	static HomeActivity home() {
		// Opens Home, taps more, then waits 500 ms for the more panel to show.
		HomeActivity home = Phone.open(new Intent(Phone.app(), HomeActivity.class));
		home.findViewById(R.id.btn_more).performClick();
		Phone.pass(500);
		return home;
	}

	static <T extends Activity> T fromMore(int button) {
		return fromMore(home(), button);
	}

	static <T extends Activity> T fromMore(HomeActivity home, int button) {
		// The button is looked up inside panel_more, so home must already have opened the panel.
		home.findViewById(R.id.panel_more).findViewById(button).performClick();
		return Phone.open(home);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// The 100 ms after each tap lets the click's posted work run.
		Phone.pass(100);
	}

	/** Taps the row that opens a picker; answers the picker, now showing. */
	static View pick(Activity activity, int row, int picker) {
		click(activity, row);
		// Another 500 ms on top of click's 100 ms, so the picker is showing before its visibility
		// is checked.
		Phone.pass(500);
		View view = activity.findViewById(picker);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view;
	}

	static NumberPicker wheel(View picker, int id) {
		return picker.findViewById(id);
	}

	static void ok(View picker) {
		picker.findViewById(R.id.numberPickerok).performClick();
		// The 600 ms lets the picker close and the screen store and show the value.
		Phone.pass(600);
	}

	static String slashed(LocalDate date) {
		// Month and day are padded to two digits, for example 1984/03/07.
		return String.format("%d/%02d/%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth());
	}

	static void assertShows(Context context, int res, Drawable shown) {
		// Drawables from the same resource share a constant state, so comparing those by identity
		// tells which drawable a view shows.
		assertSame(context.getDrawable(res).getConstantState(), shown.getConstantState());
	}
}
