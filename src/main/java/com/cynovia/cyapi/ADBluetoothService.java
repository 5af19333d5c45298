/*
 * Keeps one RFCOMM link to a chosen device. connect builds a fresh ADFunction, cancels any old
 * threads and starts a ConnectThread; on success that thread hands the socket to a
 * ConnectedThread, which reads chunks and passes each to ADFunction.handleReadData. mState, both
 * thread fields and mFunction are guarded by the service's own monitor. Each thread checks that it
 * is still the current one before reporting, so a late success or failure from a replaced thread
 * is ignored. setBluetoothAdapter must be called before connect, because ConnectThread uses
 * mAdapter.
 */
package com.cynovia.cyapi;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the SPP link to the console: one thread opens the socket, another reads it and hands each
 * chunk to ADFunction. States: 0 none, 1 failed or lost, 2 connecting, 3 connected.
 */
public class ADBluetoothService extends Service {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_FAILED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private BluetoothAdapter mAdapter = null;
	private Handler mHandler = null;
	private ADFunction mFunction = null;
	private BluetoothDevice mDevice = null;
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Must run before connect: ConnectThread calls mAdapter.cancelDiscovery with no null check.
	 */
	public void setBluetoothAdapter(BluetoothAdapter adapter, Handler handler) {
		mAdapter = adapter;
		mHandler = handler;
	}

	/**
	 * Null until the first connect, and each connect replaces it with a new ADFunction tied to
	 * this service.
	 */
	public ADFunction getFunctionHandler() {
		return mFunction;
	}

	/** The console this service links to, as given to connect. */
	public synchronized BluetoothDevice getDevice() {
		return mDevice;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Old threads are cancelled under the lock before mConnectThread is replaced. Their later
	 * reports then fail the this == mConnectThread check or see bCancelled, so they are dropped.
	 */
	public synchronized void connect(BluetoothDevice device, Context context) {
		mFunction = new ADFunction(context);
		mFunction.setBluetoothService(this);
		mDevice = device;
		cancelThreads();
		mState = STATE_CONNECTING;
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	/**
	 * Called by ConnectThread while it holds the service lock and is still current. The state is
	 * CONNECTED before mFunction.connect runs, so any write made from that call on this thread
	 * passes the check in write, since the lock is reentrant.
	 */
	private synchronized void connected(BluetoothSocket socket) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mState = STATE_CONNECTED;
		// No ACL broadcast starts the command loop, so the link starts it once the socket is open.
		mFunction.connect();
	}

	/**
	 * Reached only from a thread that is still current and not cancelled; stop and connect never
	 * pass through here.
	 */
	private synchronized void connectionFailed() {
		mState = STATE_FAILED;
		mFunction.disconnect();
	}

	/**
	 * Sends a frame while connected; anything else is dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			if (mState != STATE_CONNECTED || out == null) {
				return;
			}
			// The thread is read under the lock but written to outside it, so a slow socket write
			// does not hold up connect, stop or getState.
			thread = mConnectedThread;
		}
		thread.write(out);
	}

	public synchronized void stop() {
		cancelThreads();
		if (mFunction != null) {
			mFunction.disconnect();
		}
		mState = STATE_NONE;
	}

	/**
	 * Callers hold the lock. Closing each socket unblocks a pending connect or read in its thread,
	 * which then ends.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket = null;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			// A running scan slows an RFCOMM connect, so discovery is stopped first.
			mAdapter.cancelDiscovery();
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
			} catch (IOException e) {
				// Closes the half-made socket. The failure is reported only if no newer connect or
				// stop has replaced this thread.
				cancel();
				synchronized (ADBluetoothService.this) {
					if (this == mConnectThread) {
						connectionFailed();
					}
				}
				return;
			}
			synchronized (ADBluetoothService.this) {
				// A stop or a newer connect has replaced this thread, so the socket is not handed
				// on.
				if (this != mConnectThread) {
					return;
				}
				connected(mSocket);
			}
		}

		void cancel() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInStream = null;
		private OutputStream mOutStream = null;
		private volatile boolean bCancelled = false;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			// read blocks until data comes. cancel closes the socket to end it, and bCancelled
			// keeps the resulting IOException from being reported as a lost link.
			while (!bCancelled) {
				try {
					int bytes = mInStream.read(buffer);
					// -1 means the remote end closed; throwing sends it down the same failure path
					// as a read error.
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					// buffer is reused by the next read, so each chunk is copied to an
					// exact-length array; a 12-byte read passes a 12-byte array.
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					mFunction.handleReadData(data);
				} catch (IOException e) {
					synchronized (ADBluetoothService.this) {
						if (!bCancelled) {
							connectionFailed();
						}
					}
					break;
				}
			}
		}

		/**
		 * Write errors are swallowed here; only the read loop reports a lost link.
		 */
		void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				mOutStream.flush();
			} catch (IOException e) {
			}
		}

		void cancel() {
			// Set before the close, so the IOException that the close causes in run is not
			// reported.
			bCancelled = true;
			interrupt();
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
