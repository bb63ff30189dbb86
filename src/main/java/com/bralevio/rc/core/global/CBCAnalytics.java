/*
 * Reports analytics events by sending HTTP GETs to URL templates taken from the applet
 * customization. report looks a template up by key, and reportGenericList looks one up by list ID,
 * falling back to "Default". Both pass the template to reportEvent, which fills in the
 * placeholders and posts an AnalyticsRequest to the main thread. The request runs in the
 * background and only logs the outcome; no caller gets the response.
 */
package com.bralevio.rc.core.global;

import android.os.AsyncTask;
import android.os.Handler;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public enum CBCAnalytics
{

	INSTANCE;
	
	class AnalyticsRequest extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... uri)
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try
			{
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				// Only a 200 response is read into a string. Any other status closes the entity
				// stream and returns null, and protocol or I/O errors also return null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					Logger.logD("CBCAnalytics event success [" + uri[0] + "]");
				}
				else
				{
					response.getEntity().getContent().close();
					Logger.logE("CBCAnalytics event failed [" + statusLine.getStatusCode() + "] : ["
							+ statusLine.getReasonPhrase() + "]");
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
		}

	}

	public void report(String key) {
		report(key, null);
	}
	
	public void report(String key, String name)
	{

		try
		{
			
			// An unknown key gives a null URL, so nothing is sent; any exception is logged rather
			// than thrown.
			String eventURL =  AppletApplication.getInstance().getAppletCustomization().analyticURLs.get(key);
			if (eventURL != null)
			{
				Logger.logD("CBCAnalytics event request (key: " + key + ") (url: " + eventURL + ")");
				reportEvent(eventURL, name);
			}
		}
		catch (Exception e)
		{
			Logger.logE(e.getLocalizedMessage());
		}
	}
	
	public void reportGenericList(String name, String listId) {
		
		// Unlike report, this method has no try/catch, so a failure during the lookup propagates
		// to the caller.
		String eventURL =  AppletApplication.getInstance().getAppletCustomization().genericListAnalyticURLs.get(listId);
		if (eventURL == null) {

			eventURL =  AppletApplication.getInstance().getAppletCustomization().genericListAnalyticURLs.get("Default");
		}
		if (eventURL != null)
		{
			Logger.logD("CBCAnalytics event request (key: GenericList) (url: " + eventURL + ")");
			reportEvent(eventURL, name);
		}
	}

	private void reportEvent(String eventURL, String name)
	{
		try
		{
			if (eventURL != null)
			{
				// Placeholders are replaced in this order: %DEVICETYPE% always, %NAME% only when a
				// name is given (otherwise the token stays in the URL), then %CLIENTVERSION%.
				eventURL = eventURL.replace("%DEVICETYPE%", "android");
				if (name != null) {
					
					// URLEncoder writes "+" for spaces, so "+" is swapped for "%20": "Top Hits"
					// becomes "Top%20Hits".
					final String fixedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
					eventURL = eventURL.replace("%NAME%", fixedName);
				}
				final String finalEventURL = eventURL.replace("%CLIENTVERSION%", Utils.getVersionName());
				// The task is started from a Runnable posted to the main looper, because
				// AsyncTask.execute must be called on the UI thread on older Android versions.
				Handler handler = new Handler(AppletApplication.getInstance()
						.getMainLooper());
				Runnable myRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						AsyncTask<String, String, String> task = new AnalyticsRequest();
						task.execute(finalEventURL);
					}
				};
				handler.post(myRunnable);
			}
		}
		catch (Exception e)
		{
			Logger.logE(e.getLocalizedMessage());
		}
	}
}
