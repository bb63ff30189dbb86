/*
 * Keeps push registration with GCM and the app server in step with user settings through a lazily
 * created singleton. register and unregister set a pending state, notify listeners and do the
 * network work in an AsyncTask. When the task finishes, the state is derived again from the token
 * stored in User, not from whether the task succeeded. A stored token counts only while its app
 * version code, OS version and sender ID still match the current ones.
 */
package com.bralevio.rc.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.PushRegisterRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;

public class PushManager
{
	private static PushManager _instance;

	private static String LOGTAG = "PM";

	public interface OnRegStateChangeListener
	{
		public void onRegStateChanged();
	}

	public static enum RegState
	{
		UNREGISTERED,
		REGISTER_PENDING,
		REGISTERED,
		UNREGISTER_PENDING
	}

	private final HashSet<OnRegStateChangeListener> _regStateChangedListeners = new HashSet<>();

	RegState _regState = isRegistered() ? RegState.REGISTERED : RegState.UNREGISTERED;

	private PushManager()
	{
		Log.d(LOGTAG,"Initializing RegState: "+_regState);
	}

	public static PushManager getInstance()
	{
		if(_instance ==null)
		{
			_instance = new PushManager();
		}
		return _instance;
	}

	public RegState getRegState() {
		return _regState;
	}

	/**
	 * Returns a localized label only while a request is in flight; settled states give an empty
	 * string.
	 */
	public String getUserRegState()
	{
		String s;
		switch (_regState)
		{
			case REGISTER_PENDING:
				s = Localization.getString("LABEL_OPTION_PUSH_REGISTERING");
				break;
			case UNREGISTER_PENDING:
				s = Localization.getString("LABEL_OPTION_PUSH_UNREGISTERING");
				break;
			default:
				s = "";
				break;
		}
		return s;
	}

	public void register() {
		// Skips the call when Play Services is unavailable, a valid token already exists or a
		// registration is already running, so repeated calls do not start a second task.
		if(isGooglePlayServicesOK() && !isRegistered() && _regState !=RegState.REGISTER_PENDING) {
			Log.d(LOGTAG,"Registering RegState: "+_regState);
			_regState = RegState.REGISTER_PENDING;
			notifyRegStateChangedListeners();
			registerInBackground();
		}
	}

	public void unregister() {
		if(isGooglePlayServicesOK() && isRegistered() && _regState !=RegState.UNREGISTER_PENDING) {
			Log.d(LOGTAG,"Unregistering RegState: "+_regState);
			_regState = RegState.UNREGISTER_PENDING;
			notifyRegStateChangedListeners();
			unregisterInBackground();
		}
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Context context = AppletApplication.getInstance();
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

					String senderID = User.getPushSenderID();

					String registeredSenderID = User.getPushTokenSenderID();
					// A token obtained for a different sender ID is dropped at GCM before a new
					// one is requested; an empty stored sender ID skips this step.
					if(!TextUtils.isEmpty(registeredSenderID) && !registeredSenderID.equals(senderID))
					{
						Log.d(LOGTAG,"SenderID changed - unregistering");
						gcm.unregister();
					}

					String token = gcm.register(senderID);

					Log.d(LOGTAG, "GCM registration succeeded");

					// The token is saved only after the server accepts it, so a server failure
					// leaves isRegistered false and a later register call retries.
					if(registerOnServer(token))
					{
						Log.d(LOGTAG, "Server registration succeeded");
						User.setPushToken(token, Utils.getVersionCode(), Utils.getDeviceOSVersion(), senderID);
					}
					else
					{
						Log.d(LOGTAG, "Server registration failed");
					}
				} catch (Exception ex) {
					Log.d(LOGTAG, "Registration Exception: " + ex.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				resetRegState();
			}
		}.execute();
	}

	private void unregisterInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Context context = AppletApplication.getInstance();
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					
					String senderID = User.getPushSenderID();

					gcm.unregister();

					// Storing an empty token makes isRegistered false; if gcm.unregister throws,
					// this line is skipped and the old token remains, so the state returns to
					// REGISTERED.
					User.setPushToken("", Utils.getVersionCode(), Utils.getDeviceOSVersion(), senderID);

					Log.d(LOGTAG, "GCM unregistered successfully");
				} catch (Exception ex) {
					Log.d(LOGTAG, "Unregistration Exception: " + ex.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				resetRegState();
			}
		}.execute();
	}

	/**
	 * Called from onPostExecute on the main thread after either task; success or failure is read
	 * only from the stored token.
	 */
	private void resetRegState()
	{
		_regState = isRegistered() ? RegState.REGISTERED : RegState.UNREGISTERED;
		notifyRegStateChangedListeners();
	}

	private boolean isGooglePlayServicesOK()
	{
		Context context = AppletApplication.getInstance();
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		Log.d(LOGTAG,"isGooglePlayServicesAvailable: "+result);
		boolean bRet = false;
		// Any code other than SUCCESS, including states that updating Play Services could fix,
		// counts as unavailable.
		switch (result)
		{
			case ConnectionResult.SUCCESS:
				bRet = true;
				break;
		}
		return bRet;
	}

	public boolean isPushAvailable()
	{
		return isGooglePlayServicesOK();
	}

	public boolean isRegistered()
	{
		String token = getTokenForCurrentVersion();
		boolean bValid = !TextUtils.isEmpty(token);
		Log.d(LOGTAG,"isRegistered: "+bValid);
		return bValid;
	}

	/**
	 * Any exception, such as a null stored OS version or sender ID, is swallowed and gives null,
	 * which isRegistered treats as not registered. For example, a token saved at version code 41
	 * stops counting after an update to 42.
	 */
	private String getTokenForCurrentVersion() {
		String token = null;
		try
		{
			int clientVersion = User.getPushTokenClientVersion();
			int currentClientVersion = Utils.getVersionCode();
			if(clientVersion==currentClientVersion)
			{
				String osVersion = User.getPushTokenOSVersion();
				String currentOsversion = Utils.getDeviceOSVersion();
				if(osVersion.equals(currentOsversion))
				{
					String senderID = User.getPushTokenSenderID();
					String currentSenderID = User.getPushSenderID();
					if(senderID.equals(currentSenderID))
					{
						token = User.getPushToken();
					}
				}
			}
		} catch(Exception ex) {}

		return token;
	}

	private boolean registerOnServer(String token) {
		PushRegisterRequest request = new PushRegisterRequest(token);
		request.run();
		Log.d(LOGTAG,"registerOnServer: Phase="+request.getPhase()+" Result="+request.getResult());
		// Called on the AsyncTask thread; success needs both the DONE phase and a RESPONSE result.
		return request.getPhase()== ServerRequest.Phase.DONE && request.getResult()== ServerRequest.Result.RESPONSE;
	}

	private void notifyRegStateChangedListeners() {
		// Listeners must not add or remove themselves inside the callback, because changing the
		// HashSet during iteration throws ConcurrentModificationException.
		Iterator<OnRegStateChangeListener> iterator = _regStateChangedListeners.iterator();
		while(iterator.hasNext())
		{
			OnRegStateChangeListener listener = iterator.next();
			listener.onRegStateChanged();
		}
	}

	public void addRegStateChangeListener(OnRegStateChangeListener listener) {
		// Because a set holds each listener once, adding the same listener twice keeps one entry,
		// and one removal detaches it.
		_regStateChangedListeners.add(listener);
	}

	public void removeRegStateChangeListener(OnRegStateChangeListener listener) {
		_regStateChangedListeners.remove(listener);
	}
}
