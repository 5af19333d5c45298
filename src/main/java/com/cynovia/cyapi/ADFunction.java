/*
 * Drives the exchange with the console. Commands are queued into a first-in, first-out pool, and
 * each timer tick writes one frame: the oldest queued command, or else a sport-data poll or a
 * connection check. Bytes handed to handleReadData are buffered, cut into frames by start byte and
 * by the length recognizeResponse gives, and passed one by one to the message handler. That
 * handler updates the status fields here and queues follow-up commands. The ids, connection and
 * sport state, Bluetooth service and pool are static and shared by every instance.
 * setBluetoothService must run before connect, since each tick writes through that service.
 */
package com.cynovia.cyapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ADFunction extends ADDefines {
    // Debugging
    private static final String TAG = "ADFunction";
    private static final boolean D = false;
    
    /**
     * Held without the payload offset, which the command builders add when writing. Replies from
     * the console replace both.
     */
    public static byte mClientID = 0x03;
    public static byte mMeterID = 0x00;

    private static ADBluetoothService mBluetoothService = null;
    private static int mConnectionStatus;
    private static int mSportStatus;
    private static byte mSportMode;
      
    private static byte[] GetBTRead = null;
    /**
     * Oldest command first: pushToPool appends to the end and popPool takes index 0.
     */
    protected static List<byte[]> mPool = new ArrayList<byte[]>();

    private Context mContext = null;
    
    private int mUserAge = 25;
    private byte mUserSex = UserInfoSexMale;
    private double mUserWeight = 50;
    private double mUserHeight = 160;
    private byte mUserUnit = CYUnitKm;
    
    private Timer mConnectTimer = null;
    
    ADMessageHandler mMessageHandler = null;

    /**
     * Switched on by an acknowledged Start key and off by a sport-data reply reporting a change to
     * Stop. While it is on, idle ticks poll sport data instead of checking the connection.
     */
    public boolean bShouldGetSportData = false;
    
    /**
     * Holds received bytes not yet consumed as a complete frame, carried across calls.
     */
    byte[] mReceivedData = new byte[0];
    
    /**
     * Last load sent by setRideLoad. It survives pause so that resumeStart can send it again.
     */
    int mLastTensionLoad = 0;

    public ADFunction(Context context) {
    	mContext = context;
    	mMessageHandler = new ADMessageHandler(this);
    }
    
    protected synchronized void pushToPool(byte[] msg) {
    	// Commands issued while the status is anything other than 1 or 2 are dropped, such as
    	// those issued before the first connection ack.
    	if((msg != null) && ((mConnectionStatus == CYConnectInitialized) || (mConnectionStatus == CYConnectInitialize))) {
    		mPool.add(msg);
    	}    	
    }
    
    protected synchronized byte[] popPool() {
    	if(mPool.size() > 0) {
    		return mPool.remove(0);
    	}
    	return null;
    }
    
    // Sends the next pooled message, if any.
    protected synchronized boolean sendNextPooledMessage() {
        byte[] msg = popPool();
        if (msg != null) {
            // The frame leaves the pool before it is written, so each queued command is sent once.
            mBluetoothService.write(msg);
            return true;
        }
        return false;
    }
    
    public void commandLoop() {
    	// Once connected, a queued command takes priority over polling on each tick.
    	if((mConnectionStatus == CYConnectInitialized) || (mConnectionStatus == CYConnectInitialize)) {
    		if(!sendNextPooledMessage()) {
    			if(bShouldGetSportData) {
    				byte[] get_sport_data = mMessageHandler.cmdGetSportData();
    				mBluetoothService.write(get_sport_data);
    			} else {
    				byte[] connection_check = mMessageHandler.cmdConnectionCheck();
    				mBluetoothService.write(connection_check);
    			}    			
    		}
    	} else {
    		// connection check
    		mPool.clear();
    		byte[] connection_check = mMessageHandler.cmdConnectionCheck();
			mBluetoothService.write(connection_check);
    	}
    }
    
    protected synchronized void handleReadData(byte[] data) {
    	int i = mReceivedData.length + data.length;
    	byte[] temp = new byte[mReceivedData.length+data.length];
    	System.arraycopy(mReceivedData, 0, temp, 0, mReceivedData.length);
    	System.arraycopy(data, 0, temp, mReceivedData.length, data.length);
    	mReceivedData = temp; 
    	boolean should_continue = false;
    	do {
    		should_continue = false;
    		// Discards bytes before the first start byte. If there is no start byte, the buffer
    		// stays as is, and the length check below then drops it one byte per pass.
    		for(i = 0; i < mReceivedData.length; ++i) {
    			if(mReceivedData[i] == MsgStartByte) {
    				if(i != 0) {
    					if(i == mReceivedData.length - 1) {
    						// the start byte is the last byte of mReceivedData
    						mReceivedData = new byte[] {MsgStartByte};
    					} else {
    						temp = new byte[mReceivedData.length-i];
        					System.arraycopy(mReceivedData, i, temp, 0, temp.length);
        					mReceivedData = temp;
    					}  					
    				}
    				break; 
    			}
    		}
    		// A single byte cannot hold an id, so it waits for the next read.
    		if(mReceivedData.length < 2) {
    			break;
    		}
    		int expectedLength = mMessageHandler.recognizeResponse(mReceivedData);
    		// A start byte that begins no known frame is dropped and the scan goes on. An
    		// incomplete frame is kept whole for the next read.
    		if(expectedLength <= 0) {
    			temp = new byte[mReceivedData.length-1];
    			System.arraycopy(mReceivedData, 1, temp, 0, temp.length);
    			mReceivedData = temp;
    			should_continue = true;
    			continue;
    		}
    		// Example: a connection ack needs 5 bytes. If only F0 B0 04 has arrived, 5 > 3, and
    		// the bytes wait for the next read.
    		if(expectedLength > mReceivedData.length) {
    			break;
    		}
    		byte[] command_data = new byte[expectedLength];
			System.arraycopy(mReceivedData, 0, command_data, 0, command_data.length);
			mMessageHandler.handleMessage(command_data);
			// Bytes after the frame are kept and the loop runs again, so several frames arriving
			// in one read are all handled in order.
			int left = mReceivedData.length - expectedLength;
			if(left == 0) {
				mReceivedData = new byte[0];
			} else {
				temp = new byte[left];
    			System.arraycopy(mReceivedData, expectedLength, temp, 0, temp.length);
    			mReceivedData = temp;
    			should_continue = true;
			}
    	} while(should_continue);
    	
    }
    
    public void setBluetoothService(ADBluetoothService theService) {
    	mBluetoothService = theService;
    	// Resets connection, sport status and mode, so connect starts with connection checks and
    	// an empty-accepting pool refusal until the first ack.
    	mConnectionStatus = CYConnectionStatusNotOpen;
    	mSportStatus = CYSportStatusStop;
    	mSportMode = CYSportModeManual;
    }

    public synchronized void setConnectionStatus(int status) {
    	mConnectionStatus = status;
    	// Broadcasts on every call, even when the value is unchanged.
    	broadcastNotification("CYConnectionStatusChangedNotification");
    }
    
    public synchronized void setSportStatus(int status) {
    	mSportStatus = status;
    	// Also written into ADSportData.Status, which handleMessage compares against to detect a
    	// change.
    	ADSportData.Status = mSportStatus;
    }
    
    public synchronized int getConnectionStatus() {
    	return mConnectionStatus;
    }
    
    public synchronized int getSportStatus() {
    	return mSportStatus;
    }
    
    public synchronized int getSportMode() {
    	return mSportMode;
    }   
     
    public void connect() {
    	// Only one timer runs, and further calls do nothing until disconnect clears it. The first
    	// tick comes after 250 ms, then one every 500 ms.
    	if(mConnectTimer == null) {
    		mConnectTimer = new Timer();
        	mConnectTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				ADFunction.this.commandLoop();
    			}
        	}, 250, 500);	// interval settings
    	}
    	
    }
    
    public void disconnect() {
    	// Sets the fields directly, so unlike setConnectionStatus nothing is broadcast here.
    	mConnectionStatus = CYConnectionStatusNotOpen;
    	mSportStatus = CYSportStatusStop;
    	mSportMode = CYSportModeUnknown;
    	if(mConnectTimer != null) {
        	mConnectTimer.cancel();
        	mConnectTimer.purge();
        	mConnectTimer = null;
    	}
    	ADSportData.TimeMinute = 0;
    	ADSportData.TimeSecond = 0;
    	ADSportData.Status = CYSportStatusStop;
    	ADSportData.Incline = 0;
    	ADSportData.Distance = 0;
    	ADSportData.Speed = 0;
    	ADSportData.Calories = 0;
    	ADSportData.Pulse = 0;
    }
    
    public void setUserInfo(int age, byte sex, double height, double weight, byte unit) {
    	mUserAge = age;
    	mUserSex = sex;
    	mUserWeight = weight;
    	mUserHeight = height;
    	mUserUnit = unit;
    }
    
    public void setUnitType(int type) {
    	// Acts only on a change. Any value other than CYUnitMi selects km, and the new unit
    	// reaches the console in a sport-target frame with all targets zero.
    	if(type != mUserUnit) {
    		if(type == CYUnitMi) {
    			mUserUnit = CYUnitMi;
    		} else {
    			mUserUnit = CYUnitKm;
    		}
    		setSportTarget(0, 0.0d, 0.0d, 0, 0.0d, 0, mUserUnit);
    	}
    }
    
    public void startRouteMode() {
    	mSportMode = CYSportModeIRoute;
    	// Start is sent only if not already running. The mode is set either way.
    	if(mSportStatus != CYSportStatusStart) {
    		sendKeyCommand(CmdKeyCommandStart);
    	}
    }
    
    public void resumeStart() {
    	// Works only from Pause. The saved load is queued before the Start key, so the console
    	// gets it first. setRideLoad cannot be used here because it sends only while running.
    	if(mSportStatus == CYSportStatusPause) {
    		if(mLastTensionLoad != 0) {
        		sendIRouteInfoWithCurrentIncline(mLastTensionLoad, ADSportData.TotalDistance); 
        	}
    		sendKeyCommand(CmdKeyCommandStart);
    	}
    }
    
    public void pause() {
    	if(mSportStatus != CYSportStatusPause) {
    		// The pause key is queued before the zero-load frame. setRideLoad sends only while the
    		// status is still Start. The load before the pause is kept for resumeStart.
    		int last_load = mLastTensionLoad;
    		sendKeyCommand(CmdKeyCommandPause);
    		setRideLoad(0);
    		mLastTensionLoad = last_load;
    	}
    }
    
    public void stop() {
    	if(mSportStatus != CYSportStatusStop) {
    		sendKeyCommand(CmdKeyCommandStop);
    	}
    }
    
    public void totalReset() {
    	sendKeyCommand(CmdKeyCommandTotalReset);
    }
    
    public void setRideLoad(int load) {
    	// Loads go out only while running and are clamped to 0..MaxIncline; for example, 20 with a
    	// max of 16 becomes 16.
    	if(mSportStatus == CYSportStatusStart) {
    		if(load < 0) {
    			load = 0;
    		} else if(load > ADSportData.MaxIncline) {
    			load = ADSportData.MaxIncline;
    		}
			mLastTensionLoad = load;
    		sendIRouteInfoWithCurrentIncline(mLastTensionLoad, ADSportData.TotalDistance);
    	}
    }
    
    //--------------
    // console
    
    public void readyForStart() {
    	sendKeyCommand(CmdKeyCommandStart);
    }
    
    public void shouldReset() {
    	sendKeyCommand(CmdKeyCommandTotalReset);
    }
    
    public void getMaxInclineMaxSpeed() {
    	byte[] cmd = mMessageHandler.cmdGetMaxInclineMaxSpeed();
    	pushToPool(cmd);
    }
    
    public void setSportMode(byte sportMode) {
    	setSportMode(sportMode, mUserAge, mUserSex, mUserHeight, mUserWeight);
    }
    
    public void setSportMode(byte sportMode, int age, byte sex, double height, double weight) {
    	byte[] cmd = mMessageHandler.cmdSetSportMode(sportMode, age, sex, height, weight);
    	pushToPool(cmd);
    }
    
    public void setSportTargetFromGlobalSportData() {
    	// Passes the minimum speed and minimum incline as the speed and incline targets.
    	setSportTarget(ADSportData.TargetTime, ADSportData.TargetDistance, ADSportData.TargetCalories, ADSportData.TargetHr, ADSportData.MinSpeed, ADSportData.MinIncline, mUserUnit);
    }
    
    public void setSportTarget(int timeMinute, double distance, double calories, int pulse, double speed, int incline, byte unit) {
    	byte[] cmd = mMessageHandler.cmdSetSportTarget(timeMinute, distance, calories, pulse, speed, incline, unit);
    	pushToPool(cmd);
    }
    
    public void sendKeyCommand(byte key_cmd) {
    	byte[] cmd = mMessageHandler.cmdSendKeyCommand(key_cmd);
    	pushToPool(cmd);
    }
    
    public void sendIRouteInfoWithCurrentIncline(int current_incline, double total_distance) {
    	byte[] cmd = mMessageHandler.cmdSendIRouteInfo(current_incline, total_distance);
    	pushToPool(cmd);
    }
    
	public void broadcastNotification(String note) {
		Intent bc = new Intent(note);
		// The notification name becomes the Intent's action. mContext must be set, which the
		// constructor does.
		mContext.sendBroadcast(bc);
	}

	public int getClientIdType() {
		// Keeps the low nibble of the stored id, so 0x13 gives 3.
		return (mClientID & 0x0F);
	}

	public byte getClientID() {
		return mClientID;
	}

	public void setClientID(byte cid) {
		mClientID = cid;
	}

	public byte getMeterID() {
		return mMeterID;
	}
	
	public void setMeterID(byte mid) {
		mMeterID = mid;
	}
}
