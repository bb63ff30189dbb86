/*
 * Sends an "addToPlaylist" request through the Rdio client and turns its asynchronous reply into
 * one boolean for a caller-supplied listener. The static invoke builds the request parameters,
 * creates a fresh instance holding the listener, and passes that instance to the client as the
 * callback. The client then calls onApiFailure or onApiSuccess on it. Only a reply whose status is
 * "ok" reports true; a failure, any other status or unparsable JSON reports false.
 */
package com.bralevio.rc.rdio;

import android.util.Log;

import com.rdio.android.api.Rdio;
import com.rdio.android.api.RdioApiCallback;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAddToPlaylist implements RdioApiCallback
{
    private static final String LOG_RDIO = "RDIO";
    
    /**
     * Listener to notify; when it is null, outcomes are only logged.
     */
    private ResultListener _listener;

    public static interface ResultListener
    {
        public void onResult(boolean success);
    }

    /**
     * Private so that instances come only from invoke, each bound to the listener of one request.
     */
    private ApiAddToPlaylist(ResultListener listener)
    {
        _listener = listener;
    }

    public static void invoke(final Rdio rdio, String playlist, String track, ResultListener listener)
    {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("playlist", playlist));
        params.add(new BasicNameValuePair("tracks", track));
        // The reply's result is never read; only its status decides the outcome.
        params.add(new BasicNameValuePair("extras", "-*"));

        RdioApiCallback callback = new ApiAddToPlaylist(listener);
        Log.d(LOG_RDIO, "ApiAddToPlaylist apiCall");
        rdio.apiCall("addToPlaylist", params, callback);
    }

    @Override
    public void onApiFailure(String methodName, Exception e)
    {
        Log.d(LOG_RDIO, "ApiAddToPlaylist onApiFailure e=" + (e != null ? e.getMessage() : "NA"));
        if (_listener != null) _listener.onResult(false);
    }

    @Override
    public void onApiSuccess(JSONObject jsonObject)
    {
        try
        {
            Log.d(LOG_RDIO, "ApiAddToPlaylist onApiSuccess jsonObject=" + jsonObject);
            // getString throws JSONException when "status" is absent, and the catch below turns
            // that into false.
            String status = jsonObject.getString("status");
            if (status.equals("ok"))
            {
                if (_listener != null) _listener.onResult(true);
            }
            else
            {
                if (_listener != null) _listener.onResult(false);
            }
        }
        catch (JSONException e)
        {
            Log.d(LOG_RDIO, "ApiAddToPlaylist JSON parse exception e=" + e.getMessage());
            if (_listener != null) _listener.onResult(false);
        }
    }

}
