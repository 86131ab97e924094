/*
 * Turns a message into a Volley string request and routes its result back to the message's
 * completeFunc. The constructor takes the method and URL from the message and prepares the request
 * headers. Volley then calls getHeaders and getBody, and on success parseNetworkResponse builds a
 * DYHttpResponse on the network thread before deliverResponse hands off to a single shared
 * executor thread that runs onResponse. Failures go through deliverError to the same executor,
 * where onError builds an error DYHttpResponse. mBytesSent holds the body length only once getBody
 * has run.
 */
package com.weldevex.http;

import android.text.TextUtils;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.AuthFailureError;
import com.weldevex.http.volley.NetworkResponse;
import com.weldevex.http.volley.Response;
import com.weldevex.http.volley.TimeoutError;
import com.weldevex.http.volley.VolleyError;
import com.weldevex.http.volley.toolbox.HttpHeaderParser;
import com.weldevex.http.volley.toolbox.StringRequest;
import com.weldevex.state.DYStateHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DYHttpStringRequest extends StringRequest {

	/**
	 * Static, so one thread serves every instance, and completion callbacks from both queues run
	 * one at a time in submission order.
	 */
	private static ExecutorService mSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("DYHttpStringRequest"));
	private DYHttpBaseMsg mMsg;
	private JSONObject mJsonBody;
	private Map<String, String> mRespondHeaders = new HashMap<String, String>();
	private Map<String, String> mRequestHeaders = new HashMap<String, String>();
	private int mBytesSent;
	private DYHttpResponse mHttpResponse;

	public DYHttpStringRequest(DYHttpBaseMsg msg, JSONObject jsonBody) {

		// The listeners are null because deliverResponse and deliverError are overridden and never
		// call them.
		super(msg.getHTTPMethod(), msg.getFullUrl(), null, null);

		mMsg = msg;
		mJsonBody = jsonBody;

		DYHttpBaseMsg.DYHttpMsgType msgType = mMsg.getMsgType();
		DYLogger.d("init DYHttpStringRequest,fullURL: ", mMsg.getFullUrl(), ", msgType: ", msgType, ",DYTime: ", DYLogger.getTimeSinceStartInMillis());
		
		// Both download types look up the stored modification value for the message's file name
		// and send it, each under its own header name.
		switch (msgType) {
		case MSG_GET_SCRIPTS:
			setHeaders("If-Modified-Since", mMsg);
			break;
			
		case MSG_GET_DATA:
			setHeaders("hashedExps", mMsg);
			break;
		default:
			break;
		}

		if (msg.getHTTPMethod() == Method.POST) {
			mRequestHeaders.put("Content-Type", "application/json");
		}

	}

	@Override
	public byte[] getBody() {
		byte[] postData = null;
		try {
			if (mJsonBody != null) {
				// String.getBytes uses the platform default charset; this count becomes bytesSent
				// in DYHttpResponse and stays 0 when the body is null.
				postData = mJsonBody.toString().getBytes();
				mBytesSent = postData.length;
			}
		} catch (Throwable t) {
			DYHttpBaseMsg.DYHttpMsgType type = null;
			if (mMsg != null)
				type = mMsg.getMsgType();
			DYLogger.sendErrorLogMsg(t, DYStrUtils.buildStr("DYHttpStringRequest error in getBody()", ", msgType=", type));
			postData = null;
			mBytesSent = 0;
		}
		return postData;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> superHeader = super.getHeaders();
		// putAll lets the superclass's values replace ours for any shared key, and the merged map
		// stays in mRequestHeaders for the stats log.
		mRequestHeaders.putAll(superHeader);
		return mRequestHeaders;
	}

	private void setHeaders(String headerName, DYHttpBaseMsg msg) {
		// The cast holds for download messages; the constructor calls this only for the script and
		// data types.
		String fileName = ((DYDownloadFileMsg) msg).getName();
		String lastModified = DYStateHandler.getState().getFileModification(fileName);
		// With no stored value, such as on a file's first download, the header is simply left out.
		if (!TextUtils.isEmpty(lastModified)) {
			mRequestHeaders.put(headerName, lastModified);
		}
	}
	
	@Override
	public void deliverError(final VolleyError error) {
			DYRunnable onError = new DYRunnable("DYHttpStringRequest onError") {
				
				@Override
				public void onRun() {
					DYHttpStringRequest.this.onError(error);
				}
			};
		mSerialExecutor.execute(onError);
	}
	
	public void onError(VolleyError error) {
		mHttpResponse = new DYHttpResponse(error, mMsg, mBytesSent);
		DYLogger.w("error while talking to server: ", getStats(mHttpResponse.getErrorReason()));
		mMsg.completeFunc(mHttpResponse);
	}
	
	private void volleyErrorLog(VolleyError error) {
		if (1 <= DYLogger.getLogLevel()) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Volley network error");

			if (error.getClass().equals(TimeoutError.class) || error instanceof TimeoutError) {
				stringBuilder.append("-timeout");
			}

			DYLogger.sendErrorLogMsg(new Throwable(stringBuilder.toString()), error.getMessage());
		}
	}
	
	@Override
	protected void deliverResponse(final String response) {
			DYRunnable onResponse = new DYRunnable("DYHttpStringRequest onResponse") {				
				@Override
				public void onRun() {
					DYHttpStringRequest.this.onResponse(response);
				}
			};
		mSerialExecutor.execute(onResponse);
	}
	
	public void onResponse(String response) {

		String responseStr = null;
		DYHttpBaseMsg.DYHttpMsgType msgType = mMsg.getMsgType();

		switch (msgType) {
		case MSG_GET_SCRIPTS:
		case MSG_GET_DATA:
			responseStr = "file download ended";
			break;

		default:
			// Reads mHttpResponse, which parseNetworkResponse set before this delivery was queued.
			DYLogger.developer(msgType.toString(), " returned OK: ", !mHttpResponse.isError());
			responseStr = mHttpResponse.getResponseString();
			break;
		}

		DYLogger.d(getStats(responseStr));
		mMsg.completeFunc(mHttpResponse);
	}
	
	private String getStats(String responseStr) {
		
		// Falls back to "error" and -1 ms when no DYHttpResponse exists yet.
		String statusCode = (mHttpResponse == null) ? "error" : DYStrUtils.buildStr(mHttpResponse.getStatusCode());

		String body;
		// For these four types the request body is left out of the log; other types print the JSON
		// body or "nullBody".
		switch (mMsg.getMsgType()) {
		case MSG_GET_SCRIPTS:
		case MSG_GET_DATA:
		case MSG_GET_RECOMMENDATION:
		case MSG_ERROR_LOG:
			body = "data body, not printed";
			break;
		default:
			body = (mJsonBody == null) ? "nullBody" : mJsonBody.toString();
			break;
		}
		
		String retVal = DYStrUtils.buildStr(
			"DYTime: ", DYLogger.getTimeSinceStartInMillis(), 
			", Http call got - result: ", statusCode, ", msg: ", mMsg.getMsgType(),
			", Time took: ", (mHttpResponse == null) ? -1L : mHttpResponse.getTotalTime().longValue(), "ms, url:", mMsg.getFullUrl(),
			",Body: ", body,
			", response from server: ", responseStr,
			"\n respond headers: ",  mRespondHeaders == null ? null : mRespondHeaders.toString(),
			"\n Request Header: ",  mRequestHeaders == null ? null : mRequestHeaders.toString()
		);
		
		return retVal;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		
		// Decoding goes through DYHttpResponse as UTF-8 instead of StringRequest's header-charset
		// parsing, and cache headers are still parsed although both queues use NoCache.
		mHttpResponse = new DYHttpResponse(response, mMsg, mBytesSent);
		mRespondHeaders = response.headers;
        return Response.success(mHttpResponse.getResponseString(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
