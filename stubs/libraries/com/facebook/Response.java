// Stand-in for the Facebook SDK Response (Facebook sign-in is not rebuilt): carries nothing.
package com.facebook;

public class Response {

	Response() {
	}
}
