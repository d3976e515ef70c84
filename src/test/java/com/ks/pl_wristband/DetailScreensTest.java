/*
 * Checks the run and sleep detail screens opened from Home's day pages, and the share screen that
 * sends a picture of them to WeChat. Data is stored with Days before Home is built, and runDetail
 * and sleepDetail reach a detail screen through Home's pager pages. send taps a share button and
 * returns the request WeChat received. assertScreen decodes that request's image and compares it
 * with the share screen's layout, while WXApiStandIn records each request and chooses the answer
 * that ends up as a toast.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.HomeScreensTest.datas;
import static com.ks.pl_wristband.HomeScreensTest.home;
import static com.ks.pl_wristband.HomeScreensTest.page;
import static com.ks.pl_wristband.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.ks.pl_wristband.db.SleepDataDao;
import com.ks.pl_wristband.db.SportDataDao;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.vo.SleepItem;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Run and sleep detail from Home's day pages, and sharing them to WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class DetailScreensTest {
	@Rule
	public final TestRule phone = Phone.rule();
	/**
	 * Eight (type, minutes) pairs covering 465 minutes: 20 awake, 160 deep and 285 light, with the
	 * first 15 awake minutes taken as the time to fall asleep.
	 */
	private static final int[] NIGHT = {3, 15, 2, 60, 1, 90, 2, 45, 3, 5, 2, 100, 1, 70, 2, 80};

	@Test
	public void runDetailShowsTheDayOfItsPage() {
		// Ten hours summing to 3000 steps, which is 30% of the default 10000 target; 65 minutes
		// shows here as 1h:5m.
		Days.steps(0, 65, 120, 0, 0, 0, 0, 0, 0, 850, 1430, 600);
		RunDetailActivity detail = runDetail();

		assertEquals("Today", text(detail, R.id.run_detail_title));
		assertEquals("3000", text(detail, R.id.run_step));
		assertEquals("30%", text(detail, R.id.run_percent));
		assertEquals(30, (int) ReflectionHelpers.getField(detail.findViewById(R.id.run_percent_progress), "progress"));
		assertEquals("2.10km", text(detail, R.id.run_distance));
		assertEquals("115kcal", text(detail, R.id.run_step_caloric));
		assertEquals("1h:5m", text(detail, R.id.run_time));
		assertEquals(View.GONE, detail.findViewById(R.id.run_data_empty_notice).getVisibility());
		int[] hours = new int[24];
		Arrays.fill(hours, -1);
		// All 24 hours hold -1 except the ten that were stored.
		System.arraycopy(new int[] {120, 0, 0, 0, 0, 0, 0, 850, 1430, 600}, 0, hours, 0, 10);
		assertArrayEquals(hours, datas(detail.findViewById(R.id.chartView)));
		Phone.screen(detail, "run-detail");
	}

	@Test
	public void sleepDetailShowsTheStoredNightsMinutes() {
		Days.night(0, 7, 30, 2, NIGHT);
		SleepDetailActivity detail = sleepDetail();

		assertEquals("Today", text(detail, R.id.sleep_detail_title));
		// 7h45min is all 465 minutes, while 7h25min is that total less the 20 awake minutes.
		assertEquals("7h45min", text(detail, R.id.sleep_total));
		assertEquals("0h15min", text(detail, R.id.sleep_use_time));
		assertEquals("7h25min", text(detail, R.id.sleep_total_time));
		assertEquals("2h40min", text(detail, R.id.sleep_deep));
		assertEquals("4h45min", text(detail, R.id.sleep_low));
		assertEquals("0h20min", text(detail, R.id.sleep_weak_time));
		assertEquals("2 times", text(detail, R.id.sleep_wake_up_times));
		List<SleepItem> drawn = ReflectionHelpers.getField(detail.findViewById(R.id.chartView), "items");
		assertEquals(8, drawn.size());
		assertEquals(2, drawn.get(7).getType());
		// The last item, 80 light minutes, starts 385 minutes in, since 465 − 80 = 385.
		assertEquals(385, drawn.get(7).getOffset());
		Phone.screen(detail, "sleep-detail");
	}

	@Test
	public void shareFromRunDetailSendsTheScreenToAChatAndToMoments() {
		Days.steps(0, 65, 3000);
		RunDetailActivity detail = runDetail();
		detail.findViewById(R.id.btn_share).performClick();
		ShareActivity share = Phone.open(detail);
		assertEquals(new SimpleDateFormat("yyyy/M/d", Locale.US).format(new Date()), text(share, R.id.date));
		assertEquals("Today I walked 3000 steps", text(share, R.id.data));
		assertEquals("Walked 2.10 km today and burned 115 kcal.", text(share, R.id.text));
		Phone.screen(share, "share-run");

		// R.id.wechat sends to a chat session and R.id.qq sends to the timeline, as the scene
		// fields show.
		SendMessageToWX.Req chat = send(share, R.id.wechat, "Shared");
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		// The top panel's colour differs between the run and sleep share screens, so matching it
		// shows which screen was captured.
		assertScreen(Color.parseColor("#FFE082"), share, chat);
		SendMessageToWX.Req moments = send(share, R.id.qq, "Shared");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertScreen(Color.parseColor("#FFE082"), share, moments);
	}

	@Test
	public void shareFromSleepDetailSendsTheNightsScreen() {
		Days.night(0, 7, 30, 2, NIGHT);
		SleepDetailActivity detail = sleepDetail();
		detail.findViewById(R.id.btn_share).performClick();
		ShareActivity share = Phone.open(detail);
		assertEquals("Last night I slept 7h25min", text(share, R.id.data));
		assertEquals("Deep sleep 2h40min, light sleep 4h45min, fell asleep at 23:45, woke up at 07:30.", text(share, R.id.text));
		Phone.screen(share, "share-sleep");

		SendMessageToWX.Req chat = send(share, R.id.wechat, "Shared");
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertScreen(Color.parseColor("#02114F"), share, chat);
	}

	@Test
	public void aShareCancelledInWeChatShowsSo() {
		WXApiStandIn.setOutcome(BaseResp.ErrCode.ERR_USER_CANCEL);
		// The share screen is opened directly with only a date extra, and the cancel outcome set
		// above makes the toast read Sharing cancelled.
		ShareActivity share = Phone.open(new Intent(Phone.app(), ShareActivity.class).putExtra("date", new Date()));
		send(share, R.id.wechat, "Sharing cancelled");
	}

	@Test
	public void aDayWithNothingStoredOpensEmptyDetails() {
		// With nothing stored for today, both detail screens show their empty notice.
		assertEquals(View.VISIBLE, runDetail().findViewById(R.id.run_data_empty_notice).getVisibility());
		assertEquals(View.VISIBLE, sleepDetail().findViewById(R.id.sleep_data_empty_notice).getVisibility());
	}

	@Test
	public void storingADayOrANightAgainReplacesIt() {
		Days.steps(0, 10, 100);
		// The second store of the same day replaces the first, so the total is 300 steps, not 100
		// or 400.
		Days.steps(0, 20, 300);
		assertEquals(300, SportDataDao.getInstance().seleteByDay(Days.key(0)).getTotalStep());
		Days.night(0, 7, 30, 0, 2, 200, 1, 100);
		// The second night has three items, with 120 deep and 10 awake minutes, and those values
		// are what is read back.
		Days.night(0, 7, 0, 1, 2, 100, 3, 10, 1, 120);
		SleepData night = SleepDataDao.getInstance().seleteByDay(Days.key(0));
		assertEquals(3, night.getItems().size());
		assertEquals(120, night.getDeepTime());
		assertEquals(10, night.getAwakeTime());
	}

	private static RunDetailActivity runDetail() {
		HomeActivity home = home();
		page(home, R.id.home_run_scroll).findViewById(R.id.run_detail_btn).performClick();
		return Phone.open(home);
	}

	private static SleepDetailActivity sleepDetail() {
		HomeActivity home = home();
		home.findViewById(R.id.btn_sleep_data).performClick();
		// The sleep page is looked up only after 100 ms have passed following the tab switch, as
		// Home's own test also does.
		Phone.pass(100);
		page(home, R.id.home_sleep_scroll).findViewById(R.id.sleep_detail_btn).performClick();
		return Phone.open(home);
	}

	/** Taps a share button; answers what reached WeChat, once WeChat's answer showed as toast. */
	private static SendMessageToWX.Req send(ShareActivity share, int button, String toast) {
		BaseReq before = WXApiStandIn.getLastReq();
		share.findViewById(button).performClick();
		BaseReq sent = WXApiStandIn.getLastReq();
		// A new request object from WXApiStandIn proves that the tap reached WeChat; the same
		// object would mean nothing was sent.
		assertNotSame("WeChat took the share", before, sent);
		// The toast is read only after Phone.reach(share), once WeChat's answer has come back to
		// the share screen.
		Phone.reach(share);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		return (SendMessageToWX.Req) sent;
	}

	/** The picture sent is the screen above the share buttons, with the top panel in its colour. */
	private static void assertScreen(int topColour, ShareActivity share, SendMessageToWX.Req req) {
		byte[] png = ((WXImageObject) req.message.mediaObject).imageData;
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		View root = share.getWindow().getDecorView();
		assertEquals(root.getWidth(), picture.getWidth());
		// The picture covers the whole window width, and its height is the window's height less
		// the share button's height.
		assertEquals(root.getHeight() - share.findViewById(R.id.wechat).getHeight(), picture.getHeight());
		int[] at = new int[2];
		share.findViewById(R.id.top).getLocationInWindow(at);
		// The sample point is 4 pixels inside the top panel's corner, away from its edge. A
		// channel kept in 5 bits moves in steps of 8, so differences under 8 accept the rounded
		// colour.
		int pixel = picture.getPixel(at[0] + 4, at[1] + 4);
		// RGB_565 keeps 5 or 6 bits of a channel.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(topColour)) < 8
				&& Math.abs(Color.green(pixel) - Color.green(topColour)) < 8
				&& Math.abs(Color.blue(pixel) - Color.blue(topColour)) < 8);
	}
}
