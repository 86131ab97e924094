/*
 * Wraps the outcome of one HTTP exchange together with the message that started it; one
 * constructor records a transport error and the other decodes a network response. On the response
 * path the body is decoded as UTF-8 and, for most message types, parsed as JSON so that its
 * "error" field can be read. Either a status other than 200 or 304, or a non-empty "error" field,
 * marks the result as an error. Both constructors catch and log any throwable, so a failure leaves
 * the fields partly filled instead of propagating.
 */
package com.weldevex.http;

import android.text.TextUtils;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.json.DYJsonHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.NetworkResponse;
import com.weldevex.http.volley.VolleyError;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

public class DYHttpResponse {

	private String mResponseString;
	private JSONObject mResponseJson;
	private int mStatusCode;
	private boolean mIsError = false;
	private String mErrorReason;
	private DYHttpBaseMsg mMsg;
	private DYHttpBaseMsg.DYHttpMsgType mMsgType;
	private int mBytesSent;
	private int mBytesReceived;
	private NetworkResponse mResponse;
	private Map<String, String> mResponseHeaders;
	private long mTotalTimeMS;

	/**
	 * Builds an error response from a Volley error.
	 */
	public DYHttpResponse(VolleyError error, DYHttpBaseMsg msg, int bytesSent) {

		try {

			setMsg(msg);
			
			// With a null error only the message is stored, and isError stays false.
			if (error != null) {
				mTotalTimeMS = error.getNetworkTimeMs();
				mBytesSent = bytesSent;
				mIsError = true;
				mErrorReason = error.getMessage();
			}
		} catch (Throwable t) {
			String logMsg = DYStrUtils.buildStr("Error in DYHttpResponse,Exception: ", t, ", URL: ",  msg.getFullUrl());
			DYLogger.e(t, logMsg); 
		}
	}

	public DYHttpResponse(NetworkResponse response, DYHttpBaseMsg msg, int bytesSent) {

		try {
			
			// Must come before updateFullResponseText, which reads mMsgType to decide whether to
			// parse JSON.
			setMsg(msg);

			if (response != null) {
				
				mResponse = response;
				
				mTotalTimeMS = response.networkTimeMs;
				mBytesSent =  bytesSent;

				updateFullResponseText();

				mStatusCode = mResponse.statusCode;
				mResponseHeaders = mResponse.headers;

				// Only 200 and 304 count as success; a 404 or 500 sets the flag even when a body
				// was decoded.
				if (mStatusCode != HttpURLConnection.HTTP_OK && mStatusCode != HttpURLConnection.HTTP_NOT_MODIFIED)
					mIsError = true;
				
				DYLogger.d("DYHttpResponse created: statusCode=", mStatusCode,
				", totalTime=", mTotalTimeMS, ", response=", response);

			}
			
			// optString gives an empty string when the key is absent, so only a real value, such
			// as a 200 reply of {"error":"bad key"}, turns this into an error.
			if (!TextUtils.isEmpty(mErrorReason)) {
				mIsError = true;
			}

		} catch (Throwable t) {
			String logMsg = DYStrUtils.buildStr("Error in DYHttpResponse,Exception: ", t, ", URL: ",  msg.getFullUrl());
			DYLogger.e(t, logMsg); 
		}
	}

	private void updateFullResponseText() {
		try {
			if (mResponse != null && mResponse.data != null) {
				// Counts raw bytes before decoding, so a multi-byte character adds more than one.
				mBytesReceived = mResponse.data.length;
				mResponseString = new String(mResponse.data, Charset.forName("UTF-8"));
			}
			
			if (mResponseString != null && !TextUtils.isEmpty(mResponseString.trim())) {
				// These three types keep plain text only; mResponseJson stays null for them, so no
				// error reason is read.
				if (mMsgType != DYHttpBaseMsg.DYHttpMsgType.MSG_USER_IDENTIFIER && mMsgType != DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS && mMsgType != DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA)
					mResponseJson = DYJsonHelper.validJsonObject(mResponseString);
				
				if (mResponseJson != null) {
					mErrorReason = mResponseJson.optString("error");
				}
			}
		} catch (Throwable t) {
			DYLogger.d(t, "Http response exception: ", t, "ResponseString: " , mResponseString, "msgType: ", mMsgType);
		}
		DYLogger.d("Http ResponseString: " , mResponseString, ", msgType: ", mMsgType);
	}

	public String getResponseString() {
		return mResponseString;
	}
	
	public Map<String, String> getResponseHeaders() {
		return mResponseHeaders;
	}

	public JSONObject getResponseJson() {
		return mResponseJson;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isError() {
		return mIsError;
	}

	public String getErrorReason() {
		return mErrorReason;
	}
	
	public DYHttpBaseMsg getMsg() {
		return mMsg;
	}

	/**
	 * A null msg leaves mMsg and mMsgType null, and the null type then falls through to JSON
	 * parsing.
	 */
	private void setMsg(DYHttpBaseMsg msg) {
		if (msg != null) {
			mMsg = msg;
			mMsgType = mMsg.getMsgType(); 
		}
	}

	public Long getTotalTime() {
		return mTotalTimeMS;
	}

	public DYHttpBaseMsg.DYHttpMsgType getMsgType() {
		return mMsgType;
	}
	
	public int getBytesSent() {
		return mBytesSent;
	}
	
	public int getBytesReceived() {
		return mBytesReceived;
	}

}
