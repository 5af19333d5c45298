// Stand-in for the Facebook SDK Request (Facebook sign-in is not rebuilt). executeMeRequestAsync
// posts onCompleted to the main looper with a GraphUser whose "id" and "email" are the session's
// account name, or with a null user when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request() {
	}

	/**
	 * Returns nothing and makes no network call, unlike the SDK, whose version sends a Graph
	 * request and returns its RequestAsyncTask.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		GraphUser user = null;
		if (session != null && session.isOpened()) {
			final Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", session.getAccountName());
			fields.put("email", session.getAccountName());
			user = new GraphUser() {
				@Override
				public Map<String, Object> asMap() {
					return fields;
				}
			};
		}
		final GraphUser result = user;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(result, new Response());
			}
		});
	}
}
