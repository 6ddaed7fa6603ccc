package com.lantatix.shareGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareGPSTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	private static String read(InputStream in, String until) throws IOException {
		StringBuilder got = new StringBuilder();
		while (!got.toString().contains(until)) {
			int c = in.read();
			if (c < 0) break;
			got.append((char) c);
		}
		return got.toString();
	}

	/** A TCP client on the app's "USB" port, once the screen shows it connected. */
	private Socket usbClient() throws IOException {
		Socket client = new Socket("127.0.0.1", 50000);
		client.setSoTimeout(5000);
		assertTrue(host.waitFor(() -> host.text(R.id.usb).equals("USB Status: Connected to socket 127.0.0.1:50000")));
		return client;
	}

	@Test
	public void startWithoutGpsToastsAndFinishes() {
		shadowOf(host.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shareGPS activity = Robolectric.buildActivity(shareGPS.class).setup().get();
		assertEquals("Please enable GPS in setttings, exiting....", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startShowsMainBindsServiceAndPostsNotification() {
		host.pref("use_bluetooth", false);
		host.start();
		assertEquals("Bluetooth Status: None", host.text(R.id.bluetooth));
		assertEquals(1, shadowOf(host.lm).getLocationUpdateListeners().size());
		Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.string.gps_service_started);
		assertEquals(R.drawable.status, n.icon);
		assertEquals(shareGPS.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void fixShownInEachFormat() {
		host.pref("use_bluetooth", false);
		String[][] formats = {{"format_degrees", "48.5", "-2.25"}, {"format_minutes", "48:30", "-2:15"},
				{"format_seconds", "48:30:0", "-2:15:0"}};
		for (String[] f : formats) {
			host.pref("format", f[0]);
			host.start();
			host.fix(48.5, -2.25, 12.5, 100.0);
			assertEquals("Lat: " + f[1], host.text(R.id.lat));
			assertEquals("Long: " + f[2], host.text(R.id.lon));
			assertEquals("Speed: 12.5 m/s", host.text(R.id.speed));
			assertEquals("Altitude: 100.0 m", host.text(R.id.alt));
			host.stop();
		}
	}

	@Test
	public void settingChangeWithoutAdapterReturnsOkAndReachesService() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		shareGPS activity = host.start();
		shadowOf(activity).clickMenuItem(R.id.prefs);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(shareGPS.REQUEST_PREFS, request.requestCode);
		prefsActivity prefs = Robolectric.buildActivity(prefsActivity.class, request.intent).setup().get();
		CheckBoxPreference usb = (CheckBoxPreference) prefs.findPreference("use_usb");
		assertFalse(prefs.findPreference("use_bluetooth").isEnabled());
		assertTrue(usb.getOnPreferenceChangeListener().onPreferenceChange(usb, true));
		usb.setChecked(true);
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		host.idle();
		assertEquals("USB Status: Listening...", host.text(R.id.usb));
	}

	@Test
	public void menuStopsAndStartsGpsOutput() {
		shareGPS activity = host.start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.stop).isVisible());
		assertFalse(menu.findItem(R.id.start).isVisible());
		assertTrue(menu.findItem(R.id.connect).isVisible());
		shadowOf(activity).clickMenuItem(R.id.stop);
		assertTrue(shadowOf(host.lm).getLocationUpdateListeners().isEmpty());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.start).isVisible());
		assertFalse(menu.findItem(R.id.stop).isVisible());
		shadowOf(activity).clickMenuItem(R.id.start);
		assertEquals(1, shadowOf(host.lm).getLocationUpdateListeners().size());
	}

	@Test
	public void socketClientGetsFixAndLossIsShown() throws Exception {
		host.pref("use_bluetooth", false);
		host.pref("use_usb", true);
		host.pref("create_nmea", true);
		host.start();
		assertEquals("USB Status: Listening...", host.text(R.id.usb));
		try (Socket client = usbClient()) {
			host.fix(48.5, -2.25, 12.5, 100.0);
			assertTrue(read(client.getInputStream(), "$GPRMC").startsWith("$GPGGA,"));
		}
		assertTrue(host.waitFor(() -> {
			host.fix(48.5, -2.25, 12.5, 100.0);
			return "USB socket connection lost...".equals(ShadowToast.getTextOfLatestToast())
					&& host.text(R.id.usb).equals("USB Status: Listening...");
		}));
		// The lost link's thread ends with it
		assertTrue(host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ConnectedThread"))));
		usbClient().close();
	}

	@Test
	public void rawNmeaReachesSocketClient() throws Exception {
		host.pref("use_bluetooth", false);
		host.pref("use_usb", true);
		host.start();
		try (Socket client = usbClient()) {
			String sentence = "$GPGLL,4830.000,N,00215.000,W,221320,A*2C\r\n";
			shadowOf(host.lm).simulateNmeaMessage(sentence, 0);
			assertEquals(sentence, read(client.getInputStream(), "\n"));
		}
	}

	@Test
	public void socketConnectingOutKeepsItsLink() throws Exception {
		host.pref("use_bluetooth", false);
		host.start();
		SocketComm comm = ReflectionHelpers.getField(host.service.get(), "socketComm");
		try (ServerSocket listener = new ServerSocket(50000, 1, InetAddress.getByName("127.0.0.1"))) {
			comm.start(SocketComm.STATE_CONNECTING);
			Socket peer = listener.accept();
			peer.setSoTimeout(5000);
			assertTrue(host.waitFor(() -> comm.getState() == SocketComm.STATE_CONNECTED
					&& host.text(R.id.usb).equals("USB Status: Connected to socket 127.0.0.1:50000")));
			String sentence = "$GPGLL,4830.000,N,00215.000,W,221320,A*2C\r\n";
			shadowOf(host.lm).simulateNmeaMessage(sentence, 0);
			assertEquals(sentence, read(peer.getInputStream(), "\n"));
		}
	}

	@Test
	public void nmeaSentencesOfFixCheckOut() {
		host.pref("use_bluetooth", false);
		host.pref("create_nmea", true);
		host.start();
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int prn = 1; prn <= 5; prn++) {
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, prn, 30, 45, 90, true, true, true, false, 0, false, 0);
		}
		shadowOf(host.lm).simulateGnssStatus(satellites.build());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(-48.5);
		location.setLongitude(-2.25);
		location.setAltitude(100.0);
		String nmea = host.service.get().nmeaFixString(location, ReflectionHelpers.getField(host.service.get(), "gpsStatus"));

		String[] sentences = nmea.split("\r\n");
		assertEquals(6, sentences.length);
		for (String sentence : sentences) {
			int checksum = 0;
			for (char c : sentence.substring(1, sentence.indexOf('*')).toCharArray()) checksum ^= c;
			assertEquals(sentence, String.format("%02X", checksum), sentence.substring(sentence.indexOf('*') + 1));
		}
		assertTrue(sentences[4].startsWith("$GPGSV,2,1,5,01,45,090,30,"));
		assertTrue(sentences[5].startsWith("$GPGSV,2,2,5,05,45,090,30*"));
		String[] gga = sentences[0].split(",");
		assertEquals("S", gga[3]);
		assertEquals("W", gga[5]);
		assertEquals("05", gga[7]);
		assertEquals("100.0", gga[9]);
		assertEquals(15, gga.length);
	}

	@Test
	public void discoverableAsksFor180Seconds() {
		shareGPS activity = host.start();
		shadowOf(activity).clickMenuItem(R.id.discoverable);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
		assertEquals(180, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}

	@Test
	public void bluetoothDeviceConnectsInAndGetsFix() throws Exception {
		host.pref("create_nmea", true);
		shadowOf(host.bt).setEnabled(true);
		host.start();
		assertEquals("Bluetooth Status: Listening", host.text(R.id.bluetooth));
		BluetoothSocket socket = host.incoming("Car", "00:11:22:33:44:55");
		assertTrue(host.waitFor(() -> host.text(R.id.bluetooth).equals("Bluetooth Status: Connected to Car")));
		host.fix(48.5, -2.25, 12.5, 100.0);
		assertTrue(read(shadowOf(socket).getOutputStreamSink(), "$GPRMC").startsWith("$GPGGA,"));
	}

	@Test
	public void bluetoothConnectOutAndFailure() throws Exception {
		shadowOf(host.bt).setEnabled(true);
		shareGPS activity = host.start();
		BluetoothDevice device = host.bt.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Car");
		Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());
		activity.onActivityResult(shareGPS.REQUEST_CONNECT_DEVICE, Activity.RESULT_OK, picked);
		assertTrue(host.waitFor(() -> host.text(R.id.bluetooth).equals("Bluetooth Status: Connected to Car")));

		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("refused"));
		activity.onActivityResult(shareGPS.REQUEST_CONNECT_DEVICE, Activity.RESULT_OK, picked);
		assertTrue(host.waitFor(() -> "Bluetooth connection failed...".equals(ShadowToast.getTextOfLatestToast())
				&& host.text(R.id.bluetooth).equals("Bluetooth Status: Listening")));
	}

	@Test
	public void deviceListPicksPairedOrFoundDevice() {
		shadowOf(host.bt).setEnabled(true);
		shareGPS activity = host.start();
		BluetoothDevice a = host.bt.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice b = host.bt.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(a).setName("Car");
		shadowOf(b).setName("Boat");
		shadowOf(host.bt).setBondedDevices(new HashSet<>(Arrays.asList(a, b)));
		shadowOf(activity).clickMenuItem(R.id.connect);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
		ListView paired = list.get().findViewById(R.id.paired_devices);
		assertEquals(2, paired.getAdapter().getCount());

		list.get().findViewById(R.id.button_scan).performClick();
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.title_new_devices).getVisibility());
		BluetoothDevice found = host.bt.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(found).setName("Plane");
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		host.idle();
		ListView others = list.get().findViewById(R.id.new_devices);
		assertEquals("Plane\n00:11:22:33:44:77", others.getAdapter().getItem(0));

		shadowOf(others).populateItems();
		shadowOf(others).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
		assertTrue(host.waitFor(() -> host.text(R.id.bluetooth).equals("Bluetooth Status: Connected to Plane")));
	}
}
