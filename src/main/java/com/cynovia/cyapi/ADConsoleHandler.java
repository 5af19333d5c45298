/*
 * Builds the request frames sent to the fitness console and acts on the replies it sends back,
 * with ADFunction supplying the client and meter ids and receiving the results. Each request is a
 * start byte, a message id, the two ids, any payload bytes and a checksum byte that is the low 8
 * bits of the sum of all earlier bytes. recognizeResponse tells the framing code how long a reply
 * with a given id is. handleMessage then takes one complete reply and updates connection and sport
 * status, writes into ADSportData, queues follow-up commands and broadcasts notifications. A pause
 * key sets a flag here, and later sport-data replies read it.
 */
package com.cynovia.cyapi;

import org.apache.http.util.ByteArrayBuffer;

public class ADConsoleHandler extends ADDefines implements ADHandler {
	ADFunction mFunctoin;
	/**
	 * Set when the last key command built was Pause. While it is set, sport-data replies report
	 * Pause instead of the status byte the console sent.
	 */
	boolean bManualPause;
	
	public ADConsoleHandler(ADFunction function) {
		mFunctoin = function;
		bManualPause = false;
	}
	
	public byte[] cmdConnectionCheck() {
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		// Example with the default ids 0x03 and 0x00, which payload turns into 4 and 1: 0xF0 +
		// 0xA0 + 4 + 1 = 405, and 405 & 0xFF = 0x95.
		byte checksum = (byte) ((MsgStartByte + MsgConnectCheck + client_id + meter_id) & 0xFF);
		return new byte[] {MsgStartByte, MsgConnectCheck, client_id, meter_id, checksum};				
	}
	
	public byte[] cmdGetMaxInclineMaxSpeed() {
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		byte checksum = (byte) ((MsgStartByte + MsgMaxInclineMaxSpeed + client_id + meter_id) & 0xFF);
		return new byte[] {MsgStartByte, MsgMaxInclineMaxSpeed, client_id, meter_id, checksum};				
	}
	
	public byte[] cmdGetSportData() {
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		byte checksum = (byte) ((MsgStartByte + MsgSportData + client_id + meter_id) & 0xFF);
		return new byte[] {MsgStartByte, MsgSportData, client_id, meter_id, checksum};				
	}

	public byte[] cmdSetSportMode(byte sportMode, int age, byte sex, double height, double weight) {
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		ByteArrayBuffer bab = new ByteArrayBuffer(20);
		bab.append(MsgStartByte);
		bab.append(MsgSportMode);
		bab.append(client_id);
		bab.append(meter_id);
		// The only payload byte is cyPayloadLow(0), raw 0x01, for any arguments.
		bab.append(cyPayloadLow(0));
		int checksum = 0;
		// Summing the signed bytes gives the same low 8 bits as summing them unsigned, so
		// intToByte yields the same checksum as the masked sums in the five-byte commands.
		for(int i = 0; i < bab.length(); ++i) {
			checksum += bab.byteAt(i);
		}
		byte cs = intToByte(checksum);
		bab.append(cs);
		byte[] data = bab.toByteArray(); 
		return data;
	}

	public byte[] cmdSetSportTarget(int minute, double distance, double calories,
			int pulse, double speed, int incline, byte unit) {
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		// Distance and calories travel as fixed-point integers split into a hundreds byte and a
		// remainder byte. For example, 12.34 becomes 1234 and is sent as 13 then 35 after the +1
		// offset, and 250.5 calories becomes 2505 and is sent as 26 then 6.
		int dis = (int)Math.round(distance * 100);
		int cal = (int)Math.round(calories * 10);
		int watt = 0;
		ByteArrayBuffer bab = new ByteArrayBuffer(20);
		bab.append(MsgStartByte);
		bab.append(MsgSportTarget);
		bab.append(client_id);
		bab.append(meter_id);
		// Only minute % 100 fits this single byte, so 125 minutes goes out as 25, raw 26.
		bab.append(cyPayloadLow(minute));
		bab.append(cyPayloadHigh(dis));
		bab.append(cyPayloadLow(dis));
		bab.append(cyPayloadHigh(cal));
		bab.append(cyPayloadLow(cal));
		bab.append(cyPayloadHigh(pulse));
		bab.append(cyPayloadLow(pulse));
		bab.append(cyPayloadHigh(watt));
		bab.append(cyPayloadLow(watt));
		bab.append(cyPayloadLow(unit));
		int checksum = 0;
		for(int i = 0; i < bab.length(); ++i) {
			checksum += bab.byteAt(i);
		}
		byte cs = intToByte(checksum);
		bab.append(cs);
		byte[] data = bab.toByteArray();
		return data;
	}

