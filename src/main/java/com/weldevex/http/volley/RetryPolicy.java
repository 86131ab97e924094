package com.weldevex.http.volley;

/**
 * Retry policy for a request.
 */
public interface RetryPolicy {
	int getCurrentTimeout();
	int getCurrentRetryCount();
	/**
	 * Returning allows another attempt; throwing ends retrying with that error.
	 */
	void retry(VolleyError error) throws VolleyError;
}
