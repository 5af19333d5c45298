/*
 * Builds command frames for devices whose client ID is one of the route protocol types, and turns
 * their replies into shared state and notifications. Each cmd method reads the current client and
 * meter IDs from ADFunction and lays out the start byte, command byte, both IDs, any payload bytes
 * and a trailing checksum. recognizeResponse classifies a buffer by its first two bytes.
 * handleMessage dispatches on the second byte to update ADSportData's static fields, the
 * connection status and the polling flag. iManualPause ties the key commands to how later stopped
 * readings are reported.
 */
package com.cynovia.cyapi;

import org.apache.http.util.ByteArrayBuffer;

public class ADRouteHandler extends ADDefines implements ADHandler {

	/**
	 * 功能类暨影响类
	 */
	ADFunction mFunctoin = null;
	
	/**
	 * 手动暂停状态
	 */
	int iManualPause = 0;
	
	/**
	 * 建构子
	 * @param function 功能类暨影响类
	 */
	public ADRouteHandler(ADFunction function) {
		mFunctoin = function;
		iManualPause = 0;
	}
	
	/**
	 * 连接检测命令
	 */
    public byte[] cmdConnectionCheck() {
		// The IDs are fetched on every call, so each frame carries whatever IDs were last stored,
		// including ones adopted from a connect-check or client-ID-error reply.
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		// Worked example: client 1 and meter 2 give 0 - 16 - 96 + 3 = -109, which masks to 147 and
		// is stored as byte -109.
		byte checksum = (byte)((0 - 0x10 - 0x60 + client + meter) & 0xFF);

		byte data[] = new byte[] { MsgStartByte, MsgConnectCheck, client, meter, checksum };
		
		return data;
    }
    
    /**
     * 获取最大速度和最大坡度命令
     */
    public byte[] cmdGetMaxInclineMaxSpeed() {
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		// This uses the connection-check layout with its own fixed constant in the checksum.
		byte checksum = (byte)((0 - 0x10 - 0x5F + client + meter) & 0xFF);

		byte data[] = new byte[] { MsgStartByte, MsgMaxInclineMaxSpeed, client, meter, checksum };
		
		return data;
    }

    /**
     * 读取运动资料命令
     */
    public byte[] cmdGetSportData() {
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		byte checksum = (byte)((0 - 0x10 - 0x5E + client + meter) & 0xFF);

		byte data[] = new byte[] { MsgStartByte, MsgSportData, client, meter, checksum };
		
		return data;
    }
    
    /**
     * 设置运动参数命令
     */
    public byte[] cmdSetSportMode(byte training_type, int age, byte sex, double height, double weight) {
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		// Weight is truncated toward zero, so 72.8 is sent as 72.
		int we = (int)weight;

		ByteArrayBuffer bab = new ByteArrayBuffer(20);  
		bab.append(MsgStartByte);
		bab.append(MsgSportMode);
		bab.append(client);
		bab.append(meter);
		bab.append(cyPayloadLow(training_type));
		bab.append(cyPayloadHigh(we));
		bab.append(cyPayloadLow(we));
		
		int checksum = 0;
		
		// The sum covers every byte already in the buffer, start and command bytes included, and
		// it runs before the checksum is appended. ByteArrayBuffer.byteAt returns each byte
		// sign-extended to int before intToByte narrows the total.
		for(int i = 0; i < bab.length(); i++) {
			checksum += bab.byteAt(i);
		}
		
		byte cs = intToByte(checksum);
		bab.append(cs);
		
		byte[] data = bab.toByteArray();

		return data;
    }
    
