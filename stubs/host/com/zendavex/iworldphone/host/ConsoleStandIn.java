// Stands in for the exercise console at the far end of the app's Bluetooth SPP link: answers the
// route protocol (client id 3) through the pipes of Robolectric's shadow BluetoothSocket.
package com.zendavex.iworldphone.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.Shadows;

public class ConsoleStandIn {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int KEY_START = 1;
	public static final int KEY_STOP = 2;
	public static final int KEY_RESET = 3;
	public static final int KEY_PAUSE = 4;
	public static final int ERROR_SAFE_KEY = 8;

	private static ConsoleStandIn sCurrent = null;

	private final BluetoothSocket mSocket;
	private final InputStream mSink;		// what the app writes
	private final OutputStream mFeeder;		// what the app reads
	private final Object mWriteLock = new Object();
	private final Thread mThread;
	private volatile boolean mStopped = false;
	private byte[] mPending = new byte[0];

	private final List<byte[]> mReceived = new ArrayList<byte[]>();
	private final List<Integer> mKeys = new ArrayList<Integer>();
	private int mClientId = 3;
	private int mMeterId = 0;
	private int mMaxSpeed = 20;
	private int mMaxIncline = 12;
	private boolean mRunning = false;
	private boolean mPaused = false;
	private int mLoad = 0;
	private int mSeconds = 0;
	private double mDistance = 0;	// km
	private double mCalories = 0;
	private double mSpeed = 0;		// km/h

	/**
	 * Takes the device's RFCOMM socket (Robolectric hands out the same one on every call) and starts
	 * answering on it. A stand-in attached earlier is stopped first.
	 */
	public static synchronized ConsoleStandIn attach(BluetoothDevice device) throws IOException {
		if (sCurrent != null) {
			sCurrent.stop();
		}
		sCurrent = new ConsoleStandIn(device.createRfcommSocketToServiceRecord(SPP_UUID));
		return sCurrent;
	}