	public byte[] cmdSendKeyCommand(byte cmd) {
		// Pause goes to the console as Stop, and the flag records that this stop was meant as a
		// pause so sport-data replies can tell the two apart. Any other key clears the flag.
		Byte modified_cmd = cmd;
		if(modified_cmd.byteValue() == CmdKeyCommandPause) {
			bManualPause = true;
			modified_cmd = CmdKeyCommandStop;
		} else {
			bManualPause = false;
		}
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		// For Pause the key byte is cyPayloadLow(2) = 3.
		byte checksum = (byte) ((MsgStartByte + MsgKeyCmd + client_id + meter_id + cyPayloadLow(modified_cmd)) & 0xFF);
		return new byte[] {MsgStartByte, MsgKeyCmd, client_id, meter_id, cyPayloadLow(modified_cmd), checksum};
	}

	public byte[] cmdSendIRouteInfo(int current_incline, double total_distance) {
		byte msg_id = (byte) 0xA6;
		byte client_id = payload(mFunctoin.getClientID());
		byte meter_id = payload(mFunctoin.getMeterID());
		ByteArrayBuffer bab = new ByteArrayBuffer(20);
		bab.append(MsgStartByte);
		bab.append(msg_id);
		bab.append(client_id);
		bab.append(meter_id);
		// The frame holds the four header bytes, one byte of current_incline % 100 with the
		// offset, and the checksum, under message id 0xA6.
		bab.append(cyPayloadLow(current_incline));
		int checksum = 0;
		for(int i = 0; i < bab.length(); ++i) {
			checksum += bab.byteAt(i);
		}
		byte cs = intToByte(checksum);
		bab.append(cs);
		byte[] data = bab.toByteArray(); 
		return data;
	}

	/**
	 * Returns the full length of the reply whose id sits at index 1, counting the start byte and
	 * checksum. It returns 0 when the first byte is not the start byte or the id is not listed,
	 * and -1 for null or fewer than two bytes. handleReadData drops one byte on any result of 0 or
	 * less, and waits for more data while the buffer is shorter than the result.
	 */
	public int recognizeResponse(byte[] received) {
		if((received == null) || (received.length < 2)) {
			return -1;
		}
		byte starter = received[0];
		byte cmd_id = received[1];
		if(starter != MsgStartByte) {
			return 0;
		}
		if(cmd_id == MsgConnectCheckAck) {
			return 5;
		} else if(cmd_id == MsgMaxInclineMaxSpeedAck) {
			return 6;
		} else if(cmd_id == MsgSportDataAck) {
			return 21;
		} else if(cmd_id == MsgSportModeAck) {
			return 6;
		} else if(cmd_id == MsgSportTargetAck) {
			return 15	;
		} else if(cmd_id == MsgKeyCmdAck) {
			return 6;
		} else if(cmd_id == (byte) 0xB6) {
			return 6;
		} else if(cmd_id == MsgClientIdError) {
			return 6;
		} else if(cmd_id == (byte) 0xB8) {
			return 7;
		} else if(cmd_id == (byte) 0xB9) {
			return 25;
		} else {
			return 0;
		}
	}

