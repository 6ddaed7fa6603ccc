/*
 * Manages one TCP link on the loopback address, either by listening for a local client
 * (AcceptThread) or by dialing out to the same port (ConnectThread). Once a socket exists,
 * connectionSucceded hands it to a ConnectedThread, which only sends. All thread references and
 * mState are guarded by this object's monitor, and every state change and link event is reported
 * to the supplied Handler as gpsService MSG_SK_* messages. start and stop tear down earlier
 * threads before new ones run, and write only sends while the state is STATE_CONNECTED.
 */
package com.lantatix.shareGPS;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class does all the work for setting up and managing TCP socket
 * connections on the local host. It has a thread that listens for
 * incoming connections, a thread for connecting to the local port, and a
 * thread for performing data transmissions when connected.
 */
public class SocketComm {
    /**
     * These values travel as arg1 of MSG_SK_STATE_CHANGE, and gpsService.SkEnable restarts
     * listening only from STATE_NONE.
     */
    public static final int STATE_NONE       = 0;   // we're doing nothing
    public static final int STATE_CONNECTING = 1;   // now initiating an outgoing connection
    public static final int STATE_CONNECTED  = 2;   // now connected to a remote device
    public static final int STATE_LISTENING  = 3;   // now initiating an incoming connection
    private static final String TAG = "SocketComm";
    /**
     * When true, state changes and thread lifecycle events are logged at debug level.
     */
    private static final boolean D = true;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;
    /**
     * Both threads use the loopback address, so only processes on this device can reach the port.
     */
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 50000;

    /**
     * Constructor. Prepares a new socket session.
     * @param handler A Handler to send messages back to the service
     */
    public SocketComm(Handler handler) {
        mHandler = handler;
    }

    /**
     * Set the current state of the socket connection
     * @param state  An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
        // Every call, even one that repeats the current state, posts MSG_SK_STATE_CHANGE with the
        // new state as arg1.
        mState = state;

        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(gpsService.MSG_SK_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Start the comm service. Connects as a client when state is
     * STATE_CONNECTING, otherwise starts AcceptThread to listen (server) mode.
     */
    public synchronized void start(int state) {
        if (D) Log.d(TAG, "start");

        // Cancel any running thread
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Any value other than STATE_CONNECTING, including STATE_NONE, selects server mode.
        if (state == STATE_CONNECTING) {
	        // Start the thread to connect to the local port
	        mConnectThread = new ConnectThread();
	        mConnectThread.start();
	        setState(STATE_CONNECTING);
        } else {
            // Start the thread to listen on a ServerSocket; if the port can't be bound, its
            // constructor sets the state back to none
            setState(STATE_LISTENING);
            // The state is set before this constructor runs, so a bind failure's STATE_NONE is the
            // final state and gpsService.SkEnable can try again. The thread still starts, but its
            // loop exits at once because the server socket is null.
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        if (D) Log.d(TAG, "stop");

        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
        setState(STATE_NONE);
    }

    /**
     * Write data to the ConnectedThread in an unsynchronized manner
     * @param out The bytes to write
     */
    public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Data sent while not connected is dropped without error, which lets gpsService write
            // every sentence regardless of link state.
            if (mState != STATE_CONNECTED) return;
            // Only the reference is read under the lock; the blocking stream write happens outside
            // it, so a slow peer cannot stall start, stop or the accept loop.
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Server thread
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private ServerSocket mmServerSocket;

        public AcceptThread() {
            ServerSocket tmp;

            // Create a new listening server socket
            try {
                // Binds the fixed port on loopback only, with a backlog of 50; a port that is
                // already bound raises IOException here.
                tmp = new ServerSocket(PORT, 50, InetAddress.getByName(HOST));
            } catch (IOException e) {
                Log.e(TAG, "ServerSocket() failed", e);
                setState(STATE_NONE);
                mmServerSocket = null;
                return;
            }
            mmServerSocket = tmp;
        }

        public void run() {
            if (D) Log.d(TAG, "BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            Socket socket = null;

            // Listen to the server socket if we're not connected
            while (mmServerSocket != null && mState != STATE_CONNECTED) {
                // cancel closes mmServerSocket, which makes the blocking accept throw and ends the
                // loop through the break below.
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    // The state is read again under the lock because stop or start may have run
                    // while accept was blocked.
                    synchronized (SocketComm.this) {
                        switch (mState) {
                        case STATE_LISTENING:
                        case STATE_CONNECTING:
                            // Situation normal. Start the connected thread.
                            connectionSucceded(socket);
                            break;
                        // A socket accepted after stop, or while another link is up, is closed at
                        // once, so at most one ConnectedThread exists.
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            // Either not ready or already connected. Terminate new socket.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Could not close unwanted socket", e);
                            }
                            break;
                        }
                    }
                }
            }
            if (D) Log.i(TAG, "END mAcceptThread");
        }