    /**
     * 设置目标命令
     * @param minute			训练时间(min)
     * @param distance			距离目标需要跑的距离
     * @param calories			卡路里(Kcal)
     * @param pulse				脉搏
     * @param speed				速度(km/h)
     * @param incline			坡度
     * @param unit				单位
     * @return					设置目标命令字节数组
     */
    public byte[] cmdSetSportTarget(int minute, double distance, double calories, int pulse, double speed, int incline, byte unit) {
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		// Fixed-point scaling, rounded: distance 5.257 becomes 526, calories 12.34 becomes 123 and
		// speed 8.56 becomes 86. B2 handling divides distance by 100 and speed by 10 to match.
		int dis = (int)Math.round(100 * distance);
		int cal = (int)Math.round(10 * calories);
		int spd = (int)Math.round(10 * speed);

		ByteArrayBuffer bab = new ByteArrayBuffer(20);  
		bab.append(MsgStartByte);
		bab.append(MsgSportTarget);
		bab.append(client);
		bab.append(meter);
		// Minute, incline and unit get one cyPayloadLow byte each. Distance, calories, pulse and
		// speed each take a high and low pair.
		bab.append(cyPayloadLow(minute));
		bab.append(cyPayloadHigh(dis));
		bab.append(cyPayloadLow(dis));
		bab.append(cyPayloadHigh(cal));
		bab.append(cyPayloadLow(cal));
		bab.append(cyPayloadHigh(pulse));
		bab.append(cyPayloadLow(pulse));
		bab.append(cyPayloadHigh(spd));
		bab.append(cyPayloadLow(spd));
		bab.append(cyPayloadLow(incline));
		bab.append(cyPayloadLow(unit));
		
		int checksum = 0;
		
		// This is the same running-sum checksum as cmdSetSportMode, taken over all fifteen bytes
		// before it.
		for(int i = 0; i < bab.length(); i++) {
			checksum += bab.byteAt(i);
		}
		
		byte cs = intToByte(checksum);
		bab.append(cs);

		byte[] data = bab.toByteArray();
        
		return data;
    }
    
    /**
     * 按键命令
     */
    public byte[] cmdSendKeyCommand(byte key_id) {
    	// The key chosen here decides how handleMessage reports later readings with status1 of 0.
    	// With 0x04, MAX_VALUE keeps every such reading a Pause. With 0x02, the next one is a
    	// Stop. Any other key sets 2, so two readings report Pause before the third reports Stop.
    	// This runs before the frame is built, whether or not the frame is ever sent.
    	if (key_id == 0x04) {
    		iManualPause = Integer.MAX_VALUE;
    	} else if (key_id == 0x02) {
    		iManualPause = 0;
    	} else {
    		iManualPause = 2;
    	}
    	
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		// Unlike the other fixed frames, the checksum also folds in the key payload byte.
		byte checksum = (byte)((0 - 0x10 - 0x5B + client + meter + cyPayloadLow(key_id)) & 0xFF);

		byte data[] = new byte[] { MsgStartByte, MsgKeyCmd, client, meter, cyPayloadLow(key_id), checksum };
		
		return data;

    }
    
    /**
     * 发送iRoute信息命令
     * @param incline
     * @param distance
     * @return 发送iRoute信息命令字节数组
     */
    public byte[] cmdSendIRouteInfo(int incline, double distance) {
		byte client = payload(mFunctoin.getClientID());
		byte meter = payload(mFunctoin.getMeterID());
		
		// Distance is truncated, not rounded as in cmdSetSportTarget, so 1.239 becomes 123.
		int dis = (int)(100 * distance);

		ByteArrayBuffer bab = new ByteArrayBuffer(20);  
		bab.append(MsgStartByte);
		bab.append(MsgIRouteInfo);
		bab.append(client);
		bab.append(meter);
		bab.append(cyPayloadLow(incline));
		bab.append(cyPayloadHigh(dis));
		bab.append(cyPayloadLow(dis));
		
		int checksum = 0;
		
		for(int i = 0; i < bab.length(); i++) {
			checksum = checksum + bab.byteAt(i);
		}
		
		byte cs = intToByte(checksum);
		bab.append(cs);

		byte[] data = bab.toByteArray();
        
		return data;
    }

