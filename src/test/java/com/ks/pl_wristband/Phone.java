/*
 * Lets the tests act as the phone: a JUnit rule resets the shared state every test depends on, and
 * static helpers create the services and activities the app asks for, move the main looper's clock
 * in 100 ms steps while real threads get real time, and read or press what the screen shows.
 * Activities built by open are kept in controllers so reach and close can drive them later.
 * Services built by service are kept in services so the rule can cancel their timers. Both lists
 * are cleared only by the rule, so tests must use it.
 */
package com.ks.pl_wristband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ks.pl_wristband.stand.FakeWristband;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * The phone's part of a run: Bluetooth on, the services and activities that the app starts created
 * as Android would, time moved on, and each screen saved as a PNG under target/screens/.
 */
public final class Phone {
	private Phone() {}

	/**
	 * The JVM's zone when the class loads; it is put back after each test because clock replaces
	 * the default.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	/** The activities that open created, for close. */
	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

	/** The services that this test's app had created, for the rule's end. */
	private static final List<Service> services = new ArrayList<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * For a test class's @Rule: a fresh phone before each test (before the class's @Before), its own
	 * database, no wristband connected, Bluetooth on with LE hardware and a clock at minute 5 of a
	 * quarter hour (see clock); after the test (after the class's @After), the app's process ends.
	 */
	public static TestRule rule() {
		return new ExternalResource() {
			@Override
			protected void before() {
				clock(5);
				Days.freshDatabase();
				// A static field, so without this reset a connection from the previous test would
				// carry into the next one.
				UARTService.mConnectionState = UARTService.STATE_DISCONNECTED;
				shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
				shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
				// Every test starts with WXApiStandIn answering ERR_OK.
				WXApiStandIn.setOutcome(BaseResp.ErrCode.ERR_OK);
			}

			/** The app's process ends, and the timer threads of its services with it: they are cancelled here. */
			@Override
			protected void after() {
				// Only UARTService's timers are cancelled; they are read by field name through
				// reflection, so these names must match UARTService's fields.
				for (Service service : services) {
					if (service instanceof UARTService) {
						for (String timer : new String[] {"scanTimer", "syncTimer"}) {
							Timer t = ReflectionHelpers.getField(service, timer);
							// A timer that was never created is null and is skipped.
							if (t != null) {
								t.cancel();
							}
						}
					}
				}
				// Cleared here and nowhere else, so both lists hold exactly what one test created.
				services.clear();
				controllers.clear();
				TimeZone.setDefault(ZONE);
			}
		};
	}

	/** The phone's clock reads minute m of a quarter hour: the sync timer's first run is due 14 - m minutes after a connection. */
	public static void clock(int m) {
		// Example: with seconds since the epoch ≡ 600 mod 900 and m = 5, floorMod(300 − 600, 900)
		// = 600; local time then runs 600 s ahead, and 600 + 600 = 1200 ≡ 300, which is minute 5
		// of the quarter hour. The offset always lies in 0..899 s.
		ZoneOffset zone = ZoneOffset.ofTotalSeconds((int) Math.floorMod(m * 60L - System.currentTimeMillis() / 1000, 900L));
		TimeZone.setDefault(new SimpleTimeZone(zone.getTotalSeconds() * 1000, zone.getId())); // an id java.time reads too
	}

	/** Moves the main looper's clock on by ms, letting real threads and timers run beside it. */
	public static void pass(long ms) {
		// Works in steps of 100 ms, so ms is rounded up: pass(150) moves the clock 200 ms and
		// sleeps 40 ms of real time. The 20 ms sleep in each step lets background threads catch
		// up.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
		// A last idle runs whatever those threads posted at the current clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Passes time until the condition holds, at most ms; answers whether it holds. */
	public static boolean until(BooleanSupplier condition, long ms) {
		// The condition is checked before each 100 ms step and once more at the end, so until(c,
		// 0) checks c once. Example: until(c, 10000) takes at most 100 steps, which is 10 s of
		// looper time and about 2 s of real sleep.
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
			pass(100);
		}
		return condition.getAsBoolean();
	}

	/** Creates and starts a service of the app, as the phone does (intent null: as the app's process does). */
	public static <T extends Service> T service(Class<T> type, Intent intent) {
		// startCommand(0, 1) passes flags 0 and start id 1.
		T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// Kept so that the rule's after can cancel the service's timers.
		services.add(service);
		return service;
	}

	/** Creates every service the app asked to start; answers the last one created. */
	public static UARTService startServices() {
		// Every queued intent is built as a UARTService, whatever class it names; the result is
		// null when nothing was queued.
		UARTService service = null;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			service = service(UARTService.class, intent);
		}
		return service;
	}

	/**
	 * Passes time (at most ms) until the app asks to start a service, then creates that service, of
	 * the class its intent names, as the phone would; answers it, or null when none was asked for.
	 */
	public static Service startService(long ms) {
		// A one-slot array, because the lambda can only assign into an effectively final holder;
		// once it is filled the check stops taking intents off the queue, so a second queued
		// request stays for the next call.
		Intent[] asked = new Intent[1];
		// With ms = 0 the loop in until does not run, but its final check still takes one queued
		// intent.
		if (!until(() -> asked[0] != null || (asked[0] = shadowOf(app()).getNextStartedService()) != null, ms)) {
			return null;
		}
		try {
			// The intent must carry a component that names a Service subclass; a class that cannot
			// be found becomes an IllegalStateException.
			Class<? extends Service> type = Class.forName(asked[0].getComponent().getClassName()).asSubclass(Service.class);
			return service(type, asked[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The wristband bound (its address stored) and the app's service started; answers it once it has connected. */
	public static UARTService connect(FakeWristband band) {
		// Stored and committed before the service is created, so the address is already there when
		// the service starts.
		app().getSharedPreferences("data", 0).edit().putString("DEVICE_ADDRESS", band.getAddress()).commit();
		UARTService service = service(UARTService.class, null);
		// Up to 60 s of passed time; a wristband that never connects stops the test here with a
		// clear message.
		if (!until(() -> UARTService.mConnectionState == UARTService.STATE_CONNECTED, 60000)) {
			throw new AssertionError("the wristband did not connect");
		}
		return service;
	}

	/** The text of a TextView in root, an activity or a view. */
	public static String text(Object root, int id) {
		// root must be an Activity or a View; anything else fails the cast.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The text of the app's dialog (dialog.AlertDialog) that shows last, or null when none shows. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest, so isShowing is checked as well.
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
	}

	/** The user presses that dialog's ok button. */
	public static void dialogOk() {
		// The 100 ms after the click lets the click's work run.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		pass(100);
	}

	/** Opens the activity that from asked for last, as the phone would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity from) {
		// The activity's own queue is checked first; an intent started through the application
		// context lands on the app's queue instead.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		return open(intent);
	}

	/**
	 * Delivers the intent asked for last to top, as the phone does when it names top's class, or
	 * an alias of it, launched singleTop: to onNewIntent.
	 */
	public static void reach(Activity top) {
		Intent intent = shadowOf(top).getNextStartedActivity();
		try {
			// An alias entry has targetActivity set, so the check compares against the class the
			// alias points to.
			ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			String target = info.targetActivity != null ? info.targetActivity : info.name;
			// In any other case the phone would open a new activity, which reach does not model,
			// so it throws instead.
			if (!target.equals(top.getClass().getName()) || info.launchMode != ActivityInfo.LAUNCH_SINGLE_TOP) {
				throw new IllegalStateException(intent + " does not reach " + top);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// top must have come from open, which is where its controller was stored.
		controllers.get(top).newIntent(intent);
		pass(100);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		ComponentName component = intent.getComponent();
		try {
			Class<T> type = (Class<T>) Class.forName(component.getClassName());
			// setup takes the activity through create, start, post-create, resume and visible; the
			// 600 ms after it lets its first posted work run.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			T activity = controller.get();
			// The map is keyed by identity, so the key is the very object the caller holds.
			controllers.put(activity, controller);
			pass(600);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends an activity that open created and that finished, as the phone does: it is paused, its
	 * result (if the one below asked for it) goes to below, then it is stopped and destroyed.
	 */
	public static void close(Activity activity, Activity below) {
		// The controller is removed at the start, so each activity can be closed once.
		ActivityController<?> controller = controllers.remove(activity);
		controller.pause();
		if (below != null) {
			// The activity's own intent is passed as the request, so below can match it to the
			// startActivityForResult call that started it.
			shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
		}
		// The 300 ms after destroy lets work posted along the way run.
		controller.stop().destroy();
		pass(300);
	}

	/**
	 * The user turns the wheel to value: it lands there and tells its change listener, as a fling
	 * does. Answers what its middle field then shows.
	 */
	public static String turn(NumberPicker wheel, int value) {
		try {
			// setValueInternal is NumberPicker's private setter; its true argument makes it call
			// the change listener, which setValue does not do.
			Method land = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
			land.setAccessible(true);
			land.invoke(wheel, value, true);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The first TextView child is the picker's middle input field.
		for (int i = 0; i < wheel.getChildCount(); i++) {
			if (wheel.getChildAt(i) instanceof TextView) {
				return ((TextView) wheel.getChildAt(i)).getText().toString();
			}
		}
		throw new IllegalStateException("no middle field");
	}

	/** Saves the activity's window, and the dialog over it if one shows, as target/screens/name.png. */
	public static void screen(Activity activity, String name) {
		save(activity.getWindow().getDecorView(), name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			save(dialog.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private static void save(View view, String name) {
		// A view that was never laid out has width 0; it is then measured at exactly 480 px wide
		// and at most 800 px tall, and laid out at that size.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1×1, because Bitmap.createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Overwrites any file of the same name from an earlier run.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so that callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
