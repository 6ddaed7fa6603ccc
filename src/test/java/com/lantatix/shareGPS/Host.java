package com.lantatix.shareGPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the tests and the start: Android's actions, played in Robolectric. */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final LocationManager lm = app.getSystemService(LocationManager.class);
	final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
	ServiceController<gpsService> service;
	ActivityController<shareGPS> main;

	/** Launches shareGPS with gpsService bound to it, as Android does. */
	shareGPS start() {
		service = Robolectric.buildService(gpsService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, gpsService.class), service.get().onBind(null));
		main = Robolectric.buildActivity(shareGPS.class).setup();
		idle();
		return main.get();
	}

	/** Ends the service, so that its links close. */
	void stop() {
		if (service != null) service.destroy();
	}

	void pref(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the main looper until the condition holds, five seconds at most. */
	boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	/** A GPS fix, a second after the last: the app asks for one a second. */
	void fix(double lat, double lon, double speed, double alt) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed((float) speed);
		location.setAltitude(alt);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	/** A device connects to the app's listening Bluetooth server. */
	BluetoothSocket incoming(String name, String address) {
		shadowOf(bt.getRemoteDevice(address)).setName(name);
		Object accept = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "bluetoothComm"), "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		return shadowOf(server).deviceConnected(bt.getRemoteDevice(address));
	}
}
