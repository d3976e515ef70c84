/*
 * Exercises HomeActivity's run and sleep day pages, day navigation, the More panel and its
 * buttons, the phone-call notice and the weekly chart screen, all on data stored beforehand with
 * Days. The static helpers are shared with DetailScreensTest: home builds Home and lets 700 ms
 * pass, page finds the day page a pager shows, and datas reads the bars a ChartView draws. shown,
 * swipeRight and labels drive and read the chart pager, and lastBroadcast reads the newest
 * broadcast the app sent.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ks.pl_wristband.widget.ChartView;
import com.ks.pl_wristband.widget.ChartViewPager;
import com.ks.pl_wristband.widget.MoreView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Home's own jobs and the chart screen, on days and nights stored through the app's DAOs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class HomeScreensTest {
	@Rule
	public final TestRule phone = Phone.rule();

	@Test
	public void todaysPageShowsStoredStepsAndTheTabsSwitchToSleep() {
		// The hours sum to 3000 steps, which is 30% of the default 10000 target, and 65 minutes
		// shows here as 1:5.
		Days.steps(0, 65, 120, 0, 0, 0, 0, 0, 0, 850, 1430, 600);
		// The night's pairs add up to 465 minutes ending at 07:30, so it started at 23:45, with
		// 160 deep and 285 light minutes.
		Days.night(0, 7, 30, 2, 3, 15, 2, 60, 1, 90, 2, 45, 3, 5, 2, 100, 1, 70, 2, 80);
		HomeActivity home = home();

		View run = page(home, R.id.home_run_scroll);
		assertEquals("Today", text(run, R.id.home_run_date));
		assertEquals("3000", text(run, R.id.home_run_step));
		assertEquals("30%", text(run, R.id.home_tv_run_percent));
		assertEquals("115kcal", text(run, R.id.home_tv_run_caloric));
		assertEquals("2.10km", text(run, R.id.home_tv_run_length));
		assertEquals("1:5", text(run, R.id.home_tv_run_time));
		assertEquals("Synced " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date()),
				text(run, R.id.home_run_sync_date));
		int[] hours = new int[24];
		Arrays.fill(hours, -1);
		System.arraycopy(new int[] {120, 0, 0, 0, 0, 0, 0, 850, 1430, 600}, 0, hours, 0, 10);
		// Hours after the tenth hold -1, so the chart draws nothing past the last synced hour.
		assertArrayEquals("the day's hours, none after the last synced", hours, datas(home.findViewById(R.id.chartView)));
		Phone.screen(home, "home-run");

		home.findViewById(R.id.btn_sleep_data).performClick();
		Phone.pass(100);
		ViewGroup middle = home.findViewById(R.id.home_middle_panel);
		View sleep = page(home, R.id.home_sleep_scroll);
		assertEquals("7h45min", text(sleep, R.id.home_sleep_total));
		assertEquals("23:45", text(sleep, R.id.home_sleep_start));
		assertEquals("07:30", text(sleep, R.id.home_sleep_end));
		assertEquals("2h40min", text(sleep, R.id.home_sleep_deep));
		assertEquals("4h45min", text(sleep, R.id.home_sleep_low));
		// On the sleep tab, the shared date label is white.
		assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.home_date)).getCurrentTextColor());
		Phone.screen(home, "home-sleep");

		home.findViewById(R.id.btn_run_data).performClick();
		// Switching back leaves one page in the middle panel and reuses the same run page object
		// rather than building a new one.
		assertEquals(1, middle.getChildCount());
		assertSame(run, page(home, R.id.home_run_scroll));
	}

	@Test
	public void previousAndNextDayMoveBothTabs() {
		Days.steps(0, 65, 3000);
		// Yesterday's 4000 + 5000 + 3500 = 12500 steps exceed the 10000 target, so the shown
		// percentage stops at 100%.
		Days.steps(1, 150, 4000, 5000, 3500);
		Days.night(0, 7, 30, 2, 2, 300, 1, 120);
		// 200 + 150 minutes is 5h50min, and counting back from 06:50 gives a start of 01:00.
		Days.night(1, 6, 50, 0, 2, 200, 1, 150);
		HomeActivity home = home();
		View next = home.findViewById(R.id.home_run_next_btn);
		assertEquals("no day after today", View.GONE, next.getVisibility());

		home.findViewById(R.id.home_run_pre_btn).performClick();
		// Each day change is given 700 ms before its result is read.
		Phone.pass(700);
		assertEquals("Yesterday", text(home, R.id.home_date));
		assertEquals("12500", text(page(home, R.id.home_run_scroll), R.id.home_run_step));
		assertEquals("over the target shows 100%", "100%", text(page(home, R.id.home_run_scroll), R.id.home_tv_run_percent));
		assertEquals(3500, datas(home.findViewById(R.id.chartView))[2]);
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		Phone.pass(700);
		assertEquals("Today", text(home, R.id.home_date));
		assertEquals("3000", text(page(home, R.id.home_run_scroll), R.id.home_run_step));
		assertEquals(View.GONE, next.getVisibility());

		home.findViewById(R.id.btn_sleep_data).performClick();
		Phone.pass(100);
		home.findViewById(R.id.home_sleep_pre_btn).performClick();
		Phone.pass(700);
		assertEquals("Yesterday", text(home, R.id.home_date));
		View night = page(home, R.id.home_sleep_scroll);
		assertEquals("5h50min", text(night, R.id.home_sleep_total));
		assertEquals("01:00", text(night, R.id.home_sleep_start));
	}

	@Test
	public void daysPassingWhileHomeIsOpenMoveBothTabsOnToToday() {
		Days.steps(0, 65, 3000);
		HomeActivity home = home();
		Calendar opened = Calendar.getInstance();
		opened.add(Calendar.DAY_OF_MONTH, -2); // opened two days ago, and open since
		// Home and both view managers each keep a calendar field of their own, so all three are
		// set back two days.
		for (Object holder : new Object[] {home, home.runViewMgr, home.sleepViewMgr}) {
			ReflectionHelpers.setField(holder, "calendar", opened.clone());
		}
		// A progress of 100 in this broadcast has to move both tabs on to today, which is what the
		// assertions below check.
		Phone.app().sendBroadcast(new Intent("com.ks.wristband.ACTION_PROGRESS_CHANGE").putExtra("progress", 100));
		Phone.pass(700);
		assertEquals("Today", text(page(home, R.id.home_run_scroll), R.id.home_run_date));
		assertEquals("3000", text(page(home, R.id.home_run_scroll), R.id.home_run_step));
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// The sleep tab is compared by its date only, not by its page text.
		assertEquals(day.format(new java.util.Date()), day.format(home.sleepViewMgr.getCurrentDate()));
	}

	@Test
	public void morePanelOpensAndClosesByItsSpaceAndByBack() {
		HomeActivity home = home();
		MoreView more = home.findViewById(R.id.panel_more);
		home.findViewById(R.id.btn_more).performClick();
		Phone.pass(500);
		assertTrue(more.isShowing());
		assertEquals(View.VISIBLE, more.getVisibility());

		View space = more.findViewById(R.id.more_page_space);
		long t = SystemClock.uptimeMillis();
		space.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// A tap on the empty space hides the panel at once, but the panel becomes GONE only after
		// another 500 ms.
		space.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		assertFalse(more.isShowing());
		Phone.pass(500);
		assertEquals(View.GONE, more.getVisibility());

		home.findViewById(R.id.btn_more).performClick();
		Phone.pass(500);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(more.isShowing());
		Phone.pass(500);
		assertEquals(View.GONE, more.getVisibility());
		// Back is taken by the open panel, so Home keeps running.
		assertFalse("back closes the panel, not Home", home.isFinishing());
	}

	@Test
	public void phoneNoticeToggleIsStoredAndRingsTheWristband() {
		// Home is built through Phone.open with an intent rather than home(), so no time passes
		// before the More panel is opened.
		HomeActivity home = Phone.open(new Intent(Phone.app(), HomeActivity.class));
		SharedPreferences spf = home.getSharedPreferences("data", Context.MODE_PRIVATE);
		home.findViewById(R.id.btn_more).performClick();
		ImageButton toggle = home.findViewById(R.id.btn_phone_notice);

		toggle.performClick();
		assertTrue(spf.getBoolean("DEVICE_PHONE_NOTICE", false));
		assertTrue(icon(toggle).sameAs(((BitmapDrawable) home.getDrawable(R.drawable.check_on)).getBitmap()));
		TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
		// With the notice on, a ringing call makes the app send the set broadcast, and going idle
		// makes it send the clear broadcast.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertEquals("com.ks.wristband.ACTION_SET_PHONE_NOTICE", lastBroadcast());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("com.ks.wristband.ACTION_CLEAR_PHONE_NOTICE", lastBroadcast());

		toggle.performClick();
		assertFalse(spf.getBoolean("DEVICE_PHONE_NOTICE", true));
		assertTrue(icon(toggle).sameAs(((BitmapDrawable) home.getDrawable(R.drawable.check_off)).getBitmap()));
		// Counting the broadcasts before and after a call shows that nothing new is sent while the
		// notice is off.
		int sent = shadowOf(Phone.app()).getBroadcastIntents().size();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertEquals("off: the wristband is not told", sent, shadowOf(Phone.app()).getBroadcastIntents().size());

		// The notice is turned on again before Home closes, so the silence below comes from Home
		// no longer listening and not from the setting.
		toggle.performClick();
		Phone.close(home, null);
		sent = shadowOf(Phone.app()).getBroadcastIntents().size();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("a closed Home listens no more", sent, shadowOf(Phone.app()).getBroadcastIntents().size());
	}

	@Test
	public void eachMorePanelButtonOpensItsScreen() {
		HomeActivity home = home();
		// buttons and screens are matched by index, so both arrays must keep the same order and
		// length.
		int[] buttons = {R.id.panel_device_info, R.id.btn_chart, R.id.btn_setting, R.id.btn_user_info,
				R.id.btn_health_target, R.id.btn_device_clock, R.id.btn_ble_test};
		Class<?>[] screens = {DeviceMgrActivity.class, ChartActivity.class, SettingActivity.class, UserInfoActivity.class,
				DestinationActivity.class, ClockActivity.class, BleTestActivity.class};
		home.findViewById(R.id.btn_more).performClick();
		for (int i = 0; i < buttons.length; i++) {
			// Home stays open between clicks, and each button's screen is checked right after its
			// click.
			home.findViewById(buttons[i]).performClick();
			Activity screen = Phone.open(home);
			assertSame(screens[i], screen.getClass());
			assertFalse(screens[i].getSimpleName(), screen.isFinishing());
		}
	}

	@Test
	public void wristbandFunctionsPickTheAlarmScreenAndThePhoneNotice() {
		SharedPreferences spf = Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE);
		// With these two function values, Home hides the phone-notice toggle and its alarm button
		// opens the alarm list.
		spf.edit().putInt("DEVICE_FUNCTION_NOTIFY1", 0x0C).putInt("DEVICE_FUNCTION_NOTIFY2", 0x01).commit();
		HomeActivity home = home();
		home.findViewById(R.id.btn_more).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.btn_phone_notice).getVisibility());
		home.findViewById(R.id.btn_device_clock).performClick();
		assertSame("an alarm list wins over a single alarm", ClockListActivity.class, Phone.open(home).getClass());

		spf.edit().putInt("DEVICE_FUNCTION_NOTIFY1", 0x01).commit();
		// A fresh Home is built so that it sees the changed function value.
		assertEquals("no alarms: no button", View.GONE, home().findViewById(R.id.btn_device_clock).getVisibility());
	}

	@Test
	public void chartsShowThisWeekFromTheDatabaseAndAnEarlierWeekBySwipe() {
		Days.steps(0, 65, 3000);
		Days.steps(7, 100, 2000, 2500);
		Days.night(0, 7, 30, 0, 2, 300, 1, 165);
		Days.night(7, 6, 50, 0, 2, 200, 1, 150);
		HomeActivity home = home();
		home.findViewById(R.id.btn_more).performClick();
		home.findViewById(R.id.btn_chart).performClick();
		ChartActivity chart = Phone.open(home);
		// DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so adding 5 and taking mod 7 puts
		// Monday at 0 and Sunday at 6.
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first
		int[] week = new int[7];

		ChartViewPager sport = chart.findViewById(R.id.chart_view_sport);
		week[day] = 3000;
		// This week holds only today's 3000 steps, in today's column.
		assertArrayEquals(week, datas(shown(sport)));
		assertEquals(label(0), labels(shown(sport)).get(day));
		Phone.screen(chart, "chart-sport");
		swipeRight(sport);
		// Seven days ago fell on the same weekday, so the earlier week puts its 2000 + 2500 = 4500
		// steps in the same column.
		week[day] = 4500;
		assertArrayEquals(week, datas(shown(sport)));
		assertEquals(label(7), labels(shown(sport)).get(day));

		chart.findViewById(R.id.chart_sleep).performClick();
		Phone.pass(300);
		ChartViewPager sleep = chart.findViewById(R.id.chart_view_sleep);
		assertEquals(View.GONE, sport.getVisibility());
		// Sleep bars are in minutes: 300 + 165 = 465 for today, and 200 + 150 = 350 a week
		// earlier.
		week[day] = 465;
		assertArrayEquals(week, datas(shown(sleep)));
		swipeRight(sleep);
		week[day] = 350;
		assertArrayEquals(week, datas(shown(sleep)));
	}

	/**
	 * Every test that uses this helper gets a newly built Home after 700 ms have passed.
	 */
	static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Phone.pass(700);
		return home;
	}

	/** The day page the pager shows. */
	static View page(Activity activity, int pager) {
		// Finds the child tagged view2 inside the pager; findViewWithTag gives null when no child
		// carries that tag.
		return activity.findViewById(pager).findViewWithTag("view2");
	}

	/** The bars a ChartView draws. */
	static int[] datas(View chart) {
		// Reads the ChartView's datas field by reflection.
		return ReflectionHelpers.getField(chart, "datas");
	}

	private static List<String> labels(ChartView chart) {
		return ReflectionHelpers.getField(chart, "xLables");
	}

	/**
	 * Today's date less daysAgo days, in the M.d form that the chart labels use.
	 */
	private static String label(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		return new SimpleDateFormat("M.d", Locale.US).format(c.getTime());
	}

	/** The week page on screen. */
	private static ChartView shown(ChartViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// A page is on screen when its left edge equals the pager's scroll position; if none
			// matches, the test fails.
			if (page.getLeft() == pager.getScrollX()) {
				return page.findViewById(R.id.chartView);
			}
		}
		throw new AssertionError("no week page on screen");
	}

	/** A finger drawn from the left to the right across the pager, then the pager left to settle. */
	private static void swipeRight(View pager) {
		// The finger starts at 10% of the width and moves 10% every 10 ms for eight moves, lifting
		// at 90% at 90 ms; then 700 ms pass for the pager to settle.
		float y = pager.getHeight() / 2f;
		float w = pager.getWidth();
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
		Phone.pass(700);
	}

	/**
	 * This works only when the button's drawable is a BitmapDrawable; any other drawable throws
	 * ClassCastException.
	 */
	private static android.graphics.Bitmap icon(ImageButton button) {
		return ((BitmapDrawable) button.getDrawable()).getBitmap();
	}

	private static String lastBroadcast() {
		// After 100 ms pass, this returns the action of the last intent sent; if none has been
		// sent, get(-1) throws.
		Phone.pass(100);
		List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}
}
