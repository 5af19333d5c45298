/*
 * Submits a sign-up request through one static AsyncHttpClient shared by all instances, sending
 * the profile as a JSON string and handing the server's reply straight to the caller's handler.
 */
package com.zendavex.iworldphone.adapi;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONObject;

public class Register {
	private static AsyncHttpClient mAsynHttpClient = new AsyncHttpClient();
	private Register mSelf = this;

	public void apply(JSONObject profile, File photo, JsonHttpResponseHandler handler) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("action", "login");
		paramMap.put("method", "singup");
		paramMap.put("sys", "dkn");				
		RequestParams params = new RequestParams(paramMap);
		// A null or missing photo file still sends the request, only without the photo part.
		if(photo != null) {
			try {
				params.put("photo", photo);
			} catch (FileNotFoundException e) {
				// The photo is skipped if the file cannot be found
			}
		}
		params.put("params", profile.toString());
		mAsynHttpClient.post("https://sync.example/api/svs", params, handler);
	}
}
