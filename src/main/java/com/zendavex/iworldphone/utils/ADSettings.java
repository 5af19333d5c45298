/*
 * Keeps one in-memory copy of the user profile and device settings. The singleton loads it from
 * app-private SharedPreferences when first built, and saveToLocalSpace writes it back as a whole.
 * Every save also stamps a last-update time, cut to whole seconds. sync compares that time with
 * the server record's GMT timestamp to pick a direction: either replaceWithElement copies the
 * server fields over local ones, or pushToServer uploads the local copy. Both paths report through
 * ADSettingsSyncCallback.callOnFinish, sometimes only after an asynchronous photo download or the
 * server's reply. Weight and height are held in metric, and their accessors convert when the app
 * preference is not metric.
 */
package com.zendavex.iworldphone.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zendavex.iworldphone.ADApplication;
import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.adapi.SessionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSettings {
    /**
     * callOnFinish receives the singleton once a save or sync ends, whether or not the server was
     * reached.
     */
    public interface ADSettingsSyncCallback {
        void callOnFinish(ADSettings settings);
        void callOnFail();
    }

    /**
     * App-private preference store; most fields are kept under a key equal to their own field
     * name, and the update time under mLastUpdateTimeMilliseconds.
     */
    private SharedPreferences mSettings = null;
    private static ADSettings mInstance = null;

    /**
     * An empty account makes sync take the server profile no matter which side has the newer time.
     */
    private String mAccount = null;  // Stored on both local space & server:
    private String mName = null;  // Stored on both local space & server:
    private Date mBirthday = null; // Stored on both local space & server: in the format of yyyy-MM-dd
    /**
     * Held in metric; getWeight and setWeight convert at the boundary when the preference is
     * imperial.
     */
    private float mWeight;  // Stored on both local space & server:
    private int mGender; // Stored on both local space & server:
    private int mMachineType;  // Stored on local space;
    private Bitmap mPhoto = null;  // Stored on both local space & server:
    /**
     * Held in centimetres; getHeight and setHeight convert to and from feet when the preference is
     * imperial.
     */
    private float mHeight;  // Stored on both local space & server:
    private int mDistanceUnit; // Stored on local space;
    private float mGearRatio;  // Stored on local space;
    private int mHeartRateSensorType;  // Stored on local space;
    /**
     * Time of the last local save or applied server copy, in whole seconds and compared as GMT;
     * null means never saved, which makes sync accept the server copy.
     */
    private Date mLastUpdateTime = null;

    /**
     * Reading preferences needs the application context, so the singleton can only be built once
     * the application object exists; load then fills every field at once.
     */
    private ADSettings() {
        // 内部，防止外部new
        mSettings = ADApplication.getAppContext().getSharedPreferences("com.zendavex.iworldphone.preference", Context.MODE_PRIVATE);
        load();
    }

    // 采用单例模式， 同步语句块，实例化一次
    public static ADSettings getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops a second instance when two threads pass the outer test together.
        if(mInstance == null) {
            synchronized (ADSettings.class) {
                if(mInstance == null) {
                    mInstance = new ADSettings();
                }
            }
        }
        return mInstance;
    }

    // Clears all locally stored settings and reloads the defaults
    public void resetData() {
        // Clear shared preferences
        SharedPreferences.Editor editor = mSettings.edit();
        editor.clear();
        editor.commit();
        // Reloading after the commit matters, because otherwise the in-memory fields would keep
        // the old values; the defaults are empty strings, zeros, a gear ratio of 1.0, no photo and
        // no update time.
        load();
    }

    //加载属性信息从Preferences本地
    public void load() {
        // Missing keys fall back to the defaults given in each call, so a fresh install yields
        // empty strings and zeros.
        mAccount = mSettings.getString("mAccount", "");

        mName = mSettings.getString("mName", "");
        mBirthday = null;
        String birthdayString = mSettings.getString("mBirthday", "");
        if (birthdayString != null) {
            if (birthdayString.length() > 0) {
                // Same yyyy-MM-dd pattern that saveToLocalSpace writes; a malformed string leaves
                // mBirthday null instead of failing the load.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    mBirthday  = fmt.parse(birthdayString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        mWeight = mSettings.getFloat("mWeight", 0.0f);
        mHeight = mSettings.getFloat("mHeight", 0.0f);
        mGender = mSettings.getInt("mGender", 0);
        mDistanceUnit = mSettings.getInt("mDistanceUnit", 0);
        mGearRatio = mSettings.getFloat("mGearRatio", 1.0f);

        mPhoto = null;
        String photoBase64 = mSettings.getString("mPhoto", "");
        if (photoBase64 != null && photoBase64.length() > 0) {
            // Reverses the PNG-then-Base64 encoding done by saveToLocalSpace; decodeByteArray
            // returns null for undecodable bytes, which leaves no photo.
            byte[] arrayPhoto = Base64.decode(photoBase64, Base64.DEFAULT);
            if(arrayPhoto.length > 0) {
                mPhoto = BitmapFactory.decodeByteArray(arrayPhoto, 0, arrayPhoto.length);
            }
        }

        mMachineType = mSettings.getInt("mMachineType", 0);
        mHeartRateSensorType = mSettings.getInt("mHeartRateSensorType", 0);

        // Zero is the default for a missing key and is read as never saved.
        long timeMilliseconds = mSettings.getLong("mLastUpdateTimeMilliseconds", 0);
        if(timeMilliseconds != 0) {
            // Remove milliseconds, just keep seconds
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            // Cuts to whole seconds, e.g. 12345 ms becomes 12000 ms, so the value matches the
            // second-precision GMT text exchanged with the server.
            calendar.setTimeInMillis(timeMilliseconds - timeMilliseconds % 1000) ;
            mLastUpdateTime = calendar.getTime();
        }
        else {
            mLastUpdateTime = null;
        }
    }

    // 保存到Preferences本地并推送到服务器
    public void save(Context context, ADSettingsSyncCallback callback) {
        // The local write comes first and stamps a fresh update time in preferences; the push then
        // sends the in-memory profile and calls the callback when the reply arrives or when no
        // session is open.
        saveToLocalSpace(null);
        pushToServer(context, callback);
    }

    // 保存到Preferences本地
    private void saveToLocalSpace(Date lastUpdateTime) {
        // All fields go through one editor with a single commit, so they are applied together.
        SharedPreferences.Editor editor = mSettings.edit();

        editor.putString("mAccount", mAccount);

        editor.putString("mName", mName);
        if(mBirthday != null) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            String birthdayString = fmt.format(mBirthday);
            editor.putString("mBirthday", birthdayString);
        } else {
            // An empty string, not a removed key, marks that there is no birthday; load skips
            // empty strings.
            editor.putString("mBirthday", "");
        }

        editor.putFloat("mWeight", mWeight);
        editor.putFloat("mHeight", mHeight);
        editor.putInt("mGender", mGender);
        editor.putInt("mDistanceUnit", mDistanceUnit);
        editor.putFloat("mGearRatio", mGearRatio);

        if(mPhoto != null) {
            ByteArrayOutputStream arrayPhoto = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; the bytes become Base64 text
            // because preferences hold only primitives and strings.
            mPhoto.compress(Bitmap.CompressFormat.PNG, 100, arrayPhoto);
            String photoBase64 = Base64.encodeToString(arrayPhoto.toByteArray(), Base64.DEFAULT);
            editor.putString("mPhoto", photoBase64);
        } else {
            editor.putString("mPhoto", "");
        }

        editor.putInt("mMachineType", mMachineType);
        editor.putInt("mHeartRateSensorType", mHeartRateSensorType);

        Date theLastUpdateTime;
        // A null argument means a local edit and stamps the current time; replaceWithElement
        // passes the server's time so the stored stamp equals the server's.
        if(lastUpdateTime != null) {
            theLastUpdateTime = lastUpdateTime;
        } else {
            theLastUpdateTime = new Date();
        }
        // Remove milliseconds, just keep seconds
        long timeMilliseconds = theLastUpdateTime.getTime();
        // Dropping the milliseconds keeps the stored stamp equal to what the second-precision GMT
        // string can carry.
        timeMilliseconds = timeMilliseconds - timeMilliseconds % 1000;
        editor.putLong("mLastUpdateTimeMilliseconds", timeMilliseconds);

        editor.commit();
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public  Date getBirthday() {
        return mBirthday;
    }

    public  void setBirthday(Date birthday) {
        this.mBirthday = birthday;
    }

    public int getMachineType() {
        return mMachineType;
    }

    public void setMachineType(int machineType) {
        this.mMachineType = machineType;
    }

    public int getHeartRateSensorType() {
        return mHeartRateSensorType;
    }

    public void setHeartRateSensorType(int heartRateSensorType) {
        this.mHeartRateSensorType = heartRateSensorType;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        this.mPhoto = photo;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public int getDistanceUnit() {
        return mDistanceUnit;
    }

    public void setDistanceUnit(int distanceUnit) {
        this.mDistanceUnit = distanceUnit;
    }

    public float getGearRatio() {
        return mGearRatio;
    }

    public void setGearRatio(float gearRatio) {
        this.mGearRatio = gearRatio;
    }

    public String getAgeString() { //返回年龄字符串，无生日时为空
        String age = "";
        if(mBirthday != null) {
            int years = age(mBirthday);
            age = String.valueOf(years);
        }
        return age;
    }

    private int age(Date dateOfBirth) {  //计算年龄
        Calendar now = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime(dateOfBirth);

        // Compares months first, then days within the birth month, and subtracts a year while this
        // year's birthday is still ahead; e.g. birth month 5 day 20 checked on month 5 day 10
        // gives current year minus birth year minus 1. Both months come from Calendar, so its
        // zero-based numbering cancels out.
        if (now.get(Calendar.MONTH) >= dob.get(Calendar.MONTH)) {
            if(now.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
                return now.get(Calendar.YEAR) - dob.get(Calendar.YEAR) - 1;
            }
            return now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        } else {
            return now.get(Calendar.YEAR) - dob.get(Calendar.YEAR) - 1;
        }
    }

    public float getWeight() {
        float weight;
        // isMetric is read from a separate preference helper; setWeight uses the same test, so
        // each stored value reads back in the unit it was written in.
        if(PreferenceHelper.getInstance().isMetric()) {
            weight = mWeight;
        } else {
            // Pounds from stored kilograms, rounded to a whole number: a stored 68.04 shows as
            // 150.
            weight = 2.2046225f * mWeight;
            weight = (float) Math.round(weight);
        }
        return weight;
    }

    public void setWeight(float weight) {
        if(PreferenceHelper.getInstance().isMetric()) {
            mWeight = weight;
        } else {
            // Stores kilograms from pounds: 150 becomes about 68.04, which getWeight turns back
            // into 150.
            mWeight = 0.45359236f * weight;
        }
    }

    public float getHeight() {
        float height;
        // Imperial height is returned as decimal feet and is not rounded: a stored 182.88 gives
        // 6.0.
        if(PreferenceHelper.getInstance().isMetric()) {
            height = mHeight;
        } else {
            height = mHeight * 0.0328084f;  // 1cm = 0.0328084 ft
        }
        return height;
    }

    /**
     * Inverse of getHeight: 6 feet is stored as 182.88 cm.
     */
    public void setHeight(float height) {
        if(PreferenceHelper.getInstance().isMetric()) {
            mHeight = height;
        } else {
            mHeight = height * 30.48f;  // 1ft = 30.48 cm
        }
    }

    /**
     * Builds the upload body from the in-memory fields. Name, birth and lastUpdateTime go in only
     * when set; weight, height and gender always go in, in stored metric units. Returns null if a
     * put fails.
     */
    private JSONObject getProfileJsonObject() {
        JSONObject paramProfile = new JSONObject();
        try {
            if(mName != null) {
                paramProfile.put("name", mName);
            }
            if(mBirthday != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                String birthdayString = fmt.format(mBirthday);
                paramProfile.put("birth", birthdayString);
            }
            if(mLastUpdateTime != null) {
                // Second-precision GMT text in the same pattern that getDateFromGMTString parses,
                // so both ends compare on one clock.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dayString = fmt.format(mLastUpdateTime);
                paramProfile.put("lastUpdateTime", dayString);
            }

            paramProfile.put("weight", mWeight);
            paramProfile.put("height", mHeight);
            paramProfile.put("gender", mGender);
        } catch (JSONException e) {
            e.printStackTrace();
            paramProfile = null;
        }
        return paramProfile;
    }

    private void pushToServer(Context context, final ADSettingsSyncCallback callback){
        // Only an open session uploads; any other state reports finish at once without sending
        // anything.
        Session session = Session.sharedSession(context);
        if(session.getSessionState() == SessionState.OPENED) {
            final JSONObject param = getProfileJsonObject();

            File tempPhotoFile = null;
            if(mPhoto != null) {
                File file = context.getCacheDir();
                // The PNG is written to a fixed name in the cache directory, overwritten on each
                // push, and handed to the upload as a file.
                tempPhotoFile = new File(file, "photo.dat");
                try {
                    FileOutputStream out = new FileOutputStream(tempPhotoFile);
                    mPhoto.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The response body is not inspected: callOnFinish fires whenever this callback runs.
            session.updateUserData(param, tempPhotoFile, new Session.ResponseCallback() {
                @Override
                public void call(Session sender, JSONObject response) {
                    if(callback != null) callback.callOnFinish(mInstance);
                }
            });
        }
        else {
            if(callback != null) callback.callOnFinish(mInstance);
        }
    }

    /**
     * Parses the server's yyyy-MM-dd HH:mm:ss text as GMT; null input or a parse error yields
     * null, which sync treats as having no server time.
     */
    private Date getDateFromGMTString(String gmtString) {
        Date lastUpdateTime = null;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (gmtString != null) {
            try {
                lastUpdateTime  = fmt.parse(gmtString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return lastUpdateTime;
    }

    /**
     * Reconciles the local and server profiles by their last update times. A null context or a
     * session that is not open skips the server and finishes at once.
     */
    public void sync(final Context context, final ADSettingsSyncCallback callback) {
        // Without a context no session can be looked up, so the caller is told the sync finished
        // with local data unchanged.
        if(context == null) {
            if(callback != null) callback.callOnFinish(mInstance);
            return;
        }

        Session session = Session.sharedSession(context);
        if(session.getSessionState() == SessionState.OPENED) {
            session.getUserData(new Session.ResponseCallback() {
                @Override
                public void call(Session sender, JSONObject response) {
                    try {
                        if(response != null) {
                            // getJSONObject and getJSONArray throw on missing keys, so a response
                            // without result or elements ends in the catch below and then
                            // finishes.
                            JSONObject result = response.getJSONObject("result");
                            if (result != null) {
                                JSONArray elements = result.getJSONArray("elements");
                                if (elements != null) {
                                    if (elements.length() > 0) {
                                        // Only the first element is used as the user's server
                                        // profile.
                                        JSONObject element = elements.getJSONObject(0);
                                        boolean shouldReplaceFromServer = false;
                                        // Determine if we should replace local data with latest data from server:
                                        Date lastUpdateTime = null;
                                        if(element != null) {
                                            // getString throws when the key is absent; that skips
                                            // the comparison and finishes with local data kept.
                                            String lastUpdateTimeString = element.getString("lastUpdateTime");
                                            lastUpdateTime = getDateFromGMTString(lastUpdateTimeString);
                                        }

                                        // No local stamp or no account means the local copy was
                                        // never synced for a user, so the server copy wins
                                        // regardless of times.
                                        if (mLastUpdateTime == null || (mAccount == null || mAccount.length() == 0)) {
                                            shouldReplaceFromServer = true;
                                        } else {
                                            if (lastUpdateTime != null) {
                                                // A newer server time replaces local data and an
                                                // older one pushes local data; equal times, or an
                                                // unparseable server time, leave both sides alone
                                                // and fall through to callOnFinish.
                                                if (lastUpdateTime.after(mLastUpdateTime)) {
                                                    shouldReplaceFromServer = true;
                                                } else if (lastUpdateTime.before(mLastUpdateTime)) {
                                                    // Local data is newer: push it to the server
                                                    pushToServer(context, callback);
                                                    // Returning here prevents a second callOnFinish,
                                                    // since pushToServer reports on its own.
                                                    return;
                                                }
                                            }
                                        }
                                        if (shouldReplaceFromServer == true) {
                                            replaceWithElement(element, lastUpdateTime, callback);
                                            // Returning here prevents a second callOnFinish, since
                                            // replaceWithElement reports on its own, possibly
                                            // after a photo download.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(callback != null) callback.callOnFinish(mInstance);
                }
            });
        } else {
            if(callback != null) callback.callOnFinish(mInstance);
        }
    }

    /**
     * Public entry with no callback, for callers that only need the local copy replaced.
     */
    public void replaceWithElement(JSONObject element, Date lastUpdateTime) {
        replaceWithElement(element, lastUpdateTime,null);
    }

    private void replaceWithElement(JSONObject element, Date lastUpdateTime, final ADSettingsSyncCallback callback) {
        // Cleared when a photo download starts, so the download handler gives the only callback
        // for that case.
        boolean shouldCallbackAtFinish = true;
        if(element != null) {
            try {
                // Each field missing from the element is reset to its default instead of being
                // kept, so the local profile mirrors the server one.
                if (element.has("email")) {
                    mAccount = element.getString("email");
                } else {
                    mAccount = "";
                }
                if (element.has("name")) {
                    mName = element.getString("name");
                } else {
                    mName = "";
                }
                if (element.has("birth")) {
                    String birthdayString = element.getString("birth");
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // A malformed birth string clears the birthday but does not stop the rest
                        // of the import.
                        mBirthday = fmt.parse(birthdayString);
                    } catch (ParseException e) {
                        mBirthday = null;
                        e.printStackTrace();
                    }
                } else {
                    mBirthday = null;
                }
                if (element.has("weight")) {
                    double weight = element.getDouble("weight");
                    mWeight = (float) weight;
                } else {
                    mWeight = 0.0f;
                }
                if (element.has("gender")) {
                    mGender = element.getInt("gender");
                } else {
                    mGender = 0;
                }
                if (element.has("height")) {
                    double height = element.getDouble("height");
                    mHeight = (float) height;
                } else {
                    mHeight = 0.0f;
                }
                // The old photo is dropped up front; until a download succeeds the profile has no
                // photo, in memory and, after the save below, in preferences.
                mPhoto = null;
                if (element.has("photo")) {
                    String path = element.getString("photo");
                    if (path != null && path.length() > 0) {
                        shouldCallbackAtFinish = false;  // We will callback at photo response.
                        // The handler accepts only responses whose content type is in this list;
                        // any other type ends in onFailure.
                        String[] allowedTypes = new String[]{"text/plain"};
                        AsyncHttpClient asynHttpClient = new AsyncHttpClient();
                        asynHttpClient.get(path, new BinaryHttpResponseHandler(allowedTypes) {
                            @Override
                            public void onSuccess(int statusCode, byte[] binaryData) {
                                // This runs after the save and load below have finished. Writing
                                // only the photo key here leaves the stored update time untouched.
                                // A null decode stores an empty string.
                                mPhoto = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);

                                SharedPreferences.Editor editor = mSettings.edit();
                                if (mPhoto != null) {
                                    ByteArrayOutputStream arrayPhoto = new ByteArrayOutputStream();
                                    mPhoto.compress(Bitmap.CompressFormat.PNG, 100, arrayPhoto);
                                    byte[] arrayPhotoBytes = arrayPhoto.toByteArray();
                                    String photoBase64 = Base64.encodeToString(arrayPhotoBytes, Base64.DEFAULT);
                                    editor.putString("mPhoto", photoBase64);
                                } else {
                                    editor.putString("mPhoto", "");
                                }
                                editor.commit();
                                if (callback != null) callback.callOnFinish(mInstance);
                            }
                            @Override
                            public void onFailure(Throwable e, byte[] imageData) {
                                // A failed or rejected download still finishes the sync, leaving
                                // the profile without a photo.
                                if (callback != null) callback.callOnFinish(mInstance);
                            }
                        });
                    }
                }

                // Can be null when the server time was absent or unparseable; saveToLocalSpace
                // then stamps the current time.
                mLastUpdateTime = lastUpdateTime;

                // Save to local space:
                saveToLocalSpace(mLastUpdateTime);

                // Load from local space:
                load();

                // Broadcast that the local profile is updated:
                Intent bc = new Intent("profile_update_completed");
                // Receivers of this broadcast action learn that the stored profile changed; it is
                // sent before any photo download completes.
                ADApplication.getAppContext().sendBroadcast(bc);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Skipped while a photo download is pending. After a JSONException in the field reads,
            // the fields already assigned stay in memory unsaved, and finish is still reported.
            if(shouldCallbackAtFinish == true) {
                if(callback != null) callback.callOnFinish(mInstance);
            }
        }
    }
}
