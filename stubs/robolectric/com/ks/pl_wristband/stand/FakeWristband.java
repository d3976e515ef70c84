/*
 * Stand-in for the BLE fitness wristband the app talks to: no device exists here, so this one is
 * played through Robolectric's Bluetooth shadows, from UARTService's own reading of the protocol
 * (16-byte packets A6 27 cmd ..., little-endian numbers; its do0X.. methods write each command).
 * - In range and not connected, it advertises (its name, when it has one, and the 0x0A60 service
 *   as a 16-bit service UUID) to every LE scan callback the app has registered, about every 100 ms, on the main thread
 *   whenever the main looper runs.
 * - When the app calls connectGatt for its address it answers later, posted to the looper of the
 *   thread that connected (UARTService's BLE_Thread): the RX service (RX write, TX notify with its
 *   CCCD) becomes discoverable, TX notifications are allowed and the connection is notified.
 * - Every packet the app writes to RX is logged, and answered the same way by setting TX and
 *   calling the app's onCharacteristicChanged, computed from its state: what the app set (time,
 *   user info, alarms, target, reminder, lost reminder, bound, ringing), its settings (battery,
 *   version, device id, function bytes, asleep, rssi, refuseBind) and its data, days of 24 hourly
 *   steps and nights of (type, minutes) sleep segments, handed out and acknowledged one day or
 *   night at a time. 0x00 (reset) drops the connection, and it advertises again; 0x30 drops it and
 *   restarts it into its DFU loader, which advertises DFU_NAME until setDfu(false).
 * A run or test turns Bluetooth on with the LE feature (the phone's part), makes
 * new FakeWristband(address, name), fills it (addDay, addNight, the public settings), and lets
 * the main looper run (Phone.until) while the app finds it, connects and syncs.
 */
