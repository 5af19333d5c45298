/*
 * Holds the protocol constants shared by the console handler and ADFunction, plus byte helpers
 * that encode and decode the console's number format. Each request id in the 0xA_ range has its
 * reply id at the same low nibble in the 0xB_ range. Numbers travel as bytes offset by +1, and
 * values over 99 are split into a hundreds byte and a remainder byte; the decode helpers undo both
 * steps. Several status groups reuse the same small numbers and are told apart only by the field
 * they are compared with.
 */
package com.cynovia.cyapi;

public abstract class ADDefines {
	
	/**
	 * Masking with 0xFF leaves 0xF0 unchanged. The cast stores it as the signed byte -16, and that
	 * is the value compared against received bytes.
	 */
	public static final byte MsgStartByte = (byte)(0xFF & 0xF0);
	public static final byte MsgConnectCheck = (byte)(0xFF & 0xA0);
	public static final byte MsgConnectCheckAck = (byte)(0xFF & 0xB0);
	public static final byte MsgMaxInclineMaxSpeed = (byte)(0xFF & 0xA1);
	public static final byte MsgMaxInclineMaxSpeedAck = (byte)(0xFF & 0xB1);
	public static final byte MsgSportData = (byte)(0xFF & 0xA2);
	public static final byte MsgSportDataAck = (byte)(0xFF & 0xB2);
	public static final byte MsgSportMode = (byte)(0xFF & 0xA3);
	public static final byte MsgSportModeAck = (byte)(0xFF & 0xB3);
	public static final byte MsgSportTarget = (byte)(0xFF & 0xA4);
	public static final byte MsgSportTargetAck = (byte)(0xFF & 0xB4);
	public static final byte MsgKeyCmd = (byte)(0xFF & 0xA5);
	public static final byte MsgKeyCmdAck = (byte)(0xFF & 0xB5);
	public static final byte MsgIRouteInfo = (byte)(0xFF & 0xAE);
	public static final byte MsgIRouteInfoAck = (byte)(0xFF & 0xBE);
	public static final byte MsgErrorMessage = (byte)(0xFF & 0xBD);
	public static final byte MsgClientIdError = (byte)(0xFF & 0xB7);
	
	public static final byte CYUnitKm = 0;
	public static final byte CYUnitMi = 1;
	
	public static final byte CmdKeyCommandStart = 1;
	public static final byte CmdKeyCommandStop = 2;
	public static final byte CmdKeyCommandPause = 4;
	public static final byte CmdKeyCommandTotalReset = 3;
	
	public static final byte ProtocolTypeDknRoute1 = 3;
	public static final byte ProtocolTypeDknRoute2 = 19;
	/**
	 * Not final, so it can be switched at run time. It starts as the first route type, 3.
	 */
	public static byte ProtocolTypeDknRoute = ProtocolTypeDknRoute1;
	
	public static final byte CryptMessage = (byte)(0xFF & 0xE0);
	
	public static final byte UserInfoSexMale = 0;
	public static final byte UserInfoSexFemale = 1;
	
	public static final byte CYSportDataLoadStatusFinished = 1;
	public static final byte CYSportDataLoadStatusUnfinishe = 2;
	public static final byte CYSportStatusStop = 1;
	public static final byte CYSportStatusStart = 2;
	public static final byte CYSportStatusPause = 3;
	public static final byte CYSportStatusNone = 0;
	
	public static final byte CYSportModeManual = 0;
	public static final byte CYSportModeProgram = 1;
	public static final byte CYSportModeCarido = 2;
	public static final byte CYSportModeIRoute = 3;
	public static final byte CYSportModeUnknown = 15;
	
	public static final byte CYSportStatusRestNow = 1;
	public static final byte CYSportStatusRestNotReady = 2;
	public static final byte CYSportStatusActionCountdown = 1;
	public static final byte CYSportStatusActionWarmup = 2;
	public static final byte CYSportStatusActionGeneral = 3;
	
