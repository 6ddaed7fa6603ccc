package com.lantatix.shareGPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches shareGPS in Robolectric with gpsService bound and plays the
 * script named by -Dscript (one step a line, see README), printing the screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Host host = new Host();
	private final Set<BluetoothDevice> paired = new HashSet<>();
	private shareGPS main;
	private Activity screen;          // another screen of the app, while one is open
	private Intent request;           // the request that opened it
	private Intent enableRequest;     // the system's pending request to switch Bluetooth on
	private BluetoothSocket device;   // the connected Bluetooth device's end
	private int toasts;
	private int rows;                 // the rows shown, numbered as pick counts them

	@Test
	public void play() throws Exception {
		main = host.start();
		show("start");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "fix":
				host.fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
				break;
			case "nmea":
				shadowOf(host.lm).simulateNmeaMessage(w[1] + "\r\n", System.currentTimeMillis());
				break;
			case "menu":
				shadowOf(main).clickMenuItem(main.getResources().getIdentifier(w[1], "id", main.getPackageName()));
				break;
			case "pref":
				Preference p = ((prefsActivity) screen).findPreference(w[1]);
				Object value = p instanceof CheckBoxPreference ? Boolean.valueOf(w[2]) : w[2];
				if (p.isEnabled() && p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
					if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked((Boolean) value);
					else ((ListPreference) p).setValue(w[2]);
				}
				screen.finish();
				break;
			case "bt":
				if (w[1].equals("on")) {
					shadowOf(host.bt).setEnabled(true);
					if (enableRequest != null) shadowOf(main).receiveResult(enableRequest, Activity.RESULT_OK, null);
					enableRequest = null;
				} else {
					// A device that connects is paired with this one from then on
					paired.add(host.bt.getRemoteDevice(w[3]));
					shadowOf(host.bt).setBondedDevices(paired);
					device = host.incoming(w[2], w[3]);
				}
				break;
			case "pick":
				int row = Integer.parseInt(w[1]);
				for (int id : new int[] {R.id.paired_devices, R.id.new_devices}) {
					ListView list = screen.findViewById(id);
					if (row < list.getCount()) {
						shadowOf(list).populateItems();
						shadowOf(list).performItemClick(row);
						break;
					}
					row -= list.getCount();
				}
				if (screen.isFinishing()) {
					String address = shadowOf(screen).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					device = host.bt.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID());
				}
				break;
			case "wait":
				turn(1000 * Long.parseLong(w[1]));
				break;
			}
			// The links' threads answer in the background: give them a moment
			turn(300);
			show(line);
		}
		host.stop();
	}

	/** Time passes with the main looper turning. */
	private void turn(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			host.idle();
			Thread.sleep(10);
		}
	}

	/** Hands a closed screen's result back to shareGPS, opens what shareGPS started and prints it all. */
	private void show(String step) throws Exception {
		System.out.println("== " + step);
		if (screen != null && screen.isFinishing()) {
			shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			screen = null;
			turn(300);
		}
		Intent intent;
		while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				System.out.println("system request: " + intent.getAction() + " " + intent.getExtras());
				if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) enableRequest = intent;
			} else {
				request = intent;
				screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			}
		}
		System.out.println("main:" + texts(main.findViewById(android.R.id.content), new StringBuilder()));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) items.append(" [").append(item.getTitle()).append("]");
		}
		System.out.println("menu:" + items);
		if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		if (screen != null) {
			rows = 0;
			System.out.println(screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\":"
					+ texts(screen.findViewById(android.R.id.content), new StringBuilder()));
		}
		if (device != null) {
			InputStream sink = shadowOf(device).getOutputStreamSink();
			byte[] got = new byte[sink.available()];
			sink.read(got);
			System.out.print("device received: " + new String(got) + (got.length == 0 ? "\n" : ""));
		}
	}

	/** The texts a screen shows, list rows numbered. */
	private StringBuilder texts(View v, StringBuilder out) {
		if (v instanceof ListView) {
			ListAdapter adapter = ((ListView) v).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Object row = adapter.getItem(i);
				if (row instanceof Preference) {
					Preference p = (Preference) row;
					row = p.getKey() + "=" + p.getSharedPreferences().getAll().get(p.getKey()) + (p.isEnabled() ? "" : " (greyed out)");
				}
				out.append(" | ").append(rows++).append(": ").append(String.valueOf(row).replace("\n", " "));
			}
		} else if (v instanceof TextView && v.isShown()) {
			out.append(" | ").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}
}
