package com.lantatix.shareGPS;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

public class shareGPS extends Activity {
	private gpsService mGpsService;
	private boolean mIsBound;
	private boolean bluetoothExists;
	private LocationManager mLM;

	private BluetoothAdapter mBluetoothAdapter;
		
	private boolean useBluetooth;
	private boolean useUsb;
	private boolean useGps;
	private boolean createNmea;

	/**
	 * Passed straight to Location.convert as its output format: 0 gives degrees, 1 gives degrees
	 * and minutes, 2 gives degrees, minutes and seconds.
	 */
	private int gpsCoordType; // 0 for decimal, 1 for DM, 2 for DMS
	
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 0;
	public static final int REQUEST_ENABLE_BT = 1;
	public static final int REQUEST_PREFS = 2;

    // Message types sent from the gpsService to the Handler
    public static final int MSG_BT_DEVICE_NAME = 1;
    public static final int MSG_BT_CONN_FAIL = 2;
    public static final int MSG_BT_CONN_LOST = 3;
    public static final int MSG_BT_STATE_CHANGE = 4;
    public static final int MSG_SK_DEVICE_NAME = 7;
    public static final int MSG_SK_CONN_FAIL = 8;
    public static final int MSG_SK_CONN_LOST = 9;
    public static final int MSG_SK_STATE_CHANGE = 10;
    public static final int MSG_UPD_LOC = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferences();
        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mIsBound = false;
        // Set to false further down only when there is no Bluetooth adapter.
        bluetoothExists = true;
    	mGpsService = null;
    	
    	// useGps is not stored in preferences, so every new activity starts with GPS output on.
    	useGps = true;  // we are using gps by default -  if it is not enabled, exit with a message to enable it. 
        if (!mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(shareGPS.this, "Please enable GPS in setttings, exiting....", Toast.LENGTH_SHORT).show();
			// finish() skips both doBindService and setContentView. mIsBound stays false, so
			// onDestroy unbinds nothing.
			finish();
        } else {
        	// If bluetooth not supported change user setting..
        	if (mBluetoothAdapter == null) {
        		// Overrides the use_bluetooth value that getPreferences may have read as true.
        		bluetoothExists = false;
        		useBluetooth = false;
        	}
            doBindService();
            setContentView(R.layout.main);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }
    
    //Defining a Callback which triggers whenever the options menu is requested for display
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// Connect and discoverable appear only while Bluetooth is in use. Start and stop are never
    	// shown together and follow useGps.
    	menu.findItem(R.id.connect).setVisible(useBluetooth);
    	menu.findItem(R.id.discoverable).setVisible(useBluetooth);
    	menu.findItem(R.id.start).setVisible(!useGps);
    	menu.findItem(R.id.stop).setVisible(useGps);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retValue = true;