package com.ks.pl_wristband.stand;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class FakeWristband {
	public static final UUID SERVICE = UUID.fromString("00000a60-0000-1000-8000-00805f9b34fb");
	public static final UUID RX = UUID.fromString("00000a66-0000-1000-8000-00805f9b34fb");
	public static final UUID TX = UUID.fromString("00000a67-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final String DFU_NAME = "DfuTarg";

	// its settings
	public volatile int battery = 80, version = 3, deviceId = 7, rssi = -60;
	public volatile int functionMain = 15, functionNotify1 = 0x0B, functionNotify2 = 0x02;
	public volatile boolean asleep, refuseBind;

	// what the app set
	public volatile int[] time; // year, month, day, hour, minute, second, weekday (0 = Monday); null until set
	public volatile int weight10, height, gender, birthYear, birthMonth, birthDay, stride, lengthUnit;
	public final Map<Integer, int[]> alarms = new TreeMap<>(); // id -> hour, minute, cycle, smart
	public volatile int targetSteps, targetSleep;
	public volatile int remindInterval, remindCycle, remindStartHour, remindStartMin, remindEndHour, remindEndMin;
	public volatile boolean lostReminder, bound, ringing;

	private final String address;
	private final Context phone; // the app of the test that made it: it leaves with that test
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private String name;
	private volatile boolean inRange = true, dfu;
	private int skip; // packets still to be lost unanswered
	private long timeSetAt;
	private final List<byte[]> received = new ArrayList<>();
	private final TreeMap<Integer, int[]> days = new TreeMap<>(); // yyyymmdd -> 24 hourly steps, not yet synced
	private final TreeMap<Integer, int[]> syncedDays = new TreeMap<>();
	private final TreeMap<Integer, int[]> nights = new TreeMap<>(); // yyyymmdd -> endH, endM, (type, minutes)...
	private Integer dayOut, nightOut; // handed out, waiting for 0x15 / 0x18

	private volatile boolean advertPosted;
	private volatile BluetoothGatt gatt;
	private volatile Handler radio;
	private BluetoothGattCharacteristic tx;

	public FakeWristband(String address, String name) {
		this.address = address;
		phone = RuntimeEnvironment.getApplication();
		adapter = ((BluetoothManager) phone.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
		Thread air = new Thread(this::air, "wristband " + address);
		air.setDaemon(true);
		air.start();
	}

	public String getAddress() {
		return address;
	}

	public synchronized void setName(String name) {
		this.name = name;
		shadowOf(device).setName(advertisedName());
	}

	public synchronized void setDfu(boolean dfu) {
		this.dfu = dfu;
		setName(name);
	}

	public boolean isDfu() {
		return dfu;
	}

	private String advertisedName() {
		return dfu ? DFU_NAME : name;
	}

	/** Out of range drops a connection; back in range it advertises again. */
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
		if (!inRange) {
			dropConnection();
		}
	}

	public boolean isConnected() {
		BluetoothGatt g = gatt;
		return g != null && shadowOf(g).isConnected() && !shadowOf(g).isClosed();
	}

	/** Silent: every packet is lost and nothing answers, until setSilent(false). */
	public synchronized void setSilent(boolean silent) {
		skip = silent ? Integer.MAX_VALUE : 0;
	}

	/** The next n packets are lost unanswered. */
	public synchronized void skipAnswers(int n) {
		skip = n;
	}

	/** Steps of one day, hour 0 first (missing hours are 0); replaces that day and makes it unsynced. */
	public synchronized void addDay(int yyyymmdd, int... hourlySteps) {
		syncedDays.remove(yyyymmdd);
		days.put(yyyymmdd, Arrays.copyOf(hourlySteps, 24));
	}

	/** A night ending on that date at endHour:endMin, in segments: type (1 deep, 2 light, 3 awake), minutes, ... */
	public synchronized void addNight(int yyyymmdd, int endHour, int endMin, int... typeMinutes) {
		int[] night = new int[2 + typeMinutes.length];
		night[0] = endHour;
		night[1] = endMin;
		System.arraycopy(typeMinutes, 0, night, 2, typeMinutes.length);
		nights.put(yyyymmdd, night);
	}

	public synchronized int daysLeft() {
		return days.size();
	}

	public synchronized int nightsLeft() {
		return nights.size();
	}

	/** The command byte of every packet received, in order. */
	public synchronized List<Integer> commands() {
		List<Integer> cmds = new ArrayList<>();
		for (byte[] p : received) {
			cmds.add(p[2] & 0xFF);
		}
		return cmds;
	}

	/** Every packet received, in order. */
	public synchronized List<byte[]> packets() {
		return new ArrayList<>(received);
	}

	/** The date daysAgo days before today, as yyyymmdd. */
	public static int date(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The air: about every 100 ms of real time an advertisement is posted to the main looper, so it
	 * reaches the app's scans on the main thread whenever the run or test lets that looper run. The
	 * thread ends with the test that made it (the next test's main looper is the same), or when a
	 * post has waited a minute.
	 */
	private void air() {
		Handler main = new Handler(Looper.getMainLooper());
		for (long waited = 0; waited < 60000 && RuntimeEnvironment.getApplication() == phone; waited += 100) {
			if (!advertPosted) {
				advertPosted = true;
				waited = 0;
				main.post(new Runnable() {
					@Override
					public void run() {
						advertPosted = false;
						advertise();
					}
				});
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One advertisement to every LE scan the app has running, when in range and not connected. */
	public void advertise() {
		if (!inRange || isConnected() || RuntimeEnvironment.getApplication() != phone) {
			return;
		}
		List<BluetoothAdapter.LeScanCallback> scans;
		try {
			scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
		} catch (ConcurrentModificationException | ArrayIndexOutOfBoundsException e) {
			return; // a scan started or stopped meanwhile, on the app's BLE thread: the next round advertises
		}
		byte[] record = scanRecord();
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			scan.onLeScan(device, rssi, record);
		}
	}

	private synchronized byte[] scanRecord() {
		byte[] r = new byte[62];
		byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x60, 0x0A}; // flags; complete list of 16-bit services: 0x0A60
		System.arraycopy(head, 0, r, 0, head.length);
		if (advertisedName() != null) {
			byte[] n = advertisedName().getBytes(StandardCharsets.UTF_8);
			r[7] = (byte) (n.length + 1);
			r[8] = 0x09; // complete local name
			System.arraycopy(n, 0, r, 9, n.length);
		}
		return r;
	}

	private void onConnectGatt(final BluetoothGatt g) {
		if (!inRange || dfu) {
			return; // nothing answers: the app's own timeout handles it
		}
		Looper looper = Looper.myLooper();
		// Real Android runs GATT callbacks on a binder thread unless connectGatt is given a
		// Handler; here the connection and every answer are posted to the connecting thread's
		// looper, or the main looper when it has none, so they arrive only while that looper runs.
		radio = new Handler(looper != null ? looper : Looper.getMainLooper());
		final ShadowBluetoothGatt sg = shadowOf(g);
		sg.setGattCallback(new Link(sg.getGattCallback()));
		radio.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
						BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
				BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(TX,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
				notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(rx);
				service.addCharacteristic(notify);
				sg.addDiscoverableService(service);
				sg.allowCharacteristicNotification(notify);
				tx = notify;
				gatt = g;
				sg.notifyConnection(address);
			}
		});
	}

	private void dropConnection() {
		final BluetoothGatt g = gatt;
		gatt = null;
		if (g != null) {
			radio.post(new Runnable() {
				@Override
				public void run() {
					shadowOf(g).notifyDisconnection(address);
				}
			});
		}
	}

	/** The app's callback, seen through the air: what it writes to RX reaches the wristband. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] packet = c.getValue() == null ? null : c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			if (packet == null || !RX.equals(c.getUuid())) {
				return;
			}
			final byte[] answer = receive(packet);
			if (answer != null) {
				radio.post(new Runnable() {
					@Override
					public void run() {
						tx.setValue(answer);
						app.onCharacteristicChanged(g, tx);
					}
				});
			}
		}
	}

	private synchronized byte[] receive(byte[] in) {
		received.add(in);
		if (skip > 0) {
			skip--;
			return null;
		}
		int cmd = in[2] & 0xFF;
		byte[] out = new byte[16];
		out[0] = (byte) 0xA6;
		out[1] = 0x27;
		out[2] = (byte) cmd;
		switch (cmd) {
			case 0x00: // reset: it restarts, the connection drops
				dropConnection();
				return null;
			case 0x30: // restarts into its DFU loader
				setDfu(true);
				dropConnection();
				return null;
			case 0x01:
				time = new int[]{u16(in, 3), u8(in, 5), u8(in, 6), u8(in, 7), u8(in, 8), u8(in, 9), u8(in, 10)};
				timeSetAt = System.currentTimeMillis();
				return in.clone();
			case 0x02:
				weight10 = u16(in, 3);
				height = u8(in, 5);
				gender = u8(in, 6);
				birthYear = u16(in, 7);
				birthMonth = u8(in, 9);
				birthDay = u8(in, 10);
				stride = u8(in, 11);
				lengthUnit = u8(in, 12);
				return in.clone();
			case 0x03:
				alarms.put(u8(in, 3), new int[]{u8(in, 4), u8(in, 5), u8(in, 6), u8(in, 8)});
				out[3] = in[3];
				return out;
			case 0x04:
				targetSteps = u16(in, 3) | u16(in, 5) << 16;
				targetSleep = u16(in, 7);
				return in.clone();
			case 0x07:
				int result = 0;
				if (in[3] == 1) {
					result = refuseBind ? 1 : 0;
					bound = bound || !refuseBind;
				} else if (in[3] == 2) {
					bound = false;
				}
				out[3] = (byte) result;
				return out;
			case 0x08:
				remindInterval = u16(in, 3);
				remindCycle = u8(in, 5);
				remindStartHour = u8(in, 6);
				remindStartMin = u8(in, 7);
				remindEndHour = u8(in, 8);
				remindEndMin = u8(in, 9);
				return in.clone();
			case 0x09:
				lostReminder = in[3] != 0;
				return in.clone();
			case 0x0A: {
				Calendar now = now();
				int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
				int[] steps = days.containsKey(today) ? days.get(today) : syncedDays.get(today);
				int total = steps == null ? 0 : sum(steps);
				out[3] = (byte) battery;
				out[4] = (byte) version;
				put16(out, 5, total & 0xFFFF);
				put16(out, 7, total >>> 16);
				put16(out, 9, total / 100); // active minutes, at 100 steps a minute
				out[11] = (byte) (asleep ? 2 : 1);
				put16(out, 12, deviceId);
				out[14] = (byte) (bound ? 1 : 0);
				return out;
			}
			case 0x0B: {
				Calendar now = now();
				put16(out, 3, now.get(Calendar.YEAR));
				out[5] = (byte) (now.get(Calendar.MONTH) + 1);
				out[6] = (byte) now.get(Calendar.DAY_OF_MONTH);
				out[7] = (byte) now.get(Calendar.HOUR_OF_DAY);
				out[8] = (byte) now.get(Calendar.MINUTE);
				out[9] = (byte) now.get(Calendar.SECOND);
				out[10] = (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7);
				return out;
			}
			case 0x0E:
				out[3] = (byte) functionMain;
				out[4] = (byte) functionNotify1;
				out[5] = (byte) functionNotify2;
				return out;
			case 0x13: // the oldest unsynced day, or all zero when none
				dayOut = days.isEmpty() ? null : days.firstKey();
				if (dayOut != null) {
					int[] steps = days.get(dayOut);
					putDate(out, dayOut);
					int total = sum(steps);
					put16(out, 7, total & 0xFFFF);
					put16(out, 9, total >>> 16);
					put16(out, 11, total / 100);
					put16(out, 13, (steps.length + 4) / 5);
					out[15] = (byte) days.size();
				}
				return out;
			case 0x14: { // packet n: hours (n-1)*5 .. (n-1)*5+4
				int n = u8(in, 3);
				int count = 0;
				int[] steps = dayOut == null ? new int[0] : days.get(dayOut);
				for (int h = (n - 1) * 5; h >= 0 && h < steps.length && count < 5; h++, count++) {
					put16(out, 6 + count * 2, steps[h]);
				}
				out[3] = (byte) (count * 2);
				put16(out, 4, n);
				return out;
			}
			case 0x15: // the day handed out is acknowledged
				if (dayOut != null) {
					syncedDays.put(dayOut, days.remove(dayOut));
					dayOut = null;
				}
				return in.clone();
			case 0x16: // the oldest unsynced night; packets 0 when none
				nightOut = nights.isEmpty() ? null : nights.firstKey();
				if (nightOut != null) {
					int[] night = nights.get(nightOut);
					int duration = 0, sleep = 0, wakes = 0;
					for (int i = 2; i < night.length; i += 2) {
						duration += night[i + 1];
						if (night[i] == 3 && i > 2) {
							wakes++;
						} else if (night[i] != 3) {
							sleep += night[i + 1];
						}
					}
					putDate(out, nightOut);
					out[7] = (byte) night[0];
					out[8] = (byte) night[1];
					put16(out, 9, duration);
					put16(out, 11, sleep);
					out[13] = (byte) wakes;
					put16(out, 14, ((night.length - 2) / 2 + 4) / 5);
				}
				return out;
			case 0x17: { // packet n: segments (n-1)*5 .. (n-1)*5+4
				int n = u8(in, 3);
				int count = 0;
				int[] night = nightOut == null ? new int[2] : nights.get(nightOut);
				for (int i = 2 + (n - 1) * 10; i >= 2 && i < night.length && count < 5; i += 2, count++) {
					out[6 + count * 2] = (byte) night[i];
					out[7 + count * 2] = (byte) night[i + 1];
				}
				out[3] = (byte) (count * 2);
				put16(out, 4, n);
				return out;
			}
			case 0x18: // the night handed out is acknowledged
				if (nightOut != null) {
					nights.remove(nightOut);
					nightOut = null;
				}
				return in.clone();
			case 0x20:
				ringing = true;
				return in.clone();
			case 0x21:
				ringing = false;
				return in.clone();
			default:
				return null;
		}
	}

	/** Its clock: the time the app set, run on since; the phone's time until one is set. */
	private Calendar now() {
		Calendar c = Calendar.getInstance();
		int[] t = time;
		if (t != null) {
			c.clear();
			c.set(t[0], t[1] - 1, t[2], t[3], t[4], t[5]);
			c.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - timeSetAt));
		}
		return c;
	}

	private static int sum(int[] values) {
		int total = 0;
		for (int v : values) {
			total += v;
		}
		return total;
	}

	private static void putDate(byte[] out, int yyyymmdd) {
		put16(out, 3, yyyymmdd / 10000);
		out[5] = (byte) (yyyymmdd / 100 % 100);
		out[6] = (byte) (yyyymmdd % 100);
	}

	private static void put16(byte[] out, int at, int value) {
		out[at] = (byte) value;
		out[at + 1] = (byte) (value >> 8);
	}

	private static int u8(byte[] in, int at) {
		return in[at] & 0xFF;
	}

	private static int u16(byte[] in, int at) {
		return u8(in, at) | u8(in, at + 1) << 8;
	}
}
