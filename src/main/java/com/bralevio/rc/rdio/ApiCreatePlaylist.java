/*
 * Creates a playlist holding a given track through the Rdio "createPlaylist" call and hands the
 * new playlist's key to a listener. invoke packs the name, description, track and published flag
 * into request parameters. It then registers a new instance as the asynchronous callback. On a
 * reply with status "ok", onApiSuccess reads result.key and reports success with it. A failure,
 * any other status or a missing JSON field reports false with a null key.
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

public class ApiCreatePlaylist implements RdioApiCallback
{
    private static final String LOG_RDIO = "RDIO";
    
    private ResultListener _listener;

    public static interface ResultListener
    {
        public void onResult(boolean success, String playlist);
    }

    private ApiCreatePlaylist(ResultListener listener)
    {
        _listener = listener;
    }

    public static void invoke(final Rdio rdio, String name, String description, boolean isPublished,
                              String track, ResultListener listener)
    {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("description", description));
        params.add(new BasicNameValuePair("tracks", track));
        // The flag travels as text, so isPublished=false is sent as the string "false".
        params.add(new BasicNameValuePair("isPublished", isPublished ? "true" : "false"));
        // "key" is listed here and is the only field onApiSuccess reads from the result.
        params.add(new BasicNameValuePair("extras", "-*,key"));

        RdioApiCallback callback = new ApiCreatePlaylist(listener);
        Log.d(LOG_RDIO, "ApiCreatePlaylist apiCall");
        rdio.apiCall("createPlaylist", params, callback);
    }

    @Override
    public void onApiFailure(String methodName, Exception e)
    {
        Log.d(LOG_RDIO, "ApiCreatePlaylist onApiFailure e=" + (e != null ? e.getMessage() : "NA"));
        if (_listener != null) _listener.onResult(false, null);
    }

    @Override
    public void onApiSuccess(JSONObject jsonObject)
    {
        try
        {
            Log.d(LOG_RDIO, "ApiCreatePlaylist onApiSuccess jsonObject=" + jsonObject);
            String status = jsonObject.getString("status");
            if (status.equals("ok"))
            {
                JSONObject result = jsonObject.getJSONObject("result");
                // A missing "key" throws JSONException, so the listener then gets false rather
                // than true with a null key.
                String playlist = result.getString("key");
                {
                    if (_listener != null) _listener.onResult(true, playlist);
                }
            }
            else
            {
                if (_listener != null) _listener.onResult(false, null);
            }
        }
        catch (JSONException e)
        {
            Log.d(LOG_RDIO, "ApiCreatePlaylist JSON parse exception e=" + e.getMessage());
            if (_listener != null) _listener.onResult(false, null);
        }
    }

}