	private ConsoleStandIn(BluetoothSocket socket) {
		mSocket = socket;
		mSink = Shadows.shadowOf(socket).getOutputStreamSink();
		mFeeder = Shadows.shadowOf(socket).getInputStreamFeeder();
		mThread = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "ConsoleStandIn");
		mThread.setDaemon(true);
		mThread.start();
	}

	public BluetoothSocket getSocket() {
		return mSocket;
	}

	/** Ends the answering thread. */
	public void stop() {
		mStopped = true;
		mThread.interrupt();
		synchronized (ConsoleStandIn.class) {
			if (sCurrent == this) {
				sCurrent = null;
			}
		}
	}

	public synchronized void setSpeed(double kmh) {
		mSpeed = kmh;
	}

	public synchronized double getSpeed() {
		return mSpeed;
	}

	/** Jumps the distance (km), e.g. to near the end of a route. */
	public synchronized void setDistance(double km) {
		mDistance = km;
	}

	public synchronized double getDistance() {
		return mDistance;
	}

	/** The client id every reply carries; 3 unless set. */
	public synchronized void setClientId(int clientId) {
		mClientId = clientId;
	}

	/** What B1 reports; 20 km/h and 12 unless set. */
	public synchronized void setLimits(int maxSpeed, int maxIncline) {
		mMaxSpeed = maxSpeed;
		mMaxIncline = maxIncline;
	}

	/** The load (incline) of the last AE frame. */
	public synchronized int getLoad() {
		return mLoad;
	}

	public synchronized boolean isRunning() {
		return mRunning;
	}

	public synchronized boolean isPaused() {
		return mPaused;
	}

	/** Elapsed seconds on the console clock. */
	public synchronized int getSeconds() {
		return mSeconds;
	}

	/** Every frame received, in order. */
	public synchronized List<byte[]> getReceivedFrames() {
		return new ArrayList<byte[]>(mReceived);
	}

	/** How many frames with this command byte (e.g. 0xA5) were received. */
	public synchronized int count(int command) {
		int n = 0;
		for (byte[] f : mReceived) {
			if ((f[1] & 0xFF) == command) {
				n++;
			}
		}
		return n;
	}

	/** The key codes of every A5 frame received, in order. */
	public synchronized List<Integer> getKeyCommands() {
		return new ArrayList<Integer>(mKeys);
	}

	/** Sends BD with this error code (8 = safe key). */
	public void sendError(int code) {
		byte[] frame;
		synchronized (this) {
			frame = frame(0xBD, 6, code);
		}
		write(frame);
	}

	private void readLoop() {
		byte[] buf = new byte[256];
		while (!mStopped) {
			int n;
			try {
				n = mSink.read(buf);
			} catch (IOException e) {
				// Interrupted by stop(), or the app's writing thread ended (the pipe then reports a
				// dead writer until the app writes from a new thread).
				n = -1;
			}
			if (n <= 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			feed(buf, n);
		}
	}

	private void feed(byte[] data, int n) {
		byte[] all = Arrays.copyOf(mPending, mPending.length + n);
		System.arraycopy(data, 0, all, mPending.length, n);
		int i = 0;
		while (i < all.length) {
			if (all[i] != (byte) 0xF0) {
				i++;
				continue;
			}
			if (i + 1 >= all.length) {
				break;
			}
			int len = requestLength(all[i + 1] & 0xFF);
			if (len == 0) {
				i++;
				continue;
			}
			if (i + len > all.length) {
				break;
			}
			byte[] answer = answer(Arrays.copyOfRange(all, i, i + len));
			if (answer != null) {
				write(answer);
			}
			i += len;
		}
		mPending = Arrays.copyOfRange(all, i, all.length);
	}

	private static int requestLength(int command) {
		switch (command) {
		case 0xA0:
		case 0xA1:
		case 0xA2:
			return 5;
		case 0xA5:
			return 6;
		case 0xA3:
		case 0xAE:
			return 8;
		case 0xA4:
			return 16;
		}
		return 0;
	}

	private synchronized byte[] answer(byte[] f) {
		mReceived.add(f);
		switch (f[1] & 0xFF) {
		case 0xA0:
			return frame(0xB0, 5);
		case 0xA1:
			return frame(0xB1, 7, mMaxSpeed, mMaxIncline);
		case 0xA2:
			return sportData();
		case 0xA3:
			return frame(0xB3, 8);
		case 0xA4:
			return frame(0xB4, 16);
		case 0xA5:
			int key = value(f[4]);
			mKeys.add(key);
			if (key == KEY_START) {
				mRunning = true;
				mPaused = false;
			} else if (key == KEY_PAUSE) {
				mPaused = mRunning;
				mRunning = false;
			} else if (key == KEY_STOP || key == KEY_RESET) {
				mRunning = false;
				mPaused = false;
				if (key == KEY_RESET) {
					mSeconds = 0;
					mDistance = 0;
					mCalories = 0;
				}
			}
			return frame(0xB5, 6, key);
		case 0xAE:
			mLoad = value(f[4]);
			return frame(0xBE, 8, value(f[4]), value(f[5]), value(f[6]));
		}
		return null;
	}

	/** B2: one more second on the clock while running. */
	private byte[] sportData() {
		if (mRunning) {
			mSeconds++;
			mDistance += mSpeed / 3600.0;
			mCalories += mSpeed / 3600.0 * 60;
		}
		int dist = Math.min(9999, (int) Math.floor(mDistance * 100 + 1e-9));
		int cal = Math.min(9999, (int) mCalories);
		int speed = mRunning ? (int) Math.round(mSpeed * 10) : 0;
		int pulse = mRunning ? 80 + (int) (mSpeed * 4) : 0;
		int status1 = (mRunning || mPaused) ? 1 : 0;
		int status2 = mRunning ? 1 : 0;
		return frame(0xB2, 18, mSeconds % 60, Math.min(254, mSeconds / 60), dist / 100, dist % 100,
				cal / 100, cal % 100, pulse / 100, pulse % 100, speed / 100, speed % 100, mLoad, status1, status2);
	}

	/**
	 * F0, command, client id, meter id, the values from byte 4 on (zero-padded), checksum last.
	 * Every id and value goes out as value+1.
	 */
	private byte[] frame(int command, int length, int... values) {
		byte[] f = new byte[length];
		f[0] = (byte) 0xF0;
		f[1] = (byte) command;
		f[2] = (byte) (mClientId + 1);
		f[3] = (byte) (mMeterId + 1);
		for (int i = 4; i < length - 1; i++) {
			f[i] = (byte) ((i - 4 < values.length ? values[i - 4] : 0) + 1);
		}
		int sum = 0;
		for (int i = 0; i < length - 1; i++) {
			sum += f[i];
		}
		f[length - 1] = (byte) sum;
		return f;
	}

	private static int value(byte b) {
		return (b - 1) & 0xFF;
	}

	private void write(byte[] frame) {
		synchronized (mWriteLock) {
			try {
				mFeeder.write(frame);
				mFeeder.flush();
			} catch (IOException e) {
				// The app's reading thread is gone; the frame is dropped.
			}
		}
	}
}
