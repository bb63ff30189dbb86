/*
 * Asks Rdio for the signed-in user through "currentUser" and passes that user's streamRegion value
 * to a listener. invoke requests only that field as an extra and registers a new instance as the
 * callback for the reply. A reply with status "ok" and a result.streamRegion string yields (true,
 * region). A transport failure, any other status or a missing field yields (false, null).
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

public class ApiCurrentUser implements RdioApiCallback
{
    private static final String LOG_RDIO = "RDIO";

    private ResultListener _listener;

    public static interface ResultListener
    {
        public void onResult(boolean success, String streamRegion);
    }

    private ApiCurrentUser(ResultListener listener)
    {
        _listener = listener;
    }

    public static void invoke(final Rdio rdio, ResultListener listener)
    {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // The only extra requested, and the only field onApiSuccess reads from the result.
        params.add(new BasicNameValuePair("extras", "-*,streamRegion"));

        RdioApiCallback callback = new ApiCurrentUser(listener);
        Log.d(LOG_RDIO, "ApiCurrentUser apiCall");
        rdio.apiCall("currentUser", params, callback);
    }

    @Override
    public void onApiFailure(String methodName, Exception e)
    {
        Log.d(LOG_RDIO, "RdioApiCallback onApiFailure e=" + (e != null ? e.getMessage() : "NA"));
        if (_listener != null) _listener.onResult(false, null);
    }

    @Override
    public void onApiSuccess(JSONObject jsonObject)
    {
        try
        {
            Log.d(LOG_RDIO, "ApiCurrentUser onApiSuccess jsonObject=" + jsonObject);
            String status = jsonObject.getString("status");
            if (status.equals("ok"))
            {
                JSONObject result = jsonObject.getJSONObject("result");
                // getString throws when streamRegion is absent, which sends control to the catch
                // with (false, null). A value that is present is passed through unchanged.
                String streamRegion = result.getString("streamRegion");
                if (_listener != null) _listener.onResult(true, streamRegion);
            }
            else
            {
                if (_listener != null) _listener.onResult(false, null);
            }
        }
        catch (JSONException e)
        {
            Log.d(LOG_RDIO, "ApiCurrentUser JSON parse exception e=" + e.getMessage());
            if (_listener != null) _listener.onResult(false, null);
        }
    }
}
