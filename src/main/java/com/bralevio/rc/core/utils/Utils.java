/*
 * Static helpers read app and device details, validate e-mail addresses, extract and
 * percent-decode parameters from URL-like strings, add client identifiers to URLs, and shift a
 * color's hue. The device details are the package version, build model, telephony identifiers and
 * operator codes, and the active network. Methods that need a Context but take none get it from
 * AppletApplication's singleton, so that instance must exist before they run. E-mail checking is a
 * chain: the address is split at its first '@', then the local part is checked, then the domain is
 * cut into dot-separated segments that are checked one by one.
 */
package com.bralevio.rc.core.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.RcCoreException;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;

import java.io.UnsupportedEncodingException;

public class Utils
{
	/**
	 * Holder filled by getTelephonyInfo; MCC and MNC stay -1 and cellInfo stays empty unless the
	 * GSM branch there fills them.
	 */
	public static class TelephonyInfo
	{
		public String deviceID;
		public String androidID;
		public String networkName = "Unknown";
		public String cellInfo;
		public int networkMCC = -1;
		public int networkMNC = -1;

		public TelephonyInfo()
		{
			cellInfo = "";
		}
	}

	public static Context getApplicationContext()
	{
		return AppletApplication.getInstance().getApplicationContext();
	}

	/**
	 * Returns null after logging when the package lookup fails, whereas getVersionCode throws
	 * RcCoreException for the same failure, so callers handle the two differently.
	 */
	public static String getVersionName()
	{
		String versionName = null;
		try
		{
			Context context = getApplicationContext();
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.logE("Failed getting version name.", e);
		}
		return versionName;
	}
	
	public static int getVersionCode() throws RcCoreException
	{
		try
		{
			Context context = getApplicationContext();
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RcCoreException("Failed getting version code.", e);
		}
	}

	public static String getDeviceModel()
	{
		return Build.MANUFACTURER+" "+Build.MODEL;
	}

	public static String getDeviceOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * Plain text replacement, not regex. The next search starts just past the inserted text (pos +
	 * newText.length()), so text produced by a replacement is not matched again. Example:
	 * replaceAll("aa", "a", "ba") gives "baa" after the first swap, resumes the search at index 2,
	 * and ends as "baba".
	 */
	public static String replaceAll(String string, String oldText, String newText)
	{
		StringBuffer sb = new StringBuffer(string);
		int offset = newText.length();
		int pos = sb.toString().indexOf(oldText);
		while (pos >= 0)
		{
			sb.delete(pos, pos+oldText.length());
			sb.insert(pos, newText);
			pos = sb.toString().indexOf(oldText, pos+offset);
		}
		return sb.toString();
	}

