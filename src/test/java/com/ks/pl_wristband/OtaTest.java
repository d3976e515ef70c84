/*
 * Drives OtaActivity's firmware upgrade from start to end on a Robolectric phone, with a
 * FakeWristband on the Bluetooth side and an UpdateServer serving the firmware file from a
 * temporary folder. Each test connects and syncs the wristband (synced), starts the server only
 * when it should answer (serve), and opens OtaActivity with an intent that carries the download
 * URL and the offered version (ota). It then moves time with Phone until the screen, the commands
 * the wristband received or the stored preferences show the expected outcome. A service the app
 * asks for is created only when a test calls Phone.startService, so each test decides when the DFU
 * runs.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.ks.pl_wristband.stand.FakeWristband;
import com.ks.pl_wristband.stand.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The firmware upgrade in OtaActivity, against the wristband, update server and DFU stand-ins:
 * download, OTA mode, the DFU until Home opens again; its refusals; and the rescue of a wristband
 * stuck in its DFU loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class OtaTest {
	@Rule
	public final TestRule phone = Phone.rule();
	private static final String URL = "https://www.vendor.example/files/firmware_7_4.hex";
	private FakeWristband band;
	private SharedPreferences spf;
	private File folder;
	private UpdateServer server;
	private byte[] firmware = new byte[20000];

	@Before
	public void phone() throws Exception {
		band = new FakeWristband("C4:7C:8D:6A:11:22", "WRISTBAND"); // version 3, device id 7
		spf = Phone.app().getSharedPreferences("data", 0);
		// A fresh folder under target for each test; the served file's name matches the last part
		// of URL.
		folder = Files.createTempDirectory(Paths.get("target"), "server").toFile();
		new Random(4).nextBytes(firmware);
		Files.write(new File(folder, "firmware_7_4.hex").toPath(), firmware);
	}

	@After
	public void down() {
		// Only tests that called serve have a server; the others check what happens when the
		// server is down.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void upgradeDownloadsEntersOtaModeAndRunsTheDfuUntilHomeOpensAgain() throws Exception {
		serve();
		synced();
		OtaActivity ota = ota(4);
		assertEquals("version:3", text(ota, R.id.ota_current_version));
		ota.findViewById(R.id.ota_upgrade).performClick();
		ota.findViewById(R.id.btn_back).performClick();
		assertEquals(ota.getString(R.string.ota_can_not_exit), ShadowToast.getTextOfLatestToast());
		// onKeyDown answering true means the back key is consumed, so the activity stays open.
		assertTrue(ota.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse("back is refused while upgrading", ota.isFinishing());

		// The download and the OTA mode step get up to 10 s of passed time; the FakeWristband
		// entering its DFU state shows that the command arrived.
		assertTrue("downloaded, then OTA mode sent", Phone.until(() -> band.isDfu(), 10000));
		// The OTA mode command, 0x30, must be the last one the wristband received.
		assertEquals(0x30, (int) band.commands().get(band.commands().size() - 1));
		// The download is kept in the app's files dir as update_7_4.hex, the file the DFU later
		// reads; aDfuErrorEndsTheUpgradeAndFreesTheScreen deletes it to make the DFU fail.
		assertArrayEquals(firmware, Files.readAllBytes(new File(ota.getFilesDir(), "update_7_4.hex").toPath()));
		assertEquals(100, ((ProgressBar) ota.findViewById(R.id.ota_progress)).getProgress());
		assertEquals("100%", text(ota, R.id.ota_progress_notice));
		Phone.screen(ota, "ota-downloaded");

		// The DFU has only been asked for; Phone.startService creates it from the queued intent,
		// and the check confirms that the intent names a DfuBaseService.
		assertTrue("OtaActivity starts the DFU on ACTION_INTO_OTA", Phone.startService(5000) instanceof DfuBaseService);
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_finish).equals(text(ota, R.id.ota_notice)), 5000));
		Phone.screen(ota, "ota-finished");
		// The new version is already stored once the finish notice shows, before the wristband
		// comes back.
		assertEquals(4, spf.getInt("DEVICE_VERSION", 0));
		assertEquals("version:4", text(ota, R.id.ota_current_version));
		// Changed only after the finish has been checked, so the stored 4 above can only have come
		// from the app.
		band.version = 4;
		band.setDfu(false); // the wristband restarts into its new firmware

		// Up to 30 s of passed time for the service to connect again; only then does OtaActivity
		// finish and Home open.
		assertTrue("told the OTA finished, the service reconnects",
				Phone.until(() -> UARTService.mConnectionState == UARTService.STATE_CONNECTED, 30000));
		assertTrue(ota.isFinishing());
		assertTrue(Phone.open(ota) instanceof HomeActivity);
	}

	@Test
	public void sameVersionFailedDownloadAndSyncInProgressRefuseTheUpgrade() throws Exception {
		synced();
		// 3 is the version the FakeWristband reports, so the upgrade is refused before any
		// download.
		OtaActivity same = ota(3);
		same.findViewById(R.id.ota_upgrade).performClick();
		assertEquals(same.getString(R.string.ota_is_latest), ShadowToast.getTextOfLatestToast());

		// serve has not run yet, so the download fails; the upgrade button's drawable coming back
		// shows the screen is ready for another try.
		OtaActivity ota = ota(4); // the server is down
		ota.findViewById(R.id.ota_upgrade).performClick();
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_download_fail).equals(text(ota, R.id.ota_notice)), 5000));
		assertSame("the button comes back", ota.getDrawable(R.drawable.ota_upgrade_btn).getConstantState(),
				ota.findViewById(R.id.ota_upgrade).getBackground().getConstantState());

		serve();
		// While silent, the wristband leaves the sync waiting for an answer, so the sync is still
		// running when upgrade is pressed.
		band.setSilent(true); // a sync that waits for its answer
		Phone.app().sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
		// settle, unlike until, runs the main looper without moving its clock, so no delayed
		// main-looper work falls due while the sync is held; the wait ends once 0x0A is the last
		// command the wristband got.
		settle(() -> band.commands().get(band.commands().size() - 1) == 0x0A);
		ota.findViewById(R.id.ota_upgrade).performClick();
		settle(() -> ota.getString(R.string.ota_conflict_sync).equals(ShadowToast.getTextOfLatestToast()));
		// No OTA mode command went out while the sync was running.
		assertFalse(band.commands().contains(0x30));
		assertSame(ota.getDrawable(R.drawable.ota_upgrade_btn).getConstantState(),
				ota.findViewById(R.id.ota_upgrade).getBackground().getConstantState());
		band.setSilent(false);
	}

	@Test
	public void anAbortedDfuIsStartedAgainAndSeenToItsEnd() throws Exception {
		serve();
		synced();
		OtaActivity ota = ota(4);
		ota.findViewById(R.id.ota_upgrade).performClick();
		dfuAsked();
		// Removing the queued intent without creating its service means the startService below can
		// only see the retry.
		shadowOf(Phone.app()).getNextStartedService(); // that DFU is aborted before it connects
		// The progress broadcast with -7 as its data is how this test reports the abort;
		// OtaActivity is expected to ask for the DFU again.
		Intent aborted = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		aborted.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", -7);
		Phone.app().sendBroadcast(aborted);
		// Up to 10 s of passed time, enough to cover the 5 s retry delay named in the message.
		assertTrue("started again after 5 s", Phone.startService(10000) instanceof DfuBaseService);
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_finish).equals(text(ota, R.id.ota_notice)), 5000));
		assertEquals(4, spf.getInt("DEVICE_VERSION", 0));
	}

	@Test
	public void aDfuErrorEndsTheUpgradeAndFreesTheScreen() throws Exception {
		serve();
		synced();
		OtaActivity ota = ota(4);
		ota.findViewById(R.id.ota_upgrade).performClick();
		dfuAsked();
		// Deleted after the DFU was asked for but before it is created, so the service starts and
		// then fails.
		assertTrue(new File(ota.getFilesDir(), "update_7_4.hex").delete()); // the DFU finds no firmware
		// With 0 ms the request is already queued, so it is taken at once without passing time.
		assertTrue(Phone.startService(0) instanceof DfuBaseService);
		// ota_aborted ends the upgrade: the button's drawable returns and back works again.
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_aborted).equals(text(ota, R.id.ota_notice)), 5000));
		assertSame(ota.getDrawable(R.drawable.ota_upgrade_btn).getConstantState(),
				ota.findViewById(R.id.ota_upgrade).getBackground().getConstantState());
		ota.findViewById(R.id.btn_back).performClick();
		assertTrue("back is no longer refused", ota.isFinishing());
	}

	@Test
	public void aSecondTryIsNotCutShortByTheFirstTrysTimeout() throws Exception {
		synced();
		OtaActivity ota = ota(4);
		ota.findViewById(R.id.ota_upgrade).performClick(); // the server is down
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_download_fail).equals(text(ota, R.id.ota_notice)), 5000));
		// 290 s of looper time counted from the first try; the 20 s below then takes the clock
		// past 300 s from that try while staying far inside 300 s of the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
		serve();
		ota.findViewById(R.id.ota_upgrade).performClick();
		dfuAsked();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // past the first try's 300 s
		// The second DFU must still be startable and must finish; a leftover 300 s timeout from
		// the first try would have ended it.
		assertTrue(Phone.startService(0) instanceof DfuBaseService);
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_finish).equals(text(ota, R.id.ota_notice)), 5000));
		assertEquals(4, spf.getInt("DEVICE_VERSION", 0));
	}

	@Test
	public void aWristbandInItsDfuLoaderIsRecovered() throws Exception {
		serve();
		// Stores what an earlier sync would have left (bound address, device id 7, version 3)
		// without connecting, so the app never reaches the wristband the normal way.
		spf.edit().putString("DEVICE_ADDRESS", band.getAddress()).putInt("DEVICE_ID", 7).putInt("DEVICE_VERSION", 3).commit();
		band.setDfu(true);
		// Home opens and the service starts as the app's process would start it, with a null
		// intent.
		HomeActivity home = Phone.open(new Intent(Phone.app(), HomeActivity.class));
		Phone.service(UARTService.class, null);
		// Up to 30 s for the service to find the wristband in its loader and for Home to offer the
		// rescue dialog.
		assertTrue(Phone.until(() -> home.getString(R.string.home_recover).equals(Phone.dialogText()), 30000));
		Phone.screen(home, "ota-recover-offer");
		Phone.dialogOk();

		OtaActivity ota = Phone.open(home);
		// Home marks the rescue with the boolean extra needRescuse; with it set, OtaActivity
		// downloads and goes straight to the DFU.
		assertTrue(ota.getIntent().getBooleanExtra("needRescuse", false));
		assertTrue("downloaded and straight to the DFU", Phone.startService(5000) instanceof DfuBaseService);
		assertTrue(Phone.until(() -> ota.getString(R.string.ota_finish).equals(text(ota, R.id.ota_notice)), 5000));
		assertEquals(4, spf.getInt("DEVICE_VERSION", 0));
		assertTrue("no OTA mode command: the wristband never connected", band.commands().isEmpty());
	}

	private void serve() throws Exception {
		server = new UpdateServer();
		server.start(folder);
	}

	/** Connected and synced, so the device id and version are stored and no sync runs. */
	private void synced() {
		Phone.connect(band);
		Phone.app().sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
		// The hand sync counts as done once 0x18 has reached the wristband; the 300 ms after it
		// lets the last answers settle, so no sync is running when a test begins.
		assertTrue(Phone.until(() -> band.commands().contains(0x18), 15000));
		Phone.pass(300);
	}

	/** Passes time until OtaActivity asks for the DFU, which the phone has not created yet. */
	private static void dfuAsked() {
		assertTrue(Phone.until(() -> shadowOf(Phone.app()).peekNextStartedService() != null, 10000));
	}

	private OtaActivity ota(int version) {
		// latestVersion is checked against the stored firmware version: equal (3) is refused,
		// higher (4) upgrades.
		Intent intent = new Intent(Phone.app(), OtaActivity.class);
		intent.putExtra("downloadUrl", URL);
		intent.putExtra("latestVersion", version);
		return Phone.open(intent);
	}

	/** Lets the main looper run, in real time but with its clock held, until the condition holds. */
	private static void settle(BooleanSupplier condition) {
		// At most 250 rounds, each with 20 ms of real sleep, so about 5 s of wall time; idle runs
		// only work that is already due.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Phone.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
