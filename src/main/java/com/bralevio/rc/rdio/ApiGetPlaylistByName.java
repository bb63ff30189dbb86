/*
 * Looks up the key of an owned playlist whose name equals a given string, using the Rdio
 * "getPlaylists" call. invoke requests only names and keys and stores the wanted name in the
 * callback instance, because the request itself does not carry it. onApiSuccess scans result.owned
 * in order and reports the first exact match. A clean reply with no match reports success with a
 * null key. A failure, any other status or bad JSON reports false.
 */
package com.bralevio.rc.rdio;

import android.util.Log;

import com.rdio.android.api.Rdio;
import com.rdio.android.api.RdioApiCallback;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiGetPlaylistByName implements RdioApiCallback
{
    private static final String LOG_RDIO = "RDIO";
    
    /**
     * Compared case-sensitively with equals. If this is null, no name matches and the result is
     * (true, null).
     */
    private String _name;
    private ResultListener _listener;

    public static interface ResultListener
    {
        public void onResult(boolean success, String playlist);
    }

    private ApiGetPlaylistByName(String name, ResultListener listener)
    {
        _name = name;
        _listener = listener;
    }

    public static void invoke(final Rdio rdio, String name, ResultListener listener)
    {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // No name filter is sent, so the full listing comes back and matching happens locally.
        params.add(new BasicNameValuePair("extras", "-*,name,key"));

        RdioApiCallback callback = new ApiGetPlaylistByName(name, listener);
        Log.d(LOG_RDIO, "ApiGetPlaylistByName apiCall");
        rdio.apiCall("getPlaylists", params, callback);
    }

    @Override
    public void onApiFailure(String methodName, Exception e)
    {
        Log.d(LOG_RDIO, "ApiGetPlaylistByName onApiFailure e=" + (e != null ? e.getMessage() : "NA"));
        if (_listener != null) _listener.onResult(false, null);
    }

    @Override
    public void onApiSuccess(JSONObject jsonObject)
    {
        try
        {
            Log.d(LOG_RDIO, "ApiGetPlaylistByName onApiSuccess jsonObject=" + jsonObject);
            String status = jsonObject.getString("status");
            if (status.equals("ok"))
            {
                JSONObject result = jsonObject.getJSONObject("result");
                JSONArray owned = result.getJSONArray("owned");
                int numOwned = owned.length();
                // Only the "owned" array is searched. With owned names ["Rock", "Jazz"] and _name
                // "Jazz", the match is at i=1 and that entry's key is reported.
                for (int i = 0; i < numOwned; i++)
                {
                    JSONObject playlist = owned.getJSONObject(i);
                    String name = playlist.getString("name");
                    if (name.equals(_name))
                    {
                        String key = playlist.getString("key");
                        if (_listener != null) _listener.onResult(true, key);
                        // Returning stops the scan, so duplicate names yield one callback, for the
                        // first match in array order.
                        return;
                    }
                }
                // No owned playlist has the requested name.
                if (_listener != null) _listener.onResult(true, null);
            }
            else
            {
                if (_listener != null) _listener.onResult(false, null);
            }
        }
        catch (JSONException e)
        {
            Log.d(LOG_RDIO, "ApiGetPlaylistByName JSON parse exception e=" + e.getMessage());
            if (_listener != null) _listener.onResult(false, null);
        }
    }

}
