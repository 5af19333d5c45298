/*
 * Exercises the console link library without a device. It builds command frames from
 * ADRouteHandler and ADConsoleHandler and compares them byte for byte. It feeds response frames
 * through ADFunction.handleReadData or a handler's handleMessage, then checks the static
 * ADSportData fields, the connection status, the static frame pool ADFunction.mPool and the
 * broadcast actions Robolectric records. The ids, the pool and ADSportData are static, so reset
 * restores them before every test. broadcasts() drains the recorded intents so each assertion sees
 * only what the step just sent. Response frames come from frame(), which follows the same plus-one
 * and checksum rule as the expected command bytes.
 */
package com.cynovia.cyapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLibraryTest {

	private Application app;
	/**
	 * Rebuilt in reset for every test; the handlers built from it share its client id, meter id
	 * and connection status.
	 */
	private ADFunction f;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		// Client id 3 and meter id 0 are what the route frames below expect; they go out as 04 and
		// 01.
		ADFunction.mClientID = 3;
		ADFunction.mMeterID = 0;
		// mPool is static and would keep frames from the previous test; the queueing test counts
		// its size from zero.
		ADFunction.mPool.clear();
		f = new ADFunction(app);
		f.setBluetoothService(null);
		// ADSportData is static, so it is cleared both ways and Status is set to 0; otherwise
		// values left by one test could satisfy another test's assertions.
		ADSportData.clear();
		ADSportData.clearForReconnect();
		ADSportData.Status = 0;
		// Drops broadcasts sent while building f, so the first broadcasts() call in a test returns
		// only that test's actions.
		broadcasts();
	}

	@Test
	public void bothHandlersBuildFramesWithPayloadPlusOneAndSummedChecksum() {
		ADRouteHandler route = new ADRouteHandler(f);
		// Worked checksum: F0 + A0 + 04 + 01 = 0x195, whose low byte 95 ends the frame; 04 and 01
		// are client id 3 and meter id 0, each plus one.
		assertArrayEquals(hex("F0 A0 04 01 95"), route.cmdConnectionCheck());
		assertArrayEquals(hex("F0 A1 04 01 96"), route.cmdGetMaxInclineMaxSpeed());
		assertArrayEquals(hex("F0 A2 04 01 97"), route.cmdGetSportData());
		assertArrayEquals(hex("F0 A3 04 01 04 01 49 E6"), route.cmdSetSportMode((byte) 3, 25, (byte) 0, 160, 72.9));
		assertArrayEquals(hex("F0 A4 04 01 1F 06 1A 02 18 02 29 01 56 04 01 79"),
				route.cmdSetSportTarget(30, 5.25, 12.3, 140, 8.5, 3, ADDefines.CYUnitKm));
		assertArrayEquals(hex("F0 A5 04 01 05 9F"), route.cmdSendKeyCommand(ADDefines.CmdKeyCommandPause));
		// The expected bytes 08 02 33 are 7+1, 1+1 and 50+1; the checksum is F0+AE+04+01+08+02+33
		// = 0x1E0, low byte E0.
		assertArrayEquals(hex("F0 AE 04 01 08 02 33 E0"), route.cmdSendIRouteInfo(7, 1.5));

		// Changing the ids on f changes every later frame: the header becomes 06 03 for client 5
		// and meter 2.
		f.setClientID((byte) 5);
		f.setMeterID((byte) 2);
		ADConsoleHandler console = new ADConsoleHandler(f);
		assertArrayEquals(hex("F0 A0 06 03 99"), console.cmdConnectionCheck());
		assertArrayEquals(hex("F0 A4 06 03 1F 06 1A 02 18 02 29 01 01 01 24"),
				console.cmdSetSportTarget(30, 5.25, 12.3, 140, 8.5, 3, ADDefines.CYUnitKm));
		// The console has no pause key: pause goes out as key 2.
		assertArrayEquals(hex("F0 A5 06 03 03 A1"), console.cmdSendKeyCommand(ADDefines.CmdKeyCommandPause));
		// The console handler sends only the first value, with no distance bytes: F0+A6+06+03+08 =
		// 0x1A7 gives A7.
		assertArrayEquals(hex("F0 A6 06 03 08 A7"), console.cmdSendIRouteInfo(7, 1.5));

		// Client ids 3 and 19 speak the route protocol, any other the console one.
		ADMessageHandler handler = new ADMessageHandler(f);
		int[] ids = {3, 19, 5, 0};
		int[] routeInfo = {0xAE, 0xAE, 0xA6, 0xA6};
		for (int i = 0; i < ids.length; i++) {
			f.setClientID((byte) ids[i]);
			// Index 1 is the command byte; the & 0xFF undoes Java's signed byte, so 0xAE compares
			// as 174 and not as -82.
			assertEquals(routeInfo[i], handler.cmdSendIRouteInfo(1, 1)[1] & 0xFF);
		}
	}

	@Test
	public void recognizeResponseGivesFrameLengthsOrMinusOneOrZero() {
		ADHandler[] handlers = {new ADRouteHandler(f), new ADConsoleHandler(f)};
		int[] ids = {0xB0, 0xB1, 0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xB7, 0xB8, 0xB9, 0xBD, 0xBE, 0xA0};
		// For the handler at the same index, each row gives the frame length recognizeResponse
		// reports for the id in that column, where 0 marks an id the protocol does not know. B2 is
		// 18 bytes on the route side and 21 on the console side, which matches b2 and consoleB2
		// below.
		int[][] lengths = {
				{5, 7, 18, 8, 16, 6, 0, 6, 0, 0, 6, 8, 0},
				{5, 6, 21, 6, 15, 6, 6, 6, 7, 25, 0, 0, 0}};
		for (int h = 0; h < 2; h++) {
			for (int i = 0; i < ids.length; i++) {
				// Only two bytes are passed: the length depends on the start byte and the id
				// alone, not on a complete frame.
				assertEquals(lengths[h][i], handlers[h].recognizeResponse(new byte[] {(byte) 0xF0, (byte) ids[i]}));
			}
			// -1 means too little to decide (null, or the start byte alone); 0 means the first
			// byte is not F0, so no frame can start there.
			assertEquals(-1, handlers[h].recognizeResponse(null));
			assertEquals(-1, handlers[h].recognizeResponse(hex("F0")));
			assertEquals(0, handlers[h].recognizeResponse(hex("00 B0")));
		}
	}

	@Test
	public void handleReadDataSkipsGarbageAndSplitsAndJoinsFrames() {
		// tick is F0 B3 04 01 01 01 01 AC: unset payload bytes are 0+1, and F0+B3+04+01+01+01+01 =
		// 0x1AC.
		byte[] tick = frame(0xB3, 8, 3, 0);
		byte[] waiting = frame(0xB4, 16, 3, 0);
		// Garbage, then a start byte that begins no known frame, then a frame.
		f.handleReadData(concat(hex("01 02 F0 99"), tick));
		// Only one action: the leading 01 02 and the unknown F0 99 pair are dropped before the B3
		// frame is found.
		assertEquals(Arrays.asList("CYLoadingTickNotification"), broadcasts());

		// Two frames in one read are split, and each is handled in order.
		f.handleReadData(concat(tick, waiting));
		assertEquals(Arrays.asList("CYLoadingTickNotification", "CYWaitingForStartBtnNotification"), broadcasts());

		// B1 (limits) over three reads: garbage and the start byte, then the header, then the rest.
		byte[] limits = frame(0xB1, 7, 3, 0, 20, 12);
		// This read ends with a lone start byte F0, which must be kept rather than dropped as
		// garbage for the frame to complete later.
		f.handleReadData(concat(hex("01"), Arrays.copyOfRange(limits, 0, 1)));
		f.handleReadData(Arrays.copyOfRange(limits, 1, 4));
		// With F0 B1 04 01 buffered, the frame is still three bytes short, so nothing is handled
		// yet.
		assertEquals(Collections.emptyList(), broadcasts());
		f.handleReadData(Arrays.copyOfRange(limits, 4, 7));
		// The payload bytes are 20+1 and 12+1, so the stored limits are the bytes minus one.
		assertEquals(12, ADSportData.MaxIncline);
		assertEquals(20, ADSportData.MaxSpeed, 0);
		// Receiving the limits completes the opening: the status moves to 2, and two actions are
		// broadcast in the order asserted.
		assertEquals(2, f.getConnectionStatus());
		assertEquals(Arrays.asList("CYConnectionStatusChangedNotification", "CYReadyForTrainingNotification"), broadcasts());
	}

	@Test
	public void sportDataStatusFollowsTheRunFlagsUnlessAPauseWasSent() {
		ADRouteHandler route = new ADRouteHandler(f);
		// 12:45, 5.25 km, 123 kcal, pulse 140, 8.5 km/h, incline 3, running.
		route.handleMessage(frame(0xB2, 18, 3, 0, 45, 12, 5, 25, 1, 23, 1, 40, 0, 85, 3, 1, 1));
		assertEquals(2, ADSportData.Status);
		assertEquals(12, ADSportData.TimeMinute);
		assertEquals(45, ADSportData.TimeSecond);
		assertEquals(5.25, ADSportData.Distance, 1e-9);
		assertEquals(123, ADSportData.Calories, 1e-9);
		assertEquals(140, ADSportData.Pulse);
		assertEquals(8.5, ADSportData.Speed, 1e-9);
		assertEquals(3, ADSportData.Incline);
		// Flags 1,0 read as 3, the status the console comment below calls Pause.
		route.handleMessage(b2(1, 0));
		assertEquals(3, ADSportData.Status);
		// Set so the test can see that a stopped frame clears it, along with setting Status 1 and
		// Speed 0.
		f.bShouldGetSportData = true;
		route.handleMessage(b2(0, 0));
		assertEquals(1, ADSportData.Status);
		assertEquals(0, ADSportData.Speed, 0);
		assertFalse(f.bShouldGetSportData);

		// Pause: stopped frames read as paused until another key; stop clears it; start gives two.
		route.cmdSendKeyCommand(ADDefines.CmdKeyCommandPause);
		assertEquals(Arrays.asList(3, 3, 3), routeStatuses(route, 3));
		route.cmdSendKeyCommand(ADDefines.CmdKeyCommandStop);
		assertEquals(Arrays.asList(1), routeStatuses(route, 1));
		route.cmdSendKeyCommand(ADDefines.CmdKeyCommandStart);
		assertEquals(Arrays.asList(3, 3, 1), routeStatuses(route, 3));

		// The console protocol: run flag 1 is Start, anything else Stop, and a sent pause reads Pause.
		ADConsoleHandler console = new ADConsoleHandler(f);
		// Without a sent key, the console reads run flag 1 as 2 and run flag 0 as 1.
		console.handleMessage(consoleB2(1));
		assertEquals(2, ADSportData.Status);
		console.handleMessage(consoleB2(0));
		assertEquals(1, ADSportData.Status);
		console.cmdSendKeyCommand(ADDefines.CmdKeyCommandPause);
		console.handleMessage(consoleB2(1));
		assertEquals(3, ADSportData.Status);
		console.cmdSendKeyCommand(ADDefines.CmdKeyCommandStart);
		console.handleMessage(consoleB2(1));
		assertEquals(2, ADSportData.Status);
	}

	@Test
	public void errorCodesDropTheLinkAndSafeKeyOnlyWarns() {
		// statuses[code - 1] is the connection status expected for error codes 1 to 7.
		int[] statuses = {6, 7, 8, 9, 10, 11, 5};
		for (int code = 1; code <= 9; code++) {
			final List<Integer> reported = new ArrayList<Integer>();
			// Records each status passed to setConnectionStatus before applying it, so the test
			// can tell which changes went through that method.
			ADFunction recorder = new ADFunction(app) {
				@Override
				public synchronized void setConnectionStatus(int status) {
					reported.add(status);
					super.setConnectionStatus(status);
				}
			};
			// Opens the link at 2, then forgets that call and its broadcast, so only the error
			// frame's effects are checked.
			recorder.setConnectionStatus(2);
			reported.clear();
			broadcasts();
			// A nonzero Distance shows whether the error frame clears ADSportData.
			ADSportData.Distance = 1;
			new ADRouteHandler(recorder).handleMessage(frame(0xBD, 6, 3, 0, code));
			if (code <= 7) {
				// The error status is reported, then the link is reset to not open.
				assertEquals(Arrays.asList(statuses[code - 1]), reported);
				assertEquals(0, recorder.getConnectionStatus());
				assertEquals(0, ADSportData.Distance, 0);
				assertEquals(Arrays.asList("CYConnectionStatusChangedNotification", "CYConnectionStatusChangedNotification"), broadcasts());
			} else {
				// Codes 8 and 9 keep the link at 2 and leave sport data alone; 8 only broadcasts
				// the safe-key warning, and 9 broadcasts nothing.
				assertEquals(2, recorder.getConnectionStatus());
				assertEquals(1, ADSportData.Distance, 0);
				assertEquals(code == 8 ? Arrays.asList("CYSpecialMessageSafeKeyError") : Collections.emptyList(), broadcasts());
			}
		}
	}

	@Test
	public void clientIdErrorCountsOnlyWhileOpening() {
		ADHandler[] handlers = {new ADRouteHandler(f), new ADConsoleHandler(f)};
		for (ADHandler handler : handlers) {
			// While the link is open (2), a B7 frame with ids 19 and 2 and value 1 only adopts the
			// ids; the status stays at 2.
			f.setConnectionStatus(2);
			handler.handleMessage(frame(0xB7, 6, 19, 2, 1));
			assertEquals(2, f.getConnectionStatus());
			assertEquals(19, f.getClientID());
			assertEquals(2, f.getMeterID());
			// While opening (1), value 1 sets status 6 and value 2 sets status 9; the status is
			// reset before each frame.
			f.setConnectionStatus(1);
			handler.handleMessage(frame(0xB7, 6, 3, 0, 1));
			assertEquals(6, f.getConnectionStatus());
			f.setConnectionStatus(1);
			handler.handleMessage(frame(0xB7, 6, 3, 0, 2));
			assertEquals(9, f.getConnectionStatus());
		}
	}

	@Test
	public void framesAreQueuedOnlyWhileOpeningOrOpen() {
		int[] statuses = {0, 3, 1, 2, 6};
		// A Start key adds a frame only at status 1 or 2, so the cumulative pool size goes 0, 0,
		// 1, 2, 2.
		int[] queued = {0, 0, 1, 2, 2};
		for (int i = 0; i < statuses.length; i++) {
			f.setConnectionStatus(statuses[i]);
			f.sendKeyCommand(ADDefines.CmdKeyCommandStart);
			assertEquals(queued[i], ADFunction.mPool.size());
		}
		// A null frame is not added to the pool.
		f.pushToPool(null);
		assertEquals(2, ADFunction.mPool.size());
	}

	@Test
	public void resumeAfterPauseSendsTheLoadBeforeThePauseAheadOfTheStartKey() {
		f.setConnectionStatus(2);
		f.setSportStatus(ADDefines.CYSportStatusStart);
		ADSportData.MaxIncline = 12;
		f.setRideLoad(5);
		// The load is set while started and then paused; the pool is emptied after that, so only
		// the frames from resumeStart are counted.
		f.pause();
		f.setSportStatus(ADDefines.CYSportStatusPause);
		ADFunction.mPool.clear();
		f.resumeStart();
		assertEquals(2, ADFunction.mPool.size());
		// The first of the two queued frames is route info with load 5 and the current
		// TotalDistance, the same bytes a fresh ADRouteHandler builds.
		assertArrayEquals(new ADRouteHandler(f).cmdSendIRouteInfo(5, ADSportData.TotalDistance), ADFunction.mPool.get(0));
	}

	@Test
	public void finalValuesCountDownFromTargetsOrUpWithout() {
		ADSportData.TimeMinute = 12;
		ADSportData.TimeSecond = 5;
		ADSportData.Distance = 2.5;
		ADSportData.Calories = 40.5;
		// With no targets set, the values count up and are shown as stored.
		assertEquals("12:05", ADSportData.getFinalTime());
		assertEquals("2.5", ADSportData.getFinalDistance());
		assertEquals("40.5", ADSportData.getFinalCalories());
		assertEquals("12.4", ADSportData.getAvgSpeed());	// 2.5 km in 725 s

		ADSportData.TargetTime = 30;
		ADSportData.TargetDistance = 5;
		ADSportData.TargetCalories = 100;
		// With targets, time, distance and calories show what is left: 30:00 − 12:05 = 17:55, 5 −
		// 2.5 = 2.5 and 100 − 40.5 = 59.5.
		assertEquals("17:55", ADSportData.getFinalTime());
		assertEquals("2.5", ADSportData.getFinalDistance());
		assertEquals("59.5", ADSportData.getFinalCalories());
		assertEquals("8.4", ADSportData.getAvgSpeed());		// 2.5 km left in 1075 s

		// clear() also drops the targets, so the values count up again; the minute is padded to
		// two digits.
		ADSportData.clear();
		ADSportData.TimeSecond = 3;
		ADSportData.Distance = 0.1;
		assertEquals("00:03", ADSportData.getFinalTime());
		assertEquals(0, ADSportData.getFloatAvgSpeed(), 0);
	}

	/**
	 * Feeds frames with both run flags 0 and records Status after each one, showing how the last
	 * sent key changes what stopped frames read as.
	 */
	private List<Integer> routeStatuses(ADRouteHandler route, int frames) {
		List<Integer> statuses = new ArrayList<Integer>();
		for (int i = 0; i < frames; i++) {
			route.handleMessage(b2(0, 0));
			statuses.add(ADSportData.Status);
		}
		return statuses;
	}

	/**
	 * A route B2 frame with every reading zero and only the two run flags set, under client id 3
	 * and meter id 0.
	 */
	private static byte[] b2(int status1, int status2) {
		return frame(0xB2, 18, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, status1, status2);
	}

	/**
	 * A 21-byte console B2 frame with ids 5 and 2 and the run flag last; the readings in between
	 * are fixed and not checked.
	 */
	private static byte[] consoleB2(int running) {
		return frame(0xB2, 21, 5, 2, 1, 0, 0, 50, 0, 0, 0, 1, 0, 10, 1, 20, 0, 0, 0, running);
	}

	/** F0, the command, each value +1 (client id and meter id first), then the low byte of the sum. */
	private static byte[] frame(int command, int length, int... values) {
		byte[] frame = new byte[length];
		frame[0] = (byte) 0xF0;
		frame[1] = (byte) command;
		int sum = 0xF0 + command;
		for (int i = 2; i < length - 1; i++) {
			// Payload positions past the given values get 0+1.
			frame[i] = (byte) ((i - 2 < values.length ? values[i - 2] : 0) + 1);
			// sum adds signed bytes, so a value over 127 adds a negative number, but the low byte
			// stored at the end is the same as with unsigned addition.
			sum += frame[i];
		}
		frame[length - 1] = (byte) sum;
		return frame;
	}

	/**
	 * Parses space-separated hex pairs; the cast keeps the low eight bits, so F0 becomes -16 as a
	 * byte.
	 */
	private static byte[] hex(String bytes) {
		String[] parts = bytes.split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads a with zeros to the full length, and b then fills that tail.
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Returns the actions recorded since the last call and then clears them, so each call sees
	 * only new broadcasts.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}
}