    /**
     * 辨认回应资料
     * @param received signal data
     * @return Exception code or Recognize result
     */
    public int recognizeResponse(byte[] received) {
    	// This returns -1 for null or a buffer shorter than two bytes. It returns 0 when the start
    	// byte or the command byte matches nothing, and otherwise a fixed positive value per
    	// acknowledgement type.
    	int ret = -1;

		if (received == null || received.length < 2)
			return ret;
		
		byte starter = received[0];
		byte cmd_id = received[1];

		ret = 0;
		if (starter == MsgStartByte) {
			if (cmd_id == MsgConnectCheckAck) { // F0 B0
				ret = 5;
			} else if (cmd_id == MsgMaxInclineMaxSpeedAck) { // F0 B1
				ret = 7;
			} else if (cmd_id == MsgSportDataAck) { // F0 B2
				// handleMessage reads this reply up to index 16.
				ret = 18;
			} else if (cmd_id == MsgSportModeAck) { // F0 B3
				ret = 8;
			} else if (cmd_id == MsgSportTargetAck) { // F0 B4
				ret = 16;
			} else if (cmd_id == MsgKeyCmdAck) { // F0 B5
				// The key acknowledgement, client ID error and error message replies all yield 6.
				ret = 6;
			} else if (cmd_id == MsgClientIdError) { // F0 B7
				ret = 6;
			} else if (cmd_id == MsgErrorMessage) { // F0 BD
				ret = 6;
			} else if (cmd_id == MsgIRouteInfoAck) { // F0 BE
				ret = 8;
			}
		}

		return ret;
    }

