/*
 * Checks the commands a wristband gets outside the settings screens: the phone-call notice driven
 * by the telephony state, each button of BleTestActivity, and the scan in BluetoothManagerUtil. A
 * connected band comes from WristbandSettingsTest.connected, and Home and the screen navigation
 * come from SettingScreensTest. Each check compares the FakeWristband's recorded commands from a
 * count taken just before the action.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.SettingScreensTest.click;
import static com.ks.pl_wristband.SettingScreensTest.fromMore;
import static com.ks.pl_wristband.WristbandSettingsTest.connected;
import static com.ks.pl_wristband.WristbandSettingsTest.syncedHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ks.pl_wristband.common.BluetoothManagerUtil;
import com.ks.pl_wristband.stand.FakeWristband;
import com.ks.pl_wristband.widget.RefreshView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Commands the wristband gets besides the settings: the phone notice on a call, the BLE test
 * screen's buttons, and the CHOMP scan of BluetoothManagerUtil.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class WristbandCommandsTest {
	@Rule
	public final TestRule phone = Phone.rule();

	@Test
	public void aCallRingsOnTheWristbandAndInterruptsASync() {
		FakeWristband band = connected(0x0B);
		band.setSilent(true); // the sync Home starts waits on its first answer
		HomeActivity home = SettingScreensTest.home();
		RefreshView refresh = home.findViewById(R.id.home_refresh);
		assertTrue("syncing", refresh.isRefreshing());
		click(home, R.id.btn_phone_notice);
		band.setSilent(false);
		// The count is taken after the band answers again, so only what the call causes is
		// compared.
		int before = band.commands().size();

		ShadowTelephonyManager phone = shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE));
		// Robolectric's shadow reports a ringing call. The app then sends 0x20, the same byte the
		// set_phone_notice test button sends.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertTrue(Phone.until(() -> band.ringing, 3000));
		Phone.pass(3000);
		// Only 0x20 follows: the sync that was waiting sends nothing more, and its spinner stops.
		assertEquals("the sync stops", Arrays.asList(0x20), band.commands().subList(before, band.commands().size()));
		assertFalse(refresh.isRefreshing());

		// When the call goes idle, 0x21 follows and the band stops ringing.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(Phone.until(() -> !band.ringing, 3000));
		assertEquals(Arrays.asList(0x20, 0x21), band.commands().subList(before, band.commands().size()));
	}

	@Test
	public void eachBleTestButtonSendsItsCommand() {
		FakeWristband band = connected(0x0B);
		HomeActivity home = syncedHome(band);
		BleTestActivity test = fromMore(home, R.id.btn_ble_test);
		// Each row pairs a button id with the command byte it must send first.
		int[][] buttons = {{R.id.set_time, 0x01}, {R.id.set_user_info, 0x02}, {R.id.set_clock, 0x03},
				{R.id.set_target, 0x04}, {R.id.get_device_info, 0x0A}, {R.id.get_device_time, 0x0B},
				{R.id.sync_run_data, 0x13}, {R.id.sync_sleep_data, 0x16}, {R.id.set_phone_notice, 0x20},
				{R.id.clear_phone_notice, 0x21}, {R.id.reset_device, 0x00}, {R.id.ota_mode, 0x30}};
		for (int[] button : buttons) {
			String name = test.getResources().getResourceEntryName(button[0]);
			int before = band.commands().size();
			if (button[1] == 0x02 || button[1] == 0x03) { // unchanged since the sync: nothing is sent
				click(test, button[0]);
				Phone.pass(1500);
				assertEquals(name, before, band.commands().size());
				// Setting the change flag makes the second click of the same button send its
				// command.
				Phone.app().getSharedPreferences("data", 0).edit()
						.putBoolean(button[1] == 0x02 ? "FLAG_USERINFO_CHANGE" : "FLAG_CLOCK_CHANGE", true).commit();
			}
			click(test, button[0]);
			assertTrue(name, Phone.until(() -> band.commands().size() > before, 3000));
			assertEquals(name, button[1], (int) band.commands().get(before));
			if (button[1] == 0x00) { // back, and synced again by Home
				assertTrue(Phone.until(() -> band.commands().lastIndexOf(0x18) > before, 30000));
			}
			Phone.pass(1500);
		}
		// The last button, ota_mode, leaves the band in DFU mode.
		assertTrue(band.isDfu());
	}

	@Test
	public void scanReportsChompWristbandsAndEndsAfterFiveSeconds() {
		// Only the band whose name starts with CHOMP should be reported; the WRISTBAND one is
		// ignored.
		new FakeWristband("C4:7C:8D:6A:00:01", "CHOMP-1");
		new FakeWristband("C4:7C:8D:6A:00:02", "WRISTBAND");
		Set<String> found = new HashSet<>();
		List<String> ends = new ArrayList<>();
		// Runs on the main looper and logs each end message as its what and obj.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ends.add(msg.what + " found: " + msg.obj);
			}
		};
		BluetoothManagerUtil scan = new BluetoothManagerUtil(Phone.app(),
				map -> found.add(map.get("device_name") + " " + map.get("device_address") + " " + map.get("device_RSSI")), handler);
		scan.scanLeDevice(true);
		// By 4800 ms the CHOMP band has been reported and no end message has come. 400 ms more,
		// past 5 s, brings exactly one end message, with what 0 and obj true.
		Phone.pass(4800);
		assertEquals(new HashSet<>(Arrays.asList("CHOMP-1 C4:7C:8D:6A:00:01 RSSI:-60")), found);
		assertTrue(ends.isEmpty());
		Phone.pass(400);
		assertEquals(Arrays.asList("0 found: true"), ends);
		// When the scan ends, its callback is taken off the adapter.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
