package com.weldevex.http.volley;

/**
 * Indicates that there was a client error with the request.
 */
public class ClientError extends ServerError {
	/**
	 * Passes the failed response straight to ServerError and adds no state of its own.
	 */
	public ClientError(NetworkResponse networkResponse) {
		super(networkResponse);
	}

	public ClientError() {
		super();
	}
}
