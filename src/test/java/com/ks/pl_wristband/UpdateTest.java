/*
 * Runs Home, the settings screen and NetUtil against an UpdateServer that serves files from a
 * temporary folder, and checks what the app offers. Before each test a bound wristband address is
 * stored and the server is started on a fresh folder. put writes a file whose name carries the
 * version; its content is repeatable because the random generator is seeded with the size. An app
 * update goes through an offer, a download into Constant.downloadDir, and an install at the next
 * Home. Firmware offers come at the end of a sync and from the settings screen.
 */
package com.ks.pl_wristband;

import static com.ks.pl_wristband.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.NetUtil;
import com.ks.pl_wristband.stand.FakeWristband;
import com.ks.pl_wristband.stand.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The update checks against the update server stand-in: a newer app offered, downloaded and
 * installed by Home; newer wristband firmware offered by Home after a sync and by the settings;
 * nothing offered for an equal version or with the server down; NetUtil.doPost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class UpdateTest {
	@Rule
	public final TestRule phone = Phone.rule();
	/**
	 * The same address SyncTest.boundBand uses, so a FakeWristband at ADDRESS is the stored, bound
	 * band.
	 */
	private static final String ADDRESS = "C4:7C:8D:6A:11:22";
	private File folder;
	/**
	 * Not final: a test that stops the server sets this field to null, so down() does not stop it
	 * a second time.
	 */
	private UpdateServer server = new UpdateServer();

	@Before
	public void phone() throws Exception {
		Phone.app().getSharedPreferences("data", 0).edit().putString("DEVICE_ADDRESS", ADDRESS).commit();
		// Each test gets a new folder under target, so files put by one test are never served to
		// the next.
		folder = Files.createTempDirectory(Paths.get("target"), "server").toFile();
		server.start(folder);
	}

	@After
	public void down() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void newerAppIsDownloadedAtStartAndInstalledAtTheNextStart() throws Exception {
		// The file name 1_2 is newer than the app. The equal-version test serves 1_1 and gets no
		// offer.
		byte[] apk = put("app_1_2.apk", 3000);
		HomeActivity home = home();
		assertTrue(Phone.until(() -> home.getString(R.string.home_download_ask).equals(Phone.dialogText()), 5000));
		Phone.screen(home, "update-app-offer");
		Phone.dialogOk();
		// The download lands under this name in Constant.downloadDir. The wait ends once its
		// length reaches the served size, and then the bytes are compared.
		File stored = new File(Constant.downloadDir, "wrist_2.apk");
		assertTrue(Phone.until(() -> stored.length() == apk.length, 5000));
		assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));
		// Closing Home and opening a new one is the next start, which finds the stored file and
		// asks to install it.
		Phone.close(home, null);

		HomeActivity next = home();
		assertTrue(Phone.until(() -> next.getString(R.string.home_install_ask).equals(Phone.dialogText()), 5000));
		Phone.dialogOk();
		// The install is a plain ACTION_VIEW on the stored file's URI with the package-archive
		// type.
		Intent install = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(stored), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void nothingIsOfferedForAnEqualVersionNorWithTheServerDown() throws Exception {
		put("app_1_1.apk", 10);
		put("firmware_7_3.hex", 10);
		// DEVICE_ID 7 and DEVICE_VERSION 3 equal the served firmware_7_3, so no firmware is newer.
		Phone.app().getSharedPreferences("data", 0).edit().putInt("DEVICE_ID", 7).putInt("DEVICE_VERSION", 3).commit();
		HomeActivity home = home();
		home.findViewById(R.id.btn_setting).performClick();
		SettingActivity setting = Phone.open(home);
		Phone.pass(2000);
		assertNull(Phone.dialogText());
		// An empty version label means no newer firmware was found.
		assertEquals("", text(setting, R.id.setting_device_version));
		setting.findViewById(R.id.setting_device_update_panel).performClick();
		assertNull("the latest firmware opens no upgrade", shadowOf(setting).getNextStartedActivity());

		// With the server gone, Home must still open, show its date label and show no dialog.
		server.stop();
		server = null;
		HomeActivity down = home();
		Phone.pass(2000);
		assertNull(Phone.dialogText());
		assertEquals("Today", text(down, R.id.home_date));
	}

	@Test
	public void newerFirmwareIsOfferedAfterTheSyncAndInTheSettings() throws Exception {
		// The band is connected only after Home opens, and the firmware offer waits for that sync
		// to reach 100.
		put("firmware_7_4.hex", 2000);
		FakeWristband band = new FakeWristband(ADDRESS, "WRISTBAND");
		HomeActivity home = home();
		Phone.connect(band);
		assertTrue("offered once the sync reached 100",
				Phone.until(() -> home.getString(R.string.home_device_update).equals(Phone.dialogText()), 30000));
		Phone.screen(home, "update-firmware-offer");
		Phone.dialogOk();
		OtaActivity ota = Phone.open(home);
		assertEquals("https://www.vendor.example/files/firmware_7_4.hex", ota.getIntent().getStringExtra("downloadUrl"));
		// The default here is true, so the extra must be present and false.
		assertFalse(ota.getIntent().getBooleanExtra("needRescuse", true));
		// The version shown is the 4 taken from the served file name.
		assertEquals("version:4", text(ota, R.id.ota_notice));

		home.findViewById(R.id.btn_setting).performClick();
		SettingActivity setting = Phone.open(home);
		// The settings screen runs its own check and labels the panel "New version".
		assertTrue(Phone.until(() -> "New version".equals(text(setting, R.id.setting_device_version)), 5000));
		setting.findViewById(R.id.setting_device_update_panel).performClick();
		Intent upgrade = shadowOf(setting).getNextStartedActivity();
		assertEquals(OtaActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("https://www.wristband-vendor.example/files/firmware_7_4.hex", upgrade.getStringExtra("downloadUrl"));
		assertEquals(4, upgrade.getIntExtra("latestVersion", -1));
	}

	@Test
	public void doPostSendsItsMapAsJsonAndAnswersTheBodyOrNull() throws Exception {
		Map<String, Object> param = new HashMap<>();
		param.put("name", "x");
		param.put("steps", 12);
		JSONObject echoed = new JSONObject(NetUtil.doPost("https://www.vendor.example/api/feedback", param));
		assertEquals("x", echoed.getString("name"));
		assertEquals(12, echoed.getInt("steps"));
		server.stop();
		server = null;
		assertNull(NetUtil.doPost("https://www.vendor.example/api/feedback", param));
	}

	private HomeActivity home() {
		return Phone.open(new Intent(Phone.app(), HomeActivity.class));
	}

	private byte[] put(String name, int size) throws Exception {
		// Seeding with size makes the same size always give the same bytes. The bytes are returned
		// so a download can be compared against them.
		byte[] content = new byte[size];
		new Random(size).nextBytes(content);
		Files.write(new File(folder, name).toPath(), content);
		return content;
	}
}
