// Stand-in for the Facebook SDK GraphUser (Facebook sign-in is not rebuilt): the user's fields
// as a map ("id", "email").
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

	/**
	 * Lacks the SDK's typed getters such as getId.
	 */
	Map<String, Object> asMap();
}