	/**
	 * These share the values 1 and 2 with Opening and Open below. ADFunction's single connection
	 * status field is compared against both groups.
	 */
	public static final byte CYConnectInitialize = 1;
	public static final byte CYConnectInitialized = 2;
	public static final byte CYConnectionStatusError = 3;
	public static final byte CYConnectionStatusIdError = 4;
	public static final byte CYConnectionStatusError1 = 5;
	public static final byte CYConnectionStatusError2 = 6;
	public static final byte CYConnectionStatusError3 = 7;
	public static final byte CYConnectionStatusError4 = 8;
	public static final byte CYConnectionStatusError5 = 9;
	public static final byte CYConnectionStatusError6 = 10;
	public static final byte CYConnectionStatusError8 = 11;
	public static final byte CYConnectionStatusNotOpen = 0;
	public static final byte CYConnectionStatusOpening = 1;
	public static final byte CYConnectionStatusOpen = 2;
	
	public static final byte ErrorE02 = (byte)0x01;
	public static final byte ErrorE03 = (byte)0x02;
	public static final byte ErrorE04 = (byte)0x03;
	public static final byte ErrorE05 = (byte)0x04;
	public static final byte ErrorE06 = (byte)0x05;
	public static final byte ErrorE08 = (byte)0x06;
	public static final byte ErrorE01 = (byte)0x07;
	public static final byte ErrorSafetyKey = (byte)0x08;
	
	public static final int InclineModeNone = 0;
	public static final int InclineModeHas = 1;
	public static final int InclineModeLeveless = 2;	
	
	/**
	 * Reads a byte as 0 to 255, so (byte) 0xF0 gives 240 and not -16.
	 */
	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}
	
	public static byte intToByte(int i) {
		return (byte)(i & 0xFF);
	}
	
	/**
	 * Adds the +1 offset used on every id and number sent, wrapping in byte range: 0 becomes 0x01
	 * and 0xFF becomes 0x00.
	 */
	public byte payload(byte b) {
		return (byte)(b + 1);
	}
	
	public byte unpayload(byte b) {
		return (byte)(b - 1);
	}
	
	/**
	 * Removes the offset and widens the signed byte to int, so raw 0x01 gives 0 and raw 0x65 gives
	 * 100.
	 */
	public int cyPayloadToInt(byte b) {
		return unpayload(b);
	}
	
	/**
	 * Example: high 0x02 and low 0x38 give 1 * 100 + 55 = 155.
	 */
	public int cyPayloadToInt(byte high, byte low) {
		int h = cyPayloadToInt(high);
		int l = cyPayloadToInt(low);
		return h*100+l;
	}
	
	public double cyPayloadToDouble(byte b) {
		return cyPayloadToInt(b);
	}
	
	public double cyPayloadToDouble(byte high, byte low) {
		return cyPayloadToInt(high, low);
	}
	
	/**
	 * Example: 1234 gives 12, sent as 13. The & 0xFF keeps only the low 8 bits of the quotient, so
	 * quotients of 256 or more wrap.
	 */
	public byte cyPayloadHigh(int value) {
		int tmp = (value / 100) & 0xFF;
		return payload(intToByte(tmp));
	}
	
	/**
	 * Example: 1234 gives 34, sent as 35.
	 */
	public byte cyPayloadLow(int value) {
		int tmp = (value % 100) & 0xFF;
		return payload(intToByte(tmp));
	}
	
	/**
	 * Writes two uppercase hex digits per byte with no separator, so {0xF0, 0x05} gives "F005" and
	 * an empty array gives an empty string.
	 */
	public static String BytesToHexString(byte[] b) {
		String ret = "";
		for(int i = 0; i < b.length; ++i) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if(hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}
	
	public static String ByteToHexString(byte b) {
		String ret = "";
		String hex = Integer.toHexString(b & 0xFF);
		if(hex.length() == 1) {
			hex = '0' + hex;
		}
		ret += hex.toUpperCase();
		return ret;
	}
}