        /**
         * Closing from another thread is what unblocks accept in run; a null socket means the bind
         * failed and there is nothing to close.
         */
        public void cancel() {
            if (D) Log.d(TAG, "cancel " + this);
            if (mmServerSocket == null) return;
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * Client thread
     */
    private class ConnectThread extends Thread {
        private Socket mmSocket;

        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            // Make a connection to the local port
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
            	mmSocket = new Socket(HOST, PORT);
            } catch (IOException e) {
                // A refused or failed connect calls stop, which resets the state to STATE_NONE,
                // then posts MSG_SK_CONN_FAIL; gpsService reacts by switching to listening.
                connectionFailed();
                return;
            }
            // This thread is done: don't let connectionSucceded close its socket
            synchronized (SocketComm.this) {
                // Clearing the reference first means connectionSucceded finds no ConnectThread to
                // cancel, so the new socket is not closed.
                mConnectThread = null;
            }
            // Start the connected thread
            connectionSucceded(mmSocket);
        }

        /**
         * mmSocket stays null until the connect returns, so cancelling during the blocking connect
         * closes nothing.
         */
        public void cancel() {
            if (mmSocket == null) return;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

/**
 * This thread runs during a connection with a remote device.
 * It handles outgoing transmissions.
 */
private class ConnectedThread extends Thread {
    private final Socket mmSocket;
    private final OutputStream mmOutStream;

    /**
     * Only the output stream is taken; nothing is ever read from the peer.
     */
    public ConnectedThread(Socket socket) {
        mmSocket = socket;
        OutputStream tmpOut;

        // Get the socket output stream
        try {
            tmpOut = mmSocket.getOutputStream();
        } catch (IOException e) {
        	Log.e(TAG, "Exception during socket output stream creation", e);
			// A stream failure tears the whole session down through stop and reports
			// MSG_SK_CONN_FAIL.
			connectionFailed();
            mmOutStream = null;
            return;
        }
        mmOutStream = tmpOut;
    }

    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        setName("ConnectedThread");

        // Keep the thread alive while the output stream exists and the socket is open
        while (mmOutStream != null && !mmSocket.isClosed()) {
        }
    }

    /**
     * Write to the connected OutStream.
     * @param buffer  The bytes to write
     */
    public void write(byte[] buffer) {
        try {
            // Runs on the caller's thread, not this one; an IOException, such as one from a closed
            // peer, ends the session through connectionLost.
            mmOutStream.write(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
            // stop resets the state to STATE_NONE before MSG_SK_CONN_LOST is posted, so
            // gpsService's handler can call SkEnable and resume listening.
            connectionLost();
        }
    }

    /**
     * Closing the socket also ends the run loop, which checks isClosed.
     */
    public void cancel() {
        try {
            mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }
  }
    /**
     * Start the ConnectedThread to begin managing a Socket connection
     */
    private void connectionSucceded(Socket socket) {
        // Cancel the thread that completed the connection
        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
        // When reached from AcceptThread, the line above closes the server socket. The accepted
        // socket is separate and survives, and the accept loop exits once the state becomes
        // STATE_CONNECTED.
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Send the address of the connection back to the UI Activity
        Message msg = mHandler.obtainMessage(gpsService.MSG_SK_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(gpsService.DEVICE_NAME, HOST + ":" + PORT);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // Set last so that write cannot see STATE_CONNECTED before mConnectedThread is assigned.
        setState(STATE_CONNECTED);
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed() {
        // Send a failure message back to the Activity
        this.stop();
        // stop runs first, so the state is already STATE_NONE when the failure message is handled.
        mHandler.obtainMessage(gpsService.MSG_SK_CONN_FAIL, -1, -1).sendToTarget();
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        // Send a failure message back to the Activity
        this.stop();
        mHandler.obtainMessage(gpsService.MSG_SK_CONN_LOST, -1, -1).sendToTarget();
    }
}