	private static TelephonyManager getTelephonyManager(Context context)
	{
		return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Fills a new TelephonyInfo in one pass; any exception raised on the way is rethrown wrapped
	 * in a RuntimeException, so callers get either a filled object or an exception.
	 */
	public static TelephonyInfo getTelephonyInfo()
	{
		try
		{
			Context context = getApplicationContext();
			TelephonyInfo info = new TelephonyInfo();
			info.androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			TelephonyManager tm = getTelephonyManager(context);
			info.deviceID = tm.getDeviceId();
			// Device id falls back in order: telephony device id, then the Wi-Fi MAC address, then
			// the ANDROID_ID read above, so it is null only if all three are.
			if (info.deviceID == null)
			{
				Logger.logI("Device has no id from cell info, using mac address.");
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				info.deviceID = wm.getConnectionInfo().getMacAddress();
				if (info.deviceID == null)
				{
					Logger.logI("Device has no mac address, using Settings.Secure.ANDROID_ID.");
					info.deviceID = info.androidID;
				}
			}
			info.networkName = tm.getNetworkOperatorName();
			// Operator codes and cell info are read only for GSM phones; other phone types keep
			// the defaults set in TelephonyInfo.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
			{
				String operator = tm.getNetworkOperator();
				// The operator string holds the three-digit MCC followed by the MNC; for example
				// "310260" gives MCC 310 and MNC 260.
				if (operator != null && operator.length() >= 3)
				{
					info.networkMCC = Integer.parseInt(operator.substring(0, 3));
					info.networkMNC = Integer.parseInt(operator.substring(3));
				}
				info.cellInfo = CellInfoManager.getCellInfo();
			}
			return info;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can't get telephony info.", e);
		}
	}

	private static ConnectivityManager getConnectivityManager(Context context)
	{
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		return getConnectivityManager(context).getActiveNetworkInfo();
	}

	/**
	 * No active network counts as offline; an active one must also report connected.
	 */
	public static boolean areWeOnline()
	{
		Context context = getApplicationContext();
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * The active network is fetched again after areWeOnline, and the null check covers it being
	 * gone by the second lookup.
	 */
	public static boolean areWeWifi()
	{
		Context context = getApplicationContext();
		boolean areWeWifi = false;
		if (areWeOnline())
		{
			NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
			areWeWifi = (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
		}
		return areWeWifi;
	}

	/**
	 * Returns "Wifi" on Wi-Fi, otherwise "Carrier:" plus the cellular type, for example
	 * "Carrier:EDGE"; being offline also takes the carrier branch, since areWeWifi is false then.
	 */
	public static String getNetworkType()
	{
		String ret;
		Context context = getApplicationContext();
		if (areWeWifi())
		{
			ret = "Wifi";
		}
		else
		{
			String type;
			switch (getTelephonyManager(context).getNetworkType())
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT: type = "1xRTT"; break;
				case TelephonyManager.NETWORK_TYPE_EDGE: type = "EDGE"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0: type = "EVDO_0"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A: type = "EVDO_A"; break;
				case TelephonyManager.NETWORK_TYPE_GPRS: type = "GPRS"; break;
				case TelephonyManager.NETWORK_TYPE_HSDPA: type = "HSDPA"; break;
				case TelephonyManager.NETWORK_TYPE_HSPA: type = "HSPA"; break;
				case TelephonyManager.NETWORK_TYPE_HSUPA: type = "HSUPA"; break;
				case TelephonyManager.NETWORK_TYPE_UMTS: type = "UMTS"; break;
				case TelephonyManager.NETWORK_TYPE_IDEN: type = "IDEN"; break;
				// Any type code not listed above maps to "DEFAULT".
				default: type = "DEFAULT"; break;
			}
			ret = "Carrier:"+type;
		}
		return ret;
	}

	/**
	 * Linear search for the first matching position; -1 when absent or when the array is empty.
	 */
	public static int indexOf(int[] array, int match)
	{
		for (int i=0; i<array.length; i++)
		{
			if (array[i] == match)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same search for objects, using equals so that equal but distinct objects match.
	 */
	public static <T> int indexOf(T[] array, T match)
	{
		for (int i=0; i<array.length; i++)
		{
			// both null, or the element equals the match
			if (array[i] == null ? match == null : array[i].equals(match))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first account, in the order AccountManager lists them, whose type and name
	 * suffix match the two literals below, or null if none does; it uses the context passed in
	 * rather than the application one.
	 */
	public static String getDefaultEmailFromDevice(Context context)
	{
		AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts)
		{
			if ("com.google".equals(account.type))
			{
				if (account.name.endsWith("@gmail.com"))
					return account.name;
			}
		}
		return null;
	}

	/**
	 * Null becomes the empty string; any other string is returned unchanged.
	 */
	public static String defaultString(String src)
	{
		return src == null ? "" : src;
	}
	
	/**
	 * E-mail address validation
	 * 
	 * ex. local-part@domain
	 * @param emailAddress
	 * @return
	 */
	public static boolean isEmailAddressValid(String emailAddress)
	{
		boolean valid = false;
		if (!TextUtils.isEmpty(emailAddress))
		{
			// check the @
			int pos = emailAddress.indexOf('@');
			if (pos >= 0)
			{
				String localPart = emailAddress.substring(0, pos);
				String domainPart = emailAddress.substring(pos+1);
				valid = isEmailLocalPartValid(localPart);
				if (valid)
				{
					valid = isEmailDomainPartValid(domainPart);
				}
			}
		}
		return valid;
	}

	/**
	 * The local part must be non-empty, must not start or end with '.' or contain "..", and every
	 * character must be a digit, a cased letter or one of legalChars. Character.isLowerCase and
	 * isUpperCase accept cased letters beyond ASCII, while letters without case fail.
	 */
	private static boolean isEmailLocalPartValid(String localPart)
	{
		boolean valid = false;
		int len = localPart.length();
		if (len != 0)
		{
			// not starting or ending with '.' or containing "..";
			if (localPart.charAt(0) != '.' &&
				localPart.charAt(len-1) != '.' &&
				localPart.indexOf("..") < 0)
			{
				String legalChars = "!#$%&'*+-/=?^_`{|}~.";
				valid = true;
				for (int i=0; i<len; i++)
				{
					char c = localPart.charAt(i);
					if (!Character.isDigit(c) && 
						!Character.isLowerCase(c) && 
						!Character.isUpperCase(c) &&
						legalChars.indexOf(c) == -1)
					{
						valid = false;
						break;
					}
				}
			}
		}
		return valid;
	}
	
	/**
	 * At least one '.' is required, so "user@localhost" is rejected. Each segment between dots,
	 * the last one included, must pass the segment check, and an empty segment fails, so "a.",
	 * ".a" and "a..b" are all rejected.
	 */
	private static boolean isEmailDomainPartValid(String domainPart)
	{
		boolean valid = false;
		int beginIndex = 0;
		int endIndex = domainPart.indexOf('.');
		String tempSegment;
		if (endIndex >= 0)
		{
			do
			{
				tempSegment = domainPart.substring(beginIndex, endIndex);
				if (!isEmailFieldDomainPartSegmentValid(tempSegment))
				{
					valid = false;
					break;
				}
				beginIndex = endIndex + 1;
				endIndex = domainPart.indexOf('.', beginIndex);
				if (endIndex == -1)
				{
					tempSegment = domainPart.substring(beginIndex);
					valid = isEmailFieldDomainPartSegmentValid(tempSegment);
					break;
				}
			}
			while(true);
		}
		return valid;
	}
	
	/**
	 * A segment must be non-empty and may hold only digits, cased letters, '-' and '_', with no
	 * rule on where '-' appears or on length.
	 */
	private static boolean isEmailFieldDomainPartSegmentValid(String domainSegment)
	{
		boolean valid = false;
		int len = domainSegment.length();
		if (len != 0)
		{
			valid = true;
			for (int i=0; i<len; i++)
			{
				char c = domainSegment.charAt(i);
				if (!Character.isDigit(c) && 
					!Character.isLowerCase(c) && 
					!Character.isUpperCase(c) &&
					c != '-' &&
					c != '_')
					{
						valid = false;
						break;
					}
			}
		}
		return valid;
	}

	/**
	 * Returns the value of name up to the next '&' or the end of the string, percent-decoded, or
	 * null when the name is not found. Example: for "app:id=7&title=a%20b", name "title" yields "a
	 * b".
	 */
	public static String getURLParam(String url, String name)
	{
		int paramStartIndex = paramBegin(url, name);

		if (paramStartIndex >= 0)
		{
			int paramEndIndex = paramEnd(url, paramStartIndex);
			String paramValue = url.substring(paramStartIndex, paramEndIndex);
			return urlDecode(paramValue);
		}
		return null;
	}

	/**
	 * ":name=" is tried first and "&name=" only if it is absent, so a match after ':' wins even if
	 * the name appears again later; a name directly after '?' is not found. The result is the
	 * index of the value's first character, or -1.
	 */
	private static int paramBegin(String url, String name)
	{
		int paramStartIndex = url.indexOf(":" + name + "=");
		if (paramStartIndex >= 0)
		{
			// ":" + name + "="
			paramStartIndex += 1 + name.length() + 1;
		}
		else
		{
			paramStartIndex = url.indexOf("&" + name + "=");
			if (paramStartIndex >= 0)
			{
				// "&" + name + "="
				paramStartIndex += 1 + name.length() + 1;
			}
		}
		return paramStartIndex;
	}

	/**
	 * A value with no later '&' runs to the end of the string.
	 */
	private static int paramEnd(String url, int paramStartIndex)
	{
		int paramEndIndex = url.indexOf('&', paramStartIndex);
		if (paramEndIndex < 0)
		{
			paramEndIndex = url.length();
		}
		return paramEndIndex;
	}

	/**
	 * Collects raw bytes from %XX escapes and ASCII characters and then decodes them as UTF-8, so
	 * "%C3%A9" becomes the single character "é". Sizing the buffer at s.length() is enough because
	 * each input character yields at most one byte. '+' is kept as is rather than turned into a
	 * space.
	 */
	public static String urlDecode(String s)
	{
		byte[] bytes = new byte[s.length()];
		int len = 0;
		int i = 0;
		char c;
		while (i < s.length())
		{
			c = s.charAt(i++);
			// A '%' needs two more characters after it to count as an escape, so a '%' in the last
			// two positions is copied as a literal byte; non-hex digits after '%' raise
			// IllegalArgumentException.
			if (c == '%' && (i+1) < s.length())
			{
				String h = s.substring(i,i+2);
				try
				{
					bytes[len++] = (byte) Integer.parseInt(h, 16);
				}
				catch (NumberFormatException nfe)
				{
					throw new IllegalArgumentException();
				}
				i += 2;
			}
			else
			{
				if (c < 0x80)
				{
					bytes[len++] = (byte) c;
				}
				else
				{
					// chars higher than 127 should have been escaped % - no go !!!
					throw new IllegalArgumentException();
				}
			}
		}
		try
		{
			return new String(bytes, 0, len, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(bytes, 0, len);
		}
	}

	/**
	 * Appends the User singleton's client id and guid, joined with '&' when the URL already
	 * contains '?' and with '?' otherwise. Example: "page" becomes
	 * "page?clientid=<id>&clientguid=<guid>".
	 */
	public static String appendParmsToUrl(String url)
	{
		StringBuffer sb = new StringBuffer();
		if (url.indexOf('?') >= 0)
		{
			// already has params - append the "client info"
			sb.append(url).append('&');
		}
		else
		{
			// no params in this url - adding them
			sb.append(url).append('?');
		}
		User user = User.getInstance();
		sb.append("clientid=").append(user.getClientID()).append("&clientguid=").append(user.getClientGUID());
		return sb.toString();
	}

	/**
	 * Changes hue of a color, the result maintains the alpha supplied
	 * applies theme hue as configured in application themeHue 
	 * @param rgb		: color RGB value
	 * @return
	 */
	public static int changeHueToTheme(int rgb)
	{
		// The theme hue is read from the customization on every call, so a change applies to later
		// calls.
		int hue = AppletApplication.getInstance().getAppletCustomization().themeHue;
		// -1 means no theme hue is configured
		if (hue != -1)
		{
			rgb = changeHue(rgb, hue);
		}
		return rgb;
	}

	/**
	 * Changes hue of a color, the result maintains the alpha supplied
	 * @param rgb		: color RGB value
	 * @param hue		: hue 0..360
	 * @return
	 */
	private static int changeHue(int rgb, int hue)
	{
		// Saturation and value are kept and only the hue is replaced, then alpha is restored; for
		// example, opaque pure red (hue 0) with hue 120 becomes opaque pure green.
		float hsv[] = new float[3];
		Color.colorToHSV(rgb, hsv);
		hsv[0] = hue;
		return Color.HSVToColor(Color.alpha(rgb), hsv);
	}
}
