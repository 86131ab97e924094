/*
 * Declares how request results reach callers: a successful response, optionally followed by a
 * runnable, or an error.
 */
package com.weldevex.http.volley;

/**
 * Encapsulate delivering response events.
 */
public interface ResponseDelivery {
	public void postResponse(Request<?> request, Response<?> response);
	public void postResponse(Request<?> request, Response<?> response, Runnable runnable);
	public void postError(Request<?> request, VolleyError error);
}