        switch (item.getItemId()) {
        case R.id.start:
    		useGps = true;
    		updateServiceGps(true);
    		break;
        case R.id.stop:
    		useGps = false;
    		updateServiceGps(false);
    		break;
        case R.id.prefs:
    		Intent i = new Intent(this, prefsActivity.class);
    		// Tells the prefs screen whether a Bluetooth adapter is present.
    		i.putExtra("bluetoothExists", bluetoothExists);
    		startActivityForResult(i, REQUEST_PREFS);
    		break;
    	case R.id.connect:
    		if (!mBluetoothAdapter.isEnabled()) {
    			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    		} else {
    			Intent serverIntent = new Intent(this, DeviceListActivity.class);
            	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    		}
        	break;
    	case R.id.discoverable:
    		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    		// Asks the system for 180 seconds of discoverability.
    		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180);
        	startActivity(discoverableIntent);
        	break;
        default:
        	// Returning false lets the framework handle items not listed here.
        	retValue = false;
        }
        return retValue;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
            	// Get the device MAC address
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                if (mGpsService != null) {
                	mGpsService.BtConnect(device);
                }
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
            	updateServiceBluetooth(useBluetooth);
            } else {
                // User did not enable Bluetooth or an error occured
                useBluetooth = false;
                updateServiceBluetooth(false);
            }
            break;
        case REQUEST_PREFS:
            // We've come back from the prefs activity, reread the prefs
            if (resultCode == Activity.RESULT_OK) {
            	getPreferences();
            	// As in onCreate, no adapter means no Bluetooth, whatever use_bluetooth holds.
            	useBluetooth = useBluetooth && bluetoothExists;
            	updateServiceBluetooth(useBluetooth);
            	updateServiceUsb(useUsb);
            	// startGps is the only place the reread create_nmea value is passed on, and only
            	// when GPS output is on.
            	updateServiceGps(useGps);
            }
        }
    }

    /**
     * Reads the coordinate format and the transport switches. useGps is not touched here.
     */
    private void getPreferences() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	String typeString = prefs.getString("format", "format_degrees"); // Just using settings...
    	if(typeString.equals("format_degrees")) {
    		gpsCoordType = Location.FORMAT_DEGREES;
    	} else if (typeString.equals("format_minutes")) {
    		gpsCoordType = Location.FORMAT_MINUTES;
    	} else {
    		// Any "format" value other than the two named ones falls through to 2.
    		gpsCoordType = Location.FORMAT_SECONDS;
    	}
    	
    	// Get other preference settings
    	useBluetooth = prefs.getBoolean("use_bluetooth", true);  // user can chose to use bluetooth or not
    	useUsb = prefs.getBoolean("use_usb", false);   // user can chose to use usb or not
    	createNmea = prefs.getBoolean("create_nmea", false);   // user can chose to create nmea frames or not
    }
    
    // Update the bluetooth component of the gpsService according to the value of onoff
    private void updateServiceBluetooth(boolean onoff) {
    	// Bluetooth is turned on through a system dialog. Its answer comes back as
    	// REQUEST_ENABLE_BT, which calls this method again, and only then is BtEnable reached.
    	if (onoff && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    	} else {
    		if (mGpsService != null && mBluetoothAdapter != null) {
		    	if (onoff && mBluetoothAdapter.isEnabled()) {
		    		mGpsService.BtEnable();
		    	} else {
		    		mGpsService.BtDisable();
		    	}
		    }
    	}
    }

    // Update the usb component of the gpsService according to the value of onoff
    private void updateServiceUsb(boolean onoff) {
    	if (mGpsService != null) {
	    	if (onoff) {
	    		mGpsService.SkEnable();
	    	} else {
	    		mGpsService.SkDisable();
	    	}
	    }
    }
    
    private void updateServiceGps(boolean onoff) {
    	if (mGpsService != null) {
	    	if (onoff) {
	    		mGpsService.startGps(createNmea);
	    	} else {
	    		mGpsService.stopGps();
	    	}
	    }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	mGpsService = ((gpsService.LocalBinder)service).getService();
        	// Location and status messages from the service arrive through mHandler from here on.
        	mGpsService.setActivityHandler(mHandler);
            // Push updated values to the servce
        	updateServiceBluetooth(useBluetooth);
            updateServiceGps(useGps);
            updateServiceUsb(useUsb);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
        	mGpsService = null;
        }
    };

    private void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(shareGPS.this, 
                gpsService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    private void doUnbindService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is only called after doBindService.
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    // The Handler that gets information back from the gpsService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPD_LOC:
                Bundle locdata = msg.getData();
                // Bundle.getDouble returns 0.0 for a missing key, so an absent field shows as
                // zero. These keys must match the ones gpsService puts in.
                double lat = locdata.getDouble("lat");
                double lon = locdata.getDouble("lon");
                double speed = locdata.getDouble("speed");
                double altitude = locdata.getDouble("alt");

                shareGPS.this.findViewById(R.layout.main);
                
                // Find the proper view components and update the text...
                TextView latText = (TextView) shareGPS.this.findViewById(R.id.lat);
                latText.setText("Lat: " + Location.convert(lat,gpsCoordType));

                TextView lonText = (TextView) shareGPS.this.findViewById(R.id.lon);
                lonText.setText("Long: " + Location.convert(lon,gpsCoordType));

                TextView speedText = (TextView) shareGPS.this.findViewById(R.id.speed);
                // Values are printed unformatted: a speed of 12.5 shows as "Speed: 12.5 m/s".
                speedText.setText("Speed: " + speed + " m/s");
                
                TextView altText = (TextView) shareGPS.this.findViewById(R.id.alt);
                altText.setText("Altitude: " + altitude + " m");
                break;
            case MSG_BT_DEVICE_NAME:
                // show the connected device name
                Bundle devData = msg.getData();
                String devName = devData.getString("dev");
                TextView tv = (TextView) shareGPS.this.findViewById(R.id.bluetooth);
                tv.setText("Bluetooth Status: Connected to "+devName);
                break;
            case MSG_BT_CONN_FAIL:
                Toast.makeText(shareGPS.this, "Bluetooth connection failed...",
                               Toast.LENGTH_SHORT).show();
                break;
            case MSG_BT_CONN_LOST:
                Toast.makeText(shareGPS.this, "Bluetooth connection lost...",
                        Toast.LENGTH_SHORT).show();
            	break;
            case MSG_BT_STATE_CHANGE:
                // arg1 carries the new bluetooth state
                switch (msg.arg1) {
                case BluetoothComm.STATE_NONE:
                	((TextView)shareGPS.this.findViewById(R.id.bluetooth)).setText("Bluetooth Status: None");
                	break;
                case BluetoothComm.STATE_LISTENING:
                	((TextView)shareGPS.this.findViewById(R.id.bluetooth)).setText("Bluetooth Status: Listening");
                	break;
                case BluetoothComm.STATE_CONNECTING:
                	((TextView)shareGPS.this.findViewById(R.id.bluetooth)).setText("Bluetooth Status: Connecting");
                	break;
                }
                break;
            case MSG_SK_DEVICE_NAME:
                // show the connected device name
                Bundle skDevData = msg.getData();
                String skDevName = skDevData.getString("dev");
                TextView skTv = (TextView) shareGPS.this.findViewById(R.id.usb);
                skTv.setText("USB Status: Connected to socket "+skDevName);
                break;
            case MSG_SK_CONN_FAIL:
                Toast.makeText(shareGPS.this, "USB socket connection failed...",
                               Toast.LENGTH_SHORT).show();
                break;
            case MSG_SK_CONN_LOST:
                Toast.makeText(shareGPS.this, "USB socket connection lost...",
                        Toast.LENGTH_SHORT).show();
            	break;
            case MSG_SK_STATE_CHANGE:
                // arg1 carries the new socket state
                switch (msg.arg1) {
                case SocketComm.STATE_NONE:
                	((TextView)shareGPS.this.findViewById(R.id.usb)).setText("USB Status: None");
                	break;
                case SocketComm.STATE_CONNECTING:
                	((TextView)shareGPS.this.findViewById(R.id.usb)).setText("USB Status: Attempting to Connect...");
                	break;
                case SocketComm.STATE_LISTENING:
                	((TextView)shareGPS.this.findViewById(R.id.usb)).setText("USB Status: Listening...");
                	break;
                }
                break;
            }
        }
    };

}
