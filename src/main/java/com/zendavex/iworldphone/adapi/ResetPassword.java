/*
 * Asks the server to reset the password for an email through the shared Session and forwards the
 * outcome to an optional callback.
 */
package com.zendavex.iworldphone.adapi;

import com.zendavex.iworldphone.ADApplication;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPassword {

	public static void request(String email, final Session.ResponseCallback callback) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("action", "login");
		paramMap.put("method", "reSetPassword");
		paramMap.put("email", email);
		paramMap.put("sys", "dkn");				
		paramMap.put("autoreset", "false");				
		RequestParams params = new RequestParams(paramMap);
		final Session session = Session.sharedSession(ADApplication.getAppContext());
		session.post("https://sync.example/api/svs", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				// Success and failure reach the same callback, which gets the error body on
				// failure, so callers tell the outcomes apart only from the JSON passed.
				if(callback != null) {
					callback.call(session, response);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				if(callback != null) {
					callback.call(session, errorResponse);
				}
			}
		});
	}

}
