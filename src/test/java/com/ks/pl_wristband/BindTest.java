/*
 * Drives binding and unbinding a wristband through Home's link-status dialog, the
 * DeviceMgrActivity list and its unbind button, with FakeWristband objects answering as the bands.
 * bindScreen and found bring a test to the search list, and address reads a row's address back
 * out. Each test then checks what the bands received, the data preferences and the Home labels.
 * The unbind test reuses SyncTest.boundBand and SyncTest.startApp so that it begins from a bound,
 * synced band.
 */
package com.ks.pl_wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ks.pl_wristband.stand.FakeWristband;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** Jobs 1 and 2: binding a wristband from Home, and unbinding it, against the wristband stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class BindTest {
	@Rule
	public final TestRule phone = Phone.rule();
	/**
	 * Mode 0 is Context.MODE_PRIVATE; this is the same data file that holds DEVICE_ADDRESS and the
	 * function and change flags checked below.
	 */
	private final SharedPreferences spf = Phone.app().getSharedPreferences("data", 0);

	/** Home's link status with nothing bound asks to bind; its ok opens the wristband screen, which searches. */
	private static DeviceMgrActivity bindScreen(HomeActivity home) {
		home.findViewById(R.id.btn_link_status).performClick();
		assertEquals(home.getString(R.string.home_not_bind), Phone.dialogText());
		Phone.dialogOk();
		return Phone.open(home);
	}

	/**
	 * Waits up to 5000 ms until the list has an adapter holding exactly count rows; fewer rows or
	 * more rows both fail.
	 */
	private static ListView found(DeviceMgrActivity mgr, int count) {
		ListView list = mgr.findViewById(R.id.device_lv);
		assertTrue(Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 5000));
		return list;
	}

	private static String address(ListAdapter list, int row) {
		// Each row is a map whose device_address entry holds the band's address.
		return ((Map<?, ?>) list.getItem(row)).get("device_address").toString();
	}

	@Test
	public void theTappedBandIsBoundFromHomeStrongestListedFirst() {
		FakeWristband far = new FakeWristband("C4:7C:8D:6A:00:01", "WRISTBAND-A");
		FakeWristband near = new FakeWristband("C4:7C:8D:6A:00:02", "WRISTBAND-B");
		// An RSSI of -50 is stronger than -80, so near must come first in the list even though far
		// was created first.
		far.rssi = -80;
		near.rssi = -50;
		HomeActivity home = SyncTest.startApp();
		DeviceMgrActivity mgr = bindScreen(home);
		ListView list = found(mgr, 2);
		assertEquals(near.getAddress(), address(list.getAdapter(), 0));
		assertEquals(far.getAddress(), address(list.getAdapter(), 1));
		Phone.screen(mgr, "bind-list");

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue("bound", Phone.until(mgr::isFinishing, 20000));
		// Only the head of near's command list is compared, so whatever is sent after the bind
		// does not affect this check.
		assertEquals(Arrays.asList(0x07, 0x0E), near.commands().subList(0, 2));
		assertTrue(near.bound);
		// Tapping one row talks only to that band, so far never receives a command.
		assertTrue(far.commands().isEmpty());
		assertEquals(near.getAddress(), spf.getString("DEVICE_ADDRESS", null));
		assertEquals(0x0B, spf.getInt("DEVICE_FUNCTION_NOTIFY1", 0));
		Phone.close(mgr, home);
		home.findViewById(R.id.btn_more).performClick();
		assertEquals("My wristband", Phone.text(home, R.id.tv_wrist_info));
		assertEquals(View.GONE, home.findViewById(R.id.tv_bind_notice).getVisibility());
	}

	@Test
	public void aRefusedOrUnansweredBindStoresNothing() {
		FakeWristband band = new FakeWristband("C4:7C:8D:6A:00:03", "WRISTBAND");
		band.refuseBind = true;
		// The same row is tapped twice: the first time the band refuses, the second time it does
		// not answer at all.
		DeviceMgrActivity mgr = bindScreen(SyncTest.startApp());
		ListView list = found(mgr, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(Phone.until(() -> "Binding failed".equals(ShadowToast.getTextOfLatestToast()), 20000));

		band.refuseBind = false;
		band.setSilent(true);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The silent case is given 30000 ms, longer than the refusal, because it fails only once
		// the bind times out.
		assertTrue("the bind times out", Phone.until(() -> "Operation failed, please try again".equals(ShadowToast.getTextOfLatestToast()), 30000));
		// There is one command per tap, and nothing follows either failure.
		assertEquals(Arrays.asList(0x07, 0x07), band.commands());
		assertFalse(band.bound);
		assertNull(spf.getString("DEVICE_ADDRESS", null));
		// Neither failure closes the screen.
		assertFalse(mgr.isFinishing());
	}

	@Test
	public void unbindConnectedOrNotClearsTheBandAndSearchesAgain() {
		FakeWristband band = SyncTest.boundBand();
		HomeActivity home = SyncTest.startApp();
		assertTrue("connected and synced", Phone.until(() -> band.commands().contains(0x18), 30000));
		// The first pass unbinds while connected after the sync. The lines at the end of the loop
		// store the address again without connecting, so the second pass unbinds a band that is
		// bound but disconnected.
		for (boolean connected : new boolean[] {true, false}) {
			home.findViewById(R.id.btn_more).performClick();
			home.findViewById(R.id.panel_device_info).performClick();
			DeviceMgrActivity mgr = Phone.open(home);
			assertEquals(View.VISIBLE, mgr.findViewById(R.id.device_info_panel).getVisibility());
			assertEquals(connected, UARTService.mConnectionState == UARTService.STATE_CONNECTED);
			mgr.findViewById(R.id.btn_unbind_device).performClick();
			assertTrue("unbound", Phone.until(() -> !spf.contains("DEVICE_ADDRESS"), 20000));
			assertFalse(band.bound);
			// Unbinding marks each of these settings as changed; the flag names are read exactly
			// as the app stores them.
			for (String flag : new String[] {"TIME", "USERINFO", "TARGET", "CLOCK", "FIRWARM", "REMIND_ACT"}) {
				assertTrue(flag, spf.getBoolean("FLAG_" + flag + "_CHANGE", false));
			}
			assertTrue(spf.getBoolean("FLAG_REMIND_LOST", false));
			// After unbinding, the screen switches from the info panel to the device choice panel
			// and searches again, and the connection state stays disconnected.
			assertTrue("the search starts again", Phone.until(() -> mgr.findViewById(R.id.device_choose_panel).getVisibility() == View.VISIBLE, 10000));
			assertEquals(UARTService.STATE_DISCONNECTED, UARTService.mConnectionState);
			mgr.findViewById(R.id.btn_back).performClick();
			Phone.close(mgr, home);
			assertEquals("No wristband", Phone.text(home, R.id.tv_wrist_info));
			// bound again, then the app goes on without connecting
			spf.edit().putString("DEVICE_ADDRESS", band.getAddress()).commit();
			band.bound = true;
		}
	}
}