	/**
	 * Expects one complete frame of the length recognizeResponse gives for its id. The fixed
	 * indices below rely on that length; for example, a sport-data reply has 21 bytes and indices
	 * up to 19 are read.
	 */
	public void handleMessage(byte[] data) {
		byte cmd_id = data[1];
		switch(cmd_id) {
		case MsgConnectCheckAck: {
			// Opening has the same value as CYConnectInitialize, so after this step pushToPool
			// accepts the reset and max-incline requests queued just below.
			if(mFunctoin.getConnectionStatus() == CYConnectionStatusNotOpen) {
				mFunctoin.setConnectionStatus(CYConnectionStatusOpening);
			}
			// Until a max-incline reply has stored 2 or more, each connection ack adopts the ids
			// the console returns. It then queues a total reset followed by a max-incline request.
			// The ids are stored with the offset removed, and each command builder adds it back.
			if(ADSportData.MaxIncline < 2) {
				int client_id = cyPayloadToInt(data[2]);
				int meter_id = cyPayloadToInt(data[3]);
				mFunctoin.setClientID((byte)client_id);
				mFunctoin.setMeterID((byte)meter_id);
				mFunctoin.sendKeyCommand(CmdKeyCommandTotalReset);
				mFunctoin.getMaxInclineMaxSpeed();
			}
			break;
		}
		case MsgMaxInclineMaxSpeedAck: {
			// Only the max incline comes from the reply. The minimum incline and max speed are
			// fixed at 1 and 99. The status becomes initialized, so the pool keeps accepting
			// commands.
			int max_incline = cyPayloadToInt(data[4]);
			ADSportData.MinIncline = 1;
			ADSportData.MaxIncline = max_incline;
			ADSportData.MaxSpeed = 99;
			mFunctoin.setConnectionStatus(CYConnectInitialized);
			mFunctoin.broadcastNotification("CYReadyForTrainingNotification");
			break;
		}
		case MsgSportDataAck: {
			boolean b_status_changed = false;
			// A raw status byte of 2 means running, and any other value is read as stopped; the
			// manual-pause flag overrides both.
			Byte status = ((data[19] - 1) == 1)?CYSportStatusStart:CYSportStatusStop;
			if(bManualPause) {
				status = CYSportStatusPause;
			}
			if(status.byteValue() != ADSportData.Status) {
				b_status_changed = true;
			}
			// setSportStatus also writes ADSportData.Status. The checks below therefore see the
			// new status, while b_status_changed holds the comparison with the old one.
			mFunctoin.setSportStatus(status.byteValue());
			// A change to Stop zeroes the speed and ends sport-data polling in commandLoop. It
			// leaves without the data-changed broadcast.
			if(b_status_changed && (ADSportData.Status == CYSportStatusStop)) {
				ADSportData.Speed = 0.0d;
				mFunctoin.broadcastNotification("CYSportStatusChangedNotification");
				mFunctoin.bShouldGetSportData = false;
				break;
			}
			// Fields are refreshed only while running. Under Pause the old values stay, but
			// listeners still get the data-changed broadcast. Example: speed bytes 0x02 and 0x38
			// decode to 1 * 100 + 55 = 155, stored as 15.5.
			if(ADSportData.Status == CYSportStatusStart) {
				ADSportData.TimeMinute = cyPayloadToInt(data[4]);
				ADSportData.TimeSecond = cyPayloadToInt(data[5]);
				ADSportData.Speed = cyPayloadToDouble(data[6], data[7])/10;
				ADSportData.Distance = cyPayloadToDouble(data[10], data[11])/10;
				ADSportData.Calories = cyPayloadToDouble(data[12], data[13]);
				ADSportData.Incline = cyPayloadToInt(data[18]);
				ADSportData.Pulse = cyPayloadToInt(data[14], data[15]);
				ADSportData.Rpm = cyPayloadToInt(data[8], data[9]);
				ADSportData.Watt = cyPayloadToDouble(data[16], data[17])/10;
			}
			if(b_status_changed) {
				mFunctoin.broadcastNotification("CYSportStatusChangedNotification");
			}
			mFunctoin.broadcastNotification("CYSportDataChangedNotification");
			break;
		}
		case MsgSportModeAck:
			mFunctoin.broadcastNotification("CYLoadingTickNotification");
			break;
		case MsgSportTargetAck:
			mFunctoin.broadcastNotification("CYWaitingForStartBtnNotification");
			break;
		case MsgKeyCmdAck: {
			int cmd = cyPayloadToInt(data[4]);
			// The console echoes the key, and an acknowledged Start turns on sport-data polling in
			// commandLoop.
			if(cmd == CmdKeyCommandStart) {
				mFunctoin.bShouldGetSportData = true;
			}
			break;
		}
		case MsgClientIdError: {
			int client_id = cyPayloadToInt(data[2]);
			int meter_id = cyPayloadToInt(data[3]);
			mFunctoin.setClientID((byte)client_id);
			mFunctoin.setMeterID((byte)meter_id);
			// The ids are adopted in every case, but the error code is acted on only while the
			// status is 1, which is both Initialize and Opening. Codes other than 1 and 2 are
			// ignored.
			if(mFunctoin.getConnectionStatus() != CYConnectInitialize) {
				break;
			}
			int error = cyPayloadToInt(data[4]);
			if(error == 1) {
				// disconnect stops the timer and resets the status without a broadcast. The error
				// status set next is therefore what stays and what listeners are told about.
				mFunctoin.disconnect();
				mFunctoin.setConnectionStatus(CYConnectionStatusError2);
			} else if(error == 2) {
				mFunctoin.disconnect();
				mFunctoin.setConnectionStatus(CYConnectionStatusError5);
			}
			break;
		}
		default:
			break;
		}
	}	
}
