/*
 * Sends each HTTP message through one of two request queues: recommendation messages go to a
 * dedicated queue that is built and started when the first such message arrives, and every other
 * message goes to a main queue built and started once when the class loads. Both queues skip
 * caching and run a single network dispatcher, so requests on one queue go out one at a time while
 * the two queues proceed independently.
 */
package com.weldevex.http;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.DefaultRetryPolicy;
import com.weldevex.http.volley.Network;
import com.weldevex.http.volley.RequestQueue;
import com.weldevex.http.volley.toolbox.BasicNetwork;
import com.weldevex.http.volley.toolbox.HurlStack;
import com.weldevex.http.volley.toolbox.NoCache;

import org.json.JSONObject;

public class DYAsyncHttpRequest {
	
	private static RequestQueue mRequestQueue;
	private static RequestQueue mRecommendationRequestQueue;
	
	static {
	    Network network = new BasicNetwork(new HurlStack());
	    mRequestQueue = new RequestQueue(new NoCache(), network, 1);
        mRequestQueue.start();
	}

	public static void sendHttpReq(DYHttpBaseMsg msg, JSONObject jsonBody) {
        if (msg.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_GET_RECOMMENDATION) 
            assignToRecommendationQueue(msg, jsonBody);
	    else {
	        
	        DYHttpStringRequest request = getRequest(msg, jsonBody);
	        mRequestQueue.add(request);
	    }
	}

    private static void assignToRecommendationQueue(DYHttpBaseMsg msg, JSONObject jsonBody) {
        if (mRecommendationRequestQueue == null) {
            Network network = new BasicNetwork(new HurlStack());
            mRecommendationRequestQueue = new RequestQueue(new NoCache(), network, 1);
            mRecommendationRequestQueue.start();
        }
        DYHttpStringRequest request = getRequest(msg, jsonBody);
        mRecommendationRequestQueue.add(request);
        
    }

    private static DYHttpStringRequest getRequest(final DYHttpBaseMsg msg, JSONObject jsonBody) {
        DYHttpStringRequest request = new DYHttpStringRequest(msg, jsonBody);
        // A 60,000 ms timeout with one retry; under Volley's DefaultRetryPolicy a multiplier of 1
        // makes the retry's timeout 60,000 + 60,000 × 1 = 120,000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(60_000, 1, 1f));
        return request;
    }

}
