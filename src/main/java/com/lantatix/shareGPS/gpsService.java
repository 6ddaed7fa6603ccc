/*
 * Background service that reads GPS through LocationManager and forwards NMEA text to both a
 * Bluetooth link and a local TCP socket link. It either relays the platform's raw NMEA sentences
 * or, when startGps is called with true, builds its own sentences from each fix with
 * nmeaFixString. In that mode a status listener keeps the shared GpsStatus current. Every fix is
 * also sent to the activity's Handler, and link events from BluetoothComm and SocketComm arrive on
 * mHandler and are forwarded there. An activity binds through LocalBinder and must call
 * setActivityHandler before startGps, because fix delivery uses mActHandler without a null check.
 */
package com.lantatix.shareGPS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;

import java.util.Iterator;
import java.util.Locale;

public class gpsService extends Service 
	{
	private NotificationManager mNM;
	private LocationManager mLM;
	private final IBinder mBinder = new LocalBinder();
	private BluetoothComm bluetoothComm;
	private SocketComm socketComm;
    private GpsStatus gpsStatus;
	private Handler mActHandler;
    /**
     * Holds the mode set by startGps: true builds sentences from fixes, false relays raw NMEA.
     */
    private boolean createNmea;
	
	/**
	 * Each raw sentence goes to both links; SocketComm.write drops it unless that link is
	 * connected.
	 */
	private final GpsStatus.NmeaListener gpsNmeaListener = new GpsStatus.NmeaListener() {
	    public void onNmeaReceived(long timestamp, String nmea) {
    		bluetoothComm.write(nmea.getBytes());
    		socketComm.write(nmea.getBytes());
	        }
	    };

    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
        	// Refills the shared gpsStatus object in place, so nmeaFixString always sees the
        	// latest satellite list.
        	mLM.getGpsStatus(gpsStatus);
            }
        };
    
    private final LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Message msg = mActHandler.obtainMessage(shareGPS.MSG_UPD_LOC);
			Bundle bundle = new Bundle();
			bundle.putDouble("lat", location.getLatitude());
			bundle.putDouble("lon", location.getLongitude());
			bundle.putDouble("speed", location.getSpeed());
			bundle.putDouble("alt", location.getAltitude());
			msg.setData(bundle);
			mActHandler.sendMessage(msg);
			// In raw mode the NMEA listener already forwards sentences, so this block only runs in
			// generated mode.
			if (createNmea) {
				String sendString = nmeaFixString(location, gpsStatus);
				bluetoothComm.write(sendString.getBytes());
				socketComm.write(sendString.getBytes());
			}
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
	
	/**
	 * Bluetooth and socket events use separate codes so the activity can tell the two links apart;
	 * the same values are copied into each forwarded message.
	 */
	public static final int MSG_BT_DEVICE_NAME = 1;
	public static final int MSG_BT_CONN_FAIL   = 2;
	public static final int MSG_BT_CONN_LOST   = 3;
	public static final int MSG_BT_STATE_CHANGE = 4;
	public static final int MSG_SK_DEVICE_NAME = 7;
	public static final int MSG_SK_CONN_FAIL   = 8;
	public static final int MSG_SK_CONN_LOST   = 9;
	public static final int MSG_SK_STATE_CHANGE = 10;
    public static final String DEVICE_NAME = "dev";

    /**
     * Events that arrive before setActivityHandler is called are dropped.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
	        if (mActHandler != null) {
	        	Message newmsg = mActHandler.obtainMessage();
	        	switch (msg.what) {
	        		case MSG_BT_CONN_FAIL:
	        			newmsg.what = MSG_BT_CONN_FAIL;        		
	        			mActHandler.sendMessage(newmsg);
	        			break;
	        		case MSG_BT_CONN_LOST:
	        			newmsg.what = MSG_BT_CONN_LOST;
	        			mActHandler.sendMessage(newmsg);
	        			break;
	        		case MSG_BT_DEVICE_NAME:
	        			newmsg.what = MSG_BT_DEVICE_NAME;
	        			newmsg.setData(msg.getData());
	        			mActHandler.sendMessage(newmsg);
	                    break;
	        		case MSG_BT_STATE_CHANGE:
	        			newmsg.what = MSG_BT_STATE_CHANGE;
	        			newmsg.arg1 = msg.arg1;
	        			mActHandler.sendMessage(newmsg);
	                    break;
	        		case MSG_SK_CONN_FAIL:
	        			newmsg.what = MSG_SK_CONN_FAIL;        		
	        			mActHandler.sendMessage(newmsg);
	        			// SocketComm.stop has already set STATE_NONE before these messages are
	        			// posted, so SkEnable restarts listening after every failed or lost socket
	        			// link.
	        			SkEnable();
	        			break;
	        		case MSG_SK_CONN_LOST:
	        			newmsg.what = MSG_SK_CONN_LOST;
	        			mActHandler.sendMessage(newmsg);
	        			SkEnable();
	        			break;
	        		case MSG_SK_DEVICE_NAME:
	        			newmsg.what = MSG_SK_DEVICE_NAME;
	        			newmsg.setData(msg.getData());
	        			mActHandler.sendMessage(newmsg);
	                    break;
	        		case MSG_SK_STATE_CHANGE:
	        			newmsg.what = MSG_SK_STATE_CHANGE;
	        			newmsg.arg1 = msg.arg1;
	        			mActHandler.sendMessage(newmsg);
	                    break;
	        	}
	        }
        }
    };
	
	public class LocalBinder extends Binder 
		{
		gpsService getService() 
			{
			return gpsService.this;
			}
		}

	@Override
	public void onCreate() 
		{
		mLM = (LocationManager)getSystemService(LOCATION_SERVICE);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		bluetoothComm = new BluetoothComm(mHandler);
		socketComm = new SocketComm(mHandler);
        // Passing null yields a new GpsStatus object that gpsStatusListener later refills.
        gpsStatus = mLM.getGpsStatus(null);
		showNotification();
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
		{
        // Asks the system to restart the service after it is killed.
        return START_STICKY;
		}
	
	@Override
	public IBinder onBind(Intent intent) 
		{
		return mBinder;
		}
	
	@Override
	public void onDestroy() 
		{
		stopGps();
		// Uses the same id as showNotification, which is how the right notification is removed.
		mNM.cancel(R.string.gps_service_started);
		BtDisable();
		SkDisable();
		}

	public void setActivityHandler(Handler handler)
		{
		mActHandler = handler;
		}		

	public void startGps(boolean create_Nmea)
		{
		createNmea = create_Nmea;
		// Updates are requested at most once per second, with no minimum distance.
		mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
		// Only one source is active at a time: generated mode drops the raw NMEA listener and
		// needs status updates for the satellite list, and raw mode does the reverse.
		if (createNmea) {
			mLM.removeNmeaListener(gpsNmeaListener);
			mLM.addGpsStatusListener(gpsStatusListener);
		} else {
			mLM.addNmeaListener(gpsNmeaListener);
			mLM.removeGpsStatusListener(gpsStatusListener);
		}
		}
	
	public void stopGps()
		{
		mLM.removeNmeaListener(gpsNmeaListener);
		mLM.removeUpdates(gpsListener);
		mLM.removeGpsStatusListener(gpsStatusListener);
		}
	
	public void BtEnable() 
		{
		// Only if the state is STATE_NONE, do we know that we haven't started already
		if (bluetoothComm.getState() == BluetoothComm.STATE_NONE) {
			bluetoothComm.start();
		}
		}
	
	public void BtDisable() 
		{
		bluetoothComm.stop();			
		}

	public void BtConnect(BluetoothDevice device) 
		{
		bluetoothComm.connect(device);			
		}

	public void SkEnable() 
		{
		// Only if the state is STATE_NONE, do we know that we haven't started already
		if (socketComm.getState() == SocketComm.STATE_NONE) {
			// Listening is the only mode this method requests; the state check keeps a running
			// listener or link from being torn down and rebuilt.
			socketComm.start(SocketComm.STATE_LISTENING);
		}
		}
	
	
	public void SkDisable() 
		{
		socketComm.stop();			
		}

	
    private void showNotification() 
    	{
    	// Use the same text for the ticker and the expanded notification
        Notification notification = new Notification(R.drawable.status, "ShareGPS", System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, shareGPS.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.gps_service_started), "Select to open user interface", contentIntent);

        // Send the notification.
        // The string id serves as a unique notification id; it is used later to cancel.
        mNM.notify(R.string.gps_service_started, notification);
    	}

    /**
     * Builds one block of CRLF-terminated sentences in the order GGA, VTG, RMC, GSA, then all GSV
     * sentences, each with its own checksum.
     */
    public String nmeaFixString(Location location, GpsStatus gpsStatus)
    	{
		Time t = new Time("UTC");
		// The fix time is taken in UTC. Time's string form begins with the date, a T, then hhmmss,
		// which substring(9, 15) extracts for GGA and RMC.
		t.set(location.getTime());
        String sat;
        String prn = new String();
        int num_sat, num_sent;
        Iterator<GpsSatellite> iterator;
        GpsSatellite gpsSat;
        
        // NMEA message - GPGSV 
        iterator = gpsStatus.getSatellites().iterator();
        // num_sat counts every satellite the status lists, not only those used in the fix, and
        // feeds GSV, GGA and GSA alike.
        num_sat = 0;
        num_sent = 0;
        sat = new String();
        while (iterator.hasNext()) {
        	num_sent++;
        	gpsSat = iterator.next();
        	// The text "num_sent" and "num_sat" is a placeholder that is replaced once the totals
        	// are known; the number between them is this sentence's index.
        	sat = sat.concat("$GPGSV,num_sent,"+num_sent+",num_sat");
        	// Takes up to four satellites per sentence: the outer loop fetched the first, and the
        	// condition fetches the rest until num_sat reaches a multiple of 4. With 6 satellites
        	// this yields two sentences holding 4 and 2.
        	do {
        		num_sat++;
        		sat = sat.concat(new StringBuilder()
        			.append(String.format(",%02d,", gpsSat.getPrn()))
        			.append(String.format("%02d,", Math.round(gpsSat.getElevation())))
        			.append(String.format("%03d,", Math.round(gpsSat.getAzimuth())))
        			.append(String.format("%02d",  Math.round(gpsSat.getSnr())))
        			.toString());
        		// GSA has room for 12 PRNs, so only the first twelve are collected.
        		if (num_sat < 13) {
        			prn = prn.concat(String.format("%02d,", gpsSat.getPrn()));
        		}
        	} while (((num_sat % 4) != 0) && iterator.hasNext() && (gpsSat = iterator.next()) != null);
        } 
        // Fill in number of satellites and number of sentences, then checksum each sentence
        sat = sat.replaceAll("num_sent", Integer.toString(num_sent));
        // With 6 satellites, the two sentences then start "$GPGSV,2,1,6" and "$GPGSV,2,2,6".
        sat = sat.replaceAll("num_sat", Integer.toString(num_sat));
        String gsv = new String();
        // The lookahead split keeps the leading $ on each piece, so each sentence gets its own
        // checksum; with no satellites, the single empty piece gets an empty checksum.
        for (String one : sat.split("(?=\\$)")) {
        	gsv = gsv.concat(one).concat(nmeaCreateChecksum(one));
        }
        
        // NMEA message - GPGGA
        String ga = new StringBuilder()
        	.append("$GPGGA,")
        	.append(t.toString().substring(9, 15)).append(",")
        	.append(nmeaCreateLatLong(location)).append(",")
        	.append("1,").append(String.format("%02d,,", num_sat))
        	.append(String.format(Locale.US, "%.1f,M,,,,", location.getAltitude()))
        	.toString();
    	ga = ga.concat(nmeaCreateChecksum(ga));
 
    	// NMEA message - GPGSA
        for (int tmp = 13 - num_sat; --tmp > 0;) {
        	// Pads the PRN list toward 12 fields: for 6 satellites tmp starts at 7 and the loop
        	// adds 6 commas, and with 12 or more satellites it adds none.
        	prn = prn.concat(",");
        }
    	// A,3 marks automatic mode with a 3D fix; the DOP fields are left empty.
    	String sa =  new StringBuilder()
    		.append("$GPGSA,A,3,").append(prn)
    		.append(",,")
    		.toString();
    	sa = sa.concat(nmeaCreateChecksum(sa));

    	// NMEA Message - GPVTG
    	String vtg = new StringBuilder()
	    	.append("$GPVTG,nan,T,nan,M,")
	    	.append(String.format(Locale.US, "%03.1f,N,", (location.getSpeed() * 1.94384449)))
	    	.append(String.format(Locale.US, "%03.1f,K,A", (location.getSpeed() * 3.6)))
	    	.toString();
    	// Speed arrives in m/s and is converted to knots (×1.94384449) and km/h (×3.6); true and
    	// magnetic track are written as nan.
    	vtg = vtg.concat(nmeaCreateChecksum(vtg));
    	
    	// NMEA Message - GPRMC
    	String bearing;
    	// Without a bearing the course field is left empty, which keeps the field count unchanged.
    	if (location.hasBearing()) {
    		bearing = String.format(Locale.US, "%03.1f,", location.getBearing());
    	}
    	else {
    		bearing = ",";
    	}
    	// The date is written as ddmmyy: Time months count from 0, hence the +1, and the year is
    	// cut to two digits by subtracting 2000.
    	String rmc = new StringBuilder()
	    	.append("$GPRMC,")
	    	.append(t.toString().substring(9, 15)).append(",A,")
	    	.append(nmeaCreateLatLong(location))
	    	.append(String.format(Locale.US, ",%03.1f,", (location.getSpeed() * 1.94384449)))
	    	.append(bearing)
	    	.append(String.format("%02d", t.monthDay))
	    	.append(String.format("%02d", t.month+1))
	    	.append(String.format("%02d,", t.year-2000))
	    	.append("0.0,W,A")
	    	.toString();
    	rmc = rmc.concat(nmeaCreateChecksum(rmc));
    	
    	// The sentences are joined without separators because each one already ends in CRLF.
    	return new StringBuilder()
    		.append(ga).append(vtg).append(rmc).append(sa).append(gsv)
    		.toString();
    	}
    
    /**
     * Writes NMEA ddmm.mmmmmm for latitude and dddmm.mmmmmm for longitude, each followed by its
     * hemisphere letter.
     */
    public String nmeaCreateLatLong(Location location)
    	{
    	double ll = location.getLatitude();
    	double abs_val = Math.abs(ll);
    	int degrees = (int)abs_val;
    	// For example, latitude -33.5 gives 33 degrees and 30 minutes, written as 3330.000000,S; a
    	// longitude of 151.25 gives 15115.000000,E.
    	double min = ((abs_val - degrees) * 60);
    	String s_lat = String.format(Locale.US, "%02d%09.6f", degrees, min);
    	if(ll < 0)
    		s_lat = s_lat.concat(",S");
    	else
    		s_lat = s_lat.concat(",N");
    	
    	ll = location.getLongitude();
    	abs_val = Math.abs(ll);
    	degrees = (int)abs_val;
    	min = ((abs_val - degrees) * 60);
    	String s_long = String.format(Locale.US, "%03d%09.6f", degrees, min);
    	if(ll < 0)
    		s_long = s_long.concat(",W");
    	else
    		s_long = s_long.concat(",E");
    	
        return new StringBuilder().append(s_lat).append(",").append(s_long).toString();
    	}

    /**
     * Returns "*" plus two hex digits and CRLF, ready to append to a sentence.
     */
    public String nmeaCreateChecksum(String s) 
    	{
        int checksum;
        byte[] s_arry =  s.getBytes();
        // Strings shorter than two bytes have nothing to checksum and get an empty suffix.
        if(s_arry.length >= 2) {
            // Starting at index 1 skips the leading $. For example, "$AB" gives 0x41 XOR 0x42 =
            // 0x03, returned as "*03\r\n".
            checksum = s_arry[1];
            for (int i = 2; i < s_arry.length; i++) {
                checksum = s_arry[i] ^ checksum;
            }
            return String.format("*%02X\r\n", checksum);
        }
        else return "";
    	}
	}