    /**
     * There is no null or length check: data[1] picks the case, and the reads below go up to index
     * 16 for sport data. A command byte with no case does nothing.
     */
    public void handleMessage(byte[] data) {
		switch (data[1]) {
		case MsgConnectCheckAck:
			// Only NotOpen moves to Opening. Every other status is left as it is.
			if (mFunctoin.getConnectionStatus() == CYConnectionStatusNotOpen)
				mFunctoin.setConnectionStatus(CYConnectionStatusOpening);

			// MaxIncline stays below 2 until a max speed reply stores a larger value, and
			// clearForReconnect resets it to 0. Until then, each connect-check reply re-adopts the
			// IDs and reruns the reset and max-value request. After that, these replies only touch
			// the status.
			if (ADSportData.MaxIncline < 2) {
				int client_id = cyPayloadToInt(data[2]);
				int meter_id = cyPayloadToInt(data[3]);
			
				mFunctoin.setClientID((byte)client_id);
				mFunctoin.setMeterID((byte)meter_id);
				
				mFunctoin.sendKeyCommand(CmdKeyCommandTotalReset);
				mFunctoin.getMaxInclineMaxSpeed();
			}

			break;
			
		case MsgMaxInclineMaxSpeedAck:
				// Max speed is read from index 4 and max incline from index 5, one byte each. The
				// minimum incline is forced back to 0.
				int max_speed = cyPayloadToInt(data[4]);
				int max_incline = cyPayloadToInt(data[5]);

				ADSportData.MinIncline = 0;
				ADSportData.MaxIncline = max_incline;
				ADSportData.MaxSpeed = max_speed;
				
				mFunctoin.setConnectionStatus(CYConnectInitialized);
				mFunctoin.broadcastNotification(ADNotification.CYReadyForTrainingNotification);
			break;
			
		case MsgSportDataAck:
			boolean b_status_changed = false;
			// (1,1) maps to Start and (1,0) to Pause. A status1 of 0 maps to Pause or Stop
			// depending on iManualPause, and any other combination stays None.
			int status1 = cyPayloadToInt(data[15]);
			int status2 = cyPayloadToInt(data[16]);
			
			int status = CYSportStatusNone;
			if (status1 == 1 && status2 == 1) {
				status = CYSportStatusStart;
			} else if (status1 == 1 && status2 == 0) {
				status = CYSportStatusPause;
			} else if (status1 == 0) {
				if (iManualPause > 0) {
					status = CYSportStatusPause;
				} else {
					status = CYSportStatusStop;
				}
				// The counter drops on every stopped reading. After key 2 it goes 2, 1, 0, so the
				// readings are Pause, Pause, Stop. It keeps falling below zero afterwards.
				iManualPause--;
			}
			
			// This is compared before setSportStatus runs, so it is checked against the previously
			// stored status.
			if (status != ADSportData.Status ) {
				b_status_changed = true;
			}
			
			mFunctoin.setSportStatus(status);
			
			// The test reads ADSportData.Status after setSportStatus. When the new status is a
			// Stop, speed is zeroed and polling is turned off, while the other readings keep their
			// last values.
			if (b_status_changed && ADSportData.Status == CYSportStatusStop) {
				ADSportData.Speed = 0.0;
				mFunctoin.broadcastNotification(ADNotification.CYSportStatusChangedNotification);
				mFunctoin.bShouldGetSportData = false;
			} else {
				// The byte layout is: seconds at 4, minutes at 5, distance 6-7, calories 8-9,
				// pulse 10-11, speed 12-13 and incline 14. The status broadcast goes out before
				// the data broadcast.
				ADSportData.TimeSecond = cyPayloadToInt(data[4]);
				ADSportData.TimeMinute = cyPayloadToInt(data[5]);
				ADSportData.Distance = cyPayloadToDouble(data[6], data[7]) / 100;
				ADSportData.Calories = cyPayloadToDouble(data[8], data[9]);
				ADSportData.Pulse = cyPayloadToInt(data[10], data[11]);
				ADSportData.Speed = cyPayloadToDouble(data[12], data[13]) / 10;
				ADSportData.Incline = cyPayloadToInt(data[14]);

				if (b_status_changed)
					mFunctoin.broadcastNotification(ADNotification.CYSportStatusChangedNotification);
				mFunctoin.broadcastNotification(ADNotification.CYSportDataChangedNotification);
			}
			
			break;
			
		case MsgSportModeAck:
			mFunctoin.broadcastNotification(ADNotification.CYLoadingTickNotification);
			break;

		case MsgSportTargetAck:
			mFunctoin.broadcastNotification(ADNotification.CYWaitingForStartBtnNotification);
			break;

        case MsgKeyCmdAck:
        	int cmd = cyPayloadToInt(data[4]);
        	// Only an echoed Start key turns polling on. The stop branch above turns it off.
        	if (cmd == CmdKeyCommandStart) {
        		mFunctoin.bShouldGetSportData = true;
        	}
            break;

		case MsgClientIdError:
			{
				// The IDs are adopted from every such reply, but the error byte is checked only
				// while the status is CYConnectInitialize. Codes other than 1 and 2 leave the
				// connection alone.
				int client_id = cyPayloadToInt(data[2]);
				int meter_id = cyPayloadToInt(data[3]);

				mFunctoin.setClientID((byte)client_id);
				mFunctoin.setMeterID((byte)meter_id);
				
				if (mFunctoin.getConnectionStatus() == CYConnectInitialize) {
					int error = cyPayloadToInt(data[4]);

					if (error == 1) {
						mFunctoin.disconnect();
						mFunctoin.setConnectionStatus(CYConnectionStatusError2);
					} else if (error == 2) {
						mFunctoin.disconnect();
						mFunctoin.setConnectionStatus(CYConnectionStatusError5);
					}
				}
			}
			break;

		case MsgErrorMessage:
			int error_code = cyPayloadToInt(data[4]);;
			
			// Each E code sets its own status, disconnects and broadcasts. A safety key error only
			// broadcasts and stays connected. Codes not listed are ignored.
			switch (error_code) {
			case ErrorE02:
				mFunctoin.setConnectionStatus(CYConnectionStatusError2);
				mFunctoin.disconnect();	
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;
				
			case ErrorE03:
				mFunctoin.setConnectionStatus(CYConnectionStatusError3);
				mFunctoin.disconnect();
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;
				
			case ErrorE04:
				mFunctoin.setConnectionStatus(CYConnectionStatusError4);
				mFunctoin.disconnect();
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;
				
			case ErrorE05:
				mFunctoin.setConnectionStatus(CYConnectionStatusError5);
				mFunctoin.disconnect();
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;
				
			case ErrorE06:
				mFunctoin.setConnectionStatus(CYConnectionStatusError6);
				mFunctoin.disconnect();
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;
				
			case ErrorE08:
				mFunctoin.setConnectionStatus(CYConnectionStatusError8);
				mFunctoin.disconnect();
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;
				
			case ErrorE01:
				mFunctoin.setConnectionStatus(CYConnectionStatusError1);
				mFunctoin.disconnect();
				mFunctoin.broadcastNotification(ADNotification.CYConnectionStatusChangedNotification);
				break;

			case ErrorSafetyKey:
				mFunctoin.broadcastNotification(ADNotification.CYSpecialMessageSafeKeyError);
				break;

			}
			break;
			
		case MsgIRouteInfoAck:
			int iPulseRegister = cyPayloadToInt(data[4]);
			double dDistance = cyPayloadToDouble(data[5], data[6]) / 100;
			
			break;
		}
    }
}
