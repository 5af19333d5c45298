/*
 * Saves app data as Gson JSON in the app's private files dir: each kept route in
 * favorites/<key>.json, the ordered list of briefs in one file, and the workout log in another.
 * Each public method is synchronized on the class and does a whole read, change and write, so
 * concurrent stores do not lose each other's entries. Reading a missing or unreadable file gives
 * null, which the getters turn into an empty list or log. Write errors are printed and dropped.
 */
package com.zendavex.iworldphone.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendavex.iworldphone.ADApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * The app's files: kept routes, the list of their briefs, and the workout log, each as JSON.
 */
public class PathUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String ROUTE_BRIEFS = "route_briefs.json";
	private static final String FAVORITES_DIR = "favorites";
	private static final String TRAINING_RECORDS = "training_records.json";

	public static File getAppDirPath() {
		return ADApplication.getAppContext().getFilesDir();
	}

	private static <T> T read(File file, Type type) {
		// A missing file is not an error; callers treat null as empty.
		if (!file.exists()) {
			return null;
		}
		try {
			return new Gson().<T>fromJson(FileUtils.readFileToString(file, UTF8), type);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void write(File file, Object object) {
		try {
			// Commons IO creates missing parent dirs here, so the favorites dir needs no setup.
			FileUtils.writeStringToFile(file, new Gson().toJson(object), UTF8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the favourite under a new key and appends its brief.
	 */
	public static synchronized void storeRouteFavorite(RouteFavorite favorite) {
		// A random key means two favourites with the same name never overwrite each other.
		String key = UUID.randomUUID().toString();
		// The route file is written before its brief is listed, so a brief is never listed ahead
		// of its file.
		write(new File(new File(getAppDirPath(), FAVORITES_DIR), key + ".json"), favorite);
		List<RouteBrief> briefs = getRouteBriefs();
		briefs.add(new RouteBrief(favorite.getName(), favorite.getTotalDistance(), key));
		write(new File(getAppDirPath(), ROUTE_BRIEFS), briefs);
	}

	static synchronized RouteFavorite getRouteFavorite(String key) {
		return read(new File(new File(getAppDirPath(), FAVORITES_DIR), key + ".json"), RouteFavorite.class);
	}

	public static synchronized List<RouteBrief> getRouteBriefs() {
		List<RouteBrief> briefs = read(new File(getAppDirPath(), ROUTE_BRIEFS), new TypeToken<List<RouteBrief>>(){}.getType());
		return briefs != null ? briefs : new ArrayList<RouteBrief>();
	}

	/**
	 * Drops the brief from the list; the favourite stays stored, so the brief can be put back.
	 */
	public static synchronized void removeRouteBrief(RouteBrief brief) {
		List<RouteBrief> briefs = getRouteBriefs();
		// remove uses RouteBrief.equals, which compares keys, so a brief taken from an earlier
		// read still matches.
		briefs.remove(brief);
		write(new File(getAppDirPath(), ROUTE_BRIEFS), briefs);
	}

	public static synchronized void storeRouteBrief(int index, RouteBrief brief) {
		List<RouteBrief> briefs = getRouteBriefs();
		// The index is clamped to the end, so a brief put back after the list shrank is appended.
		briefs.add(Math.min(index, briefs.size()), brief);
		write(new File(getAppDirPath(), ROUTE_BRIEFS), briefs);
	}

	public static synchronized TrainingRecords getTrainingRecords() {
		TrainingRecords records = read(new File(getAppDirPath(), TRAINING_RECORDS), TrainingRecords.class);
		return records != null ? records : new TrainingRecords();
	}

	public static synchronized void saveTrainingRecords(TrainingRecords records) {
		write(new File(getAppDirPath(), TRAINING_RECORDS), records);
	}

	public static synchronized void clearTrainingRecords() {
		// Deletes the file, so the next getTrainingRecords gives an empty log.
		new File(getAppDirPath(), TRAINING_RECORDS).delete();
	}
}
