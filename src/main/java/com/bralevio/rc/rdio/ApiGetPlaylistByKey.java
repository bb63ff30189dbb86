/*
 * Fetches one playlist's name, description, shortUrl and icon by its key through the Rdio "get"
 * call and delivers them to a listener. invoke sends the key and also stores it in the callback
 * instance. The reply's result object is looked up by that same string, and every listener call
 * echoes the key back. Success needs status "ok", an entry under the key and all four string
 * fields. Otherwise the listener gets false, the key and four nulls.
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

class ApiGetPlaylistByKey implements RdioApiCallback
{
    private static final String LOG_RDIO = "RDIO";
    
    /**
     * Kept for after the request returns: it is the property looked up inside result and the first
     * value given to the listener on every path.
     */
    private String _key;
    private ResultListener _listener;

    public static interface ResultListener
    {
        public void onResult(boolean success, String key, String name, String description, String shortUrl, String icon);
    }

    private ApiGetPlaylistByKey(String key, ResultListener listener)
    {
        _key = key;
        _listener = listener;
    }

    public static void invoke(final Rdio rdio, String key, ResultListener listener)
    {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // A single key is sent under "keys", and the reply is read expecting it as a property of
        // result.
        params.add(new BasicNameValuePair("keys", key));
        params.add(new BasicNameValuePair("extras", "-*,name,description,shortUrl,icon"));

        RdioApiCallback callback = new ApiGetPlaylistByKey(key, listener);
        Log.d(LOG_RDIO, "ApiGetPlaylistByKey apiCall");
        rdio.apiCall("get", params, callback);
    }

    @Override
    public void onApiFailure(String methodName, Exception e)
    {
        Log.d(LOG_RDIO, "ApiGetPlaylistByKey onApiFailure e=" + (e != null ? e.getMessage() : "NA"));
        if (_listener != null) _listener.onResult(false, _key, null, null, null, null);
    }

    @Override
    public void onApiSuccess(JSONObject jsonObject)
    {
        try
        {
            Log.d(LOG_RDIO, "ApiGetPlaylistByKey onApiSuccess jsonObject=" + jsonObject);
            String status = jsonObject.getString("status");
            if (status.equals("ok"))
            {
                JSONObject result = jsonObject.getJSONObject("result");
                // For key "p1" this reads result.p1. If that property is missing, getJSONObject
                // throws and the catch reports failure.
                JSONObject find = result.getJSONObject(_key);
                String name = find.getString("name");
                String description = find.getString("description");
                String shortUrl = find.getString("shortUrl");
                // All four getString calls must succeed. If one field, such as icon, is absent,
                // the others are discarded and false is reported.
                String icon = find.getString("icon");
                if (_listener != null) _listener.onResult(true, _key, name, description, shortUrl, icon);
            }
            else
            {
                if (_listener != null) _listener.onResult(false, _key, null, null, null, null);
            }
        }
        catch (JSONException e)
        {
            Log.d(LOG_RDIO, "ApiGetPlaylistByKey JSON parse exception e=" + e.getMessage());
            if (_listener != null) _listener.onResult(false, _key, null, null, null, null);
        }
    }

}
