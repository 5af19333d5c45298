/*
 * Wraps the log list so Gson stores it as one object; getRecords returns the live list.
 */
package com.zendavex.iworldphone.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The workout log, oldest first.
 */
public class TrainingRecords {
	private List<Workout> records = new ArrayList<Workout>();

	public List<Workout> getRecords() {
		return records;
	}

	/**
	 * Inserted after every workout that started no later, so the log stays oldest first.
	 */
	public void addWorkout(Workout workout) {
		int index = records.size();
		// Scans back from the end. With starts 1, 3 and 5, a new 4 goes before 5, and an equal
		// start goes after the existing entry.
		while (index > 0 && records.get(index - 1).getStartTime().after(workout.getStartTime())) {
			index--;
		}
		records.add(index, workout);
	}
}
