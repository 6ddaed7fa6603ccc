/*
 * Stand-in, not app code: the GPS device's location stack as the app's own API level has it,
 * for Robolectric at SDK 35, where the GpsStatus calls throw and a GpsStatus.NmeaListener is
 * never called. Registered for every run with shadows= in robolectric.properties.
 */
package com.lantatix.shareGPS.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> statusListeners = new CopyOnWriteArraySet<>();
	private final Map<GpsStatus.NmeaListener, OnNmeaMessageListener> nmeaListeners = new ConcurrentHashMap<>();
	private volatile GnssStatus lastStatus = new GnssStatus.Builder().build();

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// The time to first fix is always 0 in this stub, whereas Android reports the receiver's
		// measured time to first fix.
		if (status == null) return GpsStatus.create(lastStatus, 0);
		ReflectionHelpers.callInstanceMethod(status, "setStatus",
				ClassParameter.from(GnssStatus.class, lastStatus), ClassParameter.from(int.class, 0));
		return status;
	}

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		OnNmeaMessageListener message = (nmea, timestamp) -> listener.onNmeaReceived(timestamp, nmea);
		// Each message reaches the listener at once on the thread that simulates it, not on the
		// caller's Looper as in Android.
		if (nmeaListeners.putIfAbsent(listener, message) == null) addNmeaListener(Runnable::run, message);
		return true;
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		OnNmeaMessageListener message = nmeaListeners.remove(listener);
		if (message != null) removeNmeaListener(message);
	}

	/** Satellites reach getGpsStatus and the status listeners too. */
	@Override
	public void simulateGnssStatus(GnssStatus status) {
		lastStatus = status;
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : statusListeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
