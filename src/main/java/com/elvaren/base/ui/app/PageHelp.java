/*
 * Gathers static helpers for an Android app's screens: unit conversion, formatting of dates,
 * durations, distances and fees, input checks that return a message or null, and settings kept in
 * the "share_value" preferences file. It also builds an Apache HttpClient with timeouts, a TLS
 * socket factory and an APN proxy, reads ringtone entries from MediaStore, crops, rounds, scales
 * and compresses bitmaps, and starts dial, SMS and crop activities. Several static fields are
 * filled lazily from the first Context passed in and then reused: the preferences, an
 * ActivityManager, and the toast views behind showMsg and the success and failure toasts. The date
 * formatters share static SimpleDateFormat instances across calls.
 */
package com.elvaren.base.ui.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaren.base.tool.DateHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.tool.TimeOfMinutes;
import com.elvaren.base.ui.myview.HorizontalListView;
import com.elvaren.fanggo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * All members are static apart from Dp2Px and Px2Dp, which need an instance; the cached static
 * fields keep whatever the first caller's Context produced, so later calls reuse them whatever
 * Context they pass.
 */
public class PageHelp
{
	/**
	 * Sentinel request code: toDialForResult starts the dialer with startActivity when it receives
	 * this value and with startActivityForResult for any other.
	 */
	private static final int DEFAULTREQUESTCODE = -10086;


	public static final String MARK_SEPARATOR = "-";
	public static final String MARK_JOIN = ":";


	/**
	 * Returned by the date formatters, getQueryParameter and disturbNickname in place of a null
	 * result, so those callers always get a non-null String.
	 */
	private static final String _nullStr = "";

	/**
	 * The formatters below share these instances across calls; each pattern fixes the output text,
	 * e.g. timeFormat writes hour 9, minute 5, second 0 as "09:05:00", and showlongtimefullFormat
	 * writes every field with no separators.
	 */
	private static final SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat showtimeFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat showlongtimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final SimpleDateFormat showlongtimefullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat datechFormat = new SimpleDateFormat("MM???dd???");


	/**
	 * Five labels indexed by a day offset plus two: formatDateWeekDay and formatDateFullWeekDay
	 * map offset -2 to index 0 and offset 2 to index 4.
	 */
	public static final String CN_DAY[] = { "???\ufffd?", "??\ufffd\u5929", "\ufffd?\ufffd?",
			"???\ufffd?", "???\ufffd?" };
	/**
	 * Seven labels indexed by java.util.Date.getDay(), where 0 is Sunday and 6 is Saturday.
	 */
	public static final String CN_WEEK[] = { "??\ufffd\ufffd??", "??\ufffd\ufffd??", "??\ufffd\ufffd??",
			"??\ufffd\ufffd??", "??\ufffd\ufffd??", "??\ufffd\ufffd??", "??\ufffd\ufffd??" };


	/**
	 * Lookup from a class's simple name to an Activity class; a name with no entry yields null
	 * from both getMapping overloads.
	 */
	private static final Map<String,Class<? extends Activity>> modelMapping=new HashMap<String,Class<? extends Activity>>();

	/**
	 * Keys by getSimpleName(), so classes with the same simple name in different packages resolve
	 * to the same entry.
	 */
	public static Class<? extends Activity> getMapping(Class<?> cls)
	{
		return getMapping(cls.getSimpleName());
	}

	public static Class<? extends Activity> getMapping(String clsname)
	{
		return modelMapping.get(clsname);
	}
	/**
	 * Cached by getSp on first use; getDefaultRing opens the same "share_value" file directly
	 * instead of going through this field.
	 */
	private static SharedPreferences m_Sp = null;
	private static AlarmManager aManager;
	/**
	 * Preference keys in the "share_value" file, read and written through getSp by the getters and
	 * setters below.
	 */
	private static final String DEFAULT_RING = "default_ring";
	private static final String TOGGLE_AWOKE = "toggle_awoke";
	private static final String TOGGLE_GUIDE = "toggle_guide";
	private static final String HAD_JOIN_XQ = "had_join_xq";

	private static final String SAVED_VALIDORDER_NUMBER = "saved_validorder_number";
	private static final String HAD_SCAN_STATIONS = "had_scan_stations";

	public static final String ISFIRT_LOADCONTACT = "isfirt_loadcontact";

	/**
	 * Colour strings in #RRGGBB form, used as font colours by addColorToText and its two wrappers.
	 */
	public static final String COL_MAIN = "#fa6648";
	public static final String COL_MAIN_GREEN = "#349f70";
	public static final String COL_FIRST = "#5d5a5a";
	public static final String COL_SENCOND = "#9f9f9f";
	public static final String COL_BLUE = "#298df4";
	public static final String COL_JADE = "#54cfb6";
	public static final String COL_RED = "#FF0000";
	public static final String COL_BACK = "#FF9000";

	/**
	 * Adding 0.5 before the int cast rounds a positive result to the nearest pixel: at density
	 * 1.5, 3 dip gives 4.5 + 0.5 = 5 px.
	 */
	public static int dip2px(DisplayMetrics dm, int dipValue)
	{
		return (int) (dipValue * dm.density + 0.5f);
	}

	/**
	 * Inverse of dip2px with the same rounding: at density 2.0, 5 px gives 2.5 + 0.5 = 3 dip.
	 */
	public static int px2dip(DisplayMetrics dm, int pxValue)
	{
		final float scale = dm.density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Uses scaledDensity, which includes the user's font scale, rather than density; at
	 * scaledDensity 3.0, 40 px gives 13.33 + 0.5, truncated to 13 sp.
	 */
	public static int px2sp(DisplayMetrics dm, int pxValue)
	{
		final float fontScale = dm.scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * At scaledDensity 2.0, 14 sp gives 28 + 0.5, truncated to 28 px.
	 */
	public static int sp2px(DisplayMetrics dm, int spValue)
	{
		final float fontScale = dm.scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public static final String REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

	/**
	 * Null and empty input return false before matching; the pattern is compiled again on every
	 * call and must match the whole string.
	 */
	public static boolean validateEmail(String email)
	{
		if (TextUtils.isEmpty(email))
		{
			return false;
		}
		return Pattern.compile(REGEX_EMAIL).matcher(email).matches();
	}

	public static String formatDate(Date d)
	{
		if(d == null)
			return _nullStr;
		return dateFormat.format(d);
	}

	public static String formatChDate(Date d){
		if(d == null)
			return _nullStr;
		return datechFormat.format(d);
	}

	/**
	 * Compares only the text before the first dot and, when that is equal, the text after the last
	 * dot, returning their numeric difference through Misc.toInt with 0 passed as fallback.
	 * "2.0.1" against "1.9.9" gives 2 - 1 = 1, and "1.0.3" against "1.0.7" gives 3 - 7 = -4. Each
	 * string needs a dot, since indexOf then returns -1 and substring(0, -1) throws.
	 */
	public static int compareVersion(String version1,String version2)
	{
		String ver1 = version1.substring(0, version1.indexOf("."));
		String ver2 = version2.substring(0, version2.indexOf("."));
		int res = 0;
		// Differing leading parts are compared as numbers, so "10" against "9" gives 1 rather than
		// a text ordering.
		if( !ver1.equals(ver2)){
			 res = Misc.toInt(ver1, 0) - Misc.toInt(ver2, 0);

		}else{
			 ver1 =version1.substring(version1.lastIndexOf(".")+1);
			 ver2 =version2.substring(version2.lastIndexOf(".")+1);
			 // Equal trailing text gives 0 without parsing.
			 if( ver1.equals(ver2)){
				 res = 0;
			 }else{
				  res = Misc.toInt(ver1, 0) - Misc.toInt(ver2, 0);
			 }
		}

		return res;
	}
	public static String formatTime(Date d)
	{
		if(d == null)
			return _nullStr;
		return timeFormat.format(d);
	}
	public static String formatFullTime(Date d)
	{
		if(d == null)
			return _nullStr;
		return showlongtimefullFormat.format(d);
	}
	public static String formatShortTime(Date d)
	{
		if(d == null)
			return _nullStr;
		return showtimeFormat.format(d);
	}
	public static String formatLongTime(Date d)
	{
		if(d == null)
			return _nullStr;
		return showlongtimeFormat.format(d);
	}

	/**
	 * Parses the string with Uri.parse and delegates; a missing parameter, or one whose lookup
	 * throws, comes back as the empty result.
	 */
	public static String getQueryParameter(String sUri,String name)
	{
    	Uri uri=Uri.parse(sUri);
    	return getQueryParameter(uri,name);
	}

	public static String getQueryParameter(Uri uri,String name)
	{
    	String res=null;
    	// Uri.getQueryParameter throws UnsupportedOperationException on opaque URIs; that is
    	// logged and handled like an absent parameter.
    	try
    	{
    		res=uri.getQueryParameter(name);
    	} catch (Exception e)
    	{
    		Misc._Logger.warn(e.toString(),e);
    	}
    	return res==null?_nullStr:res;
	}
	/**
	 * Converts half-width ASCII to full-width forms: space becomes U+3000 and each printable
	 * character from '!' (0x21) to '~' (0x7E) is shifted by 0xFEE0, so 'A' (0x41) becomes U+FF21.
	 * Null input throws.
	 */
	public static String toSBC(String input)
	{
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			// The space is replaced first; U+3000 lies outside '!'..'~', so the shift below leaves
			// it alone.
			if (c[i] == ' ')
			{
				c[i] = '\u3000';
			}
			if (c[i] >= '!' && c[i] <= '~')
			{
				c[i] += 0xfee0;
			}
		}
		return new String(c);
	}

	/**
	 * Inverse of toSBC: U+3000 becomes a space and U+FF01..U+FF5E shift down by 0xFEE0 into
	 * '!'..'~', e.g. U+FF21 back to 'A'; the strict bounds leave U+FF00 and U+FF5F untouched.
	 */
	public static String toDBC(String input)
	{
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] == '\u3000')
			{
				c[i] = ' ';
			}
			else if (c[i] > '\uFF00' && c[i] < '\uFF5F')
			{
				c[i] -= 0xfee0;
			}
		}
		return new String(c);
	}

	/**
	 * Returns MediaEntry.MUTE followed by one entry per external audio row with its title and file
	 * path, in the order the provider returns them; a null cursor leaves the list holding MUTE
	 * alone.
	 */
	public static List<MediaEntry> getAllRing(Context context)
	{
		List<MediaEntry> res = new ArrayList<MediaEntry>();
		ContentResolver contentResolver = context.getContentResolver();
		final String[] SECTION_PROJECTION = { MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA };
		Cursor cur = contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				SECTION_PROJECTION, null, null, null);

		// Added before the query result is read, so the list is never empty.
		res.add(MediaEntry.MUTE);

		if (cur != null)
		{
			while (cur.moveToNext())
			{
				res.add(new MediaEntry(cur.getString(0), cur.getString(1)));
			}
			cur.close();
		}
		return res;
	}

	/**
	 * Falls back in order: the entry parsed from the saved preference, then the first external
	 * audio row, then the first internal audio row, and MediaEntry.MUTE when none of them yields
	 * an entry.
	 */
	public static MediaEntry getDefaultRing(Context context)
	{
		// A missing key passes null to MediaEntry.parse, and a null result moves on to the
		// MediaStore lookups.
		MediaEntry media = MediaEntry.parse(context.getSharedPreferences(
				"share_value", Context.MODE_PRIVATE).getString(
						DEFAULT_RING, null));
		if (media == null)
		{
			ContentResolver contentResolver = context.getContentResolver();
			final String[] SECTION_PROJECTION = { MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA };
			Cursor cur = contentResolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					SECTION_PROJECTION, null, null, null);
			if (cur != null)
			{
				if (cur.moveToNext())
				{
					media = new MediaEntry(cur.getString(0), cur.getString(1));
				}
				cur.close();
			}
		}
		// Reached only when neither the preference nor external storage produced an entry.
		if( media==null){
			ContentResolver contentResolver = context.getContentResolver();
			final String[] SECTION_PROJECTION = { MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA };
			Cursor cur = contentResolver.query(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
					SECTION_PROJECTION, null, null, null);
			if(cur!=null){
					if (cur.moveToNext())
					{
						media = new MediaEntry(cur.getString(0), cur.getString(1));
					}
					cur.close();
			}
		}
		return media == null ? MediaEntry.MUTE : media;
	}


	/**
	 * Lazily caches the preferences of the first Context passed in; once m_Sp is set, the Context
	 * argument is no longer used.
	 */
	private static SharedPreferences getSp(Context context)
	{
		if (m_Sp == null)
		{
			m_Sp = context.getSharedPreferences("share_value",
					Context.MODE_PRIVATE);
		}
		return m_Sp;
	}

	/**
	 * Stores media.toString(), the text getDefaultRing later hands to MediaEntry.parse; commit()
	 * writes synchronously and its boolean result is dropped, as in every setter here.
	 */
	public static void saveDefaultRing(Context context, MediaEntry media)
	{
		getSp(context).edit().putString(DEFAULT_RING, media.toString()).commit();
	}

	/**
	 * Defaults to true when never set, as does getToggleGuide; the XQ and station flags default to
	 * false.
	 */
	public static boolean getToggleAwoke(Context context)
	{
		return getSp(context).getBoolean(TOGGLE_AWOKE, true);
	}

	public static void setToggleAwoke(Context context, boolean isToggle)
	{
		getSp(context).edit().putBoolean(TOGGLE_AWOKE, isToggle).commit();
	}

	public static boolean getToggleGuide(Context context)
	{
		return getSp(context).getBoolean(TOGGLE_GUIDE, true);
	}

	public static void setHadJoinedXQ(Context context, boolean t)
	{
		getSp(context).edit().putBoolean(HAD_JOIN_XQ, t).commit();
	}

	public static boolean hadJoinedXQ(Context context)
	{
		return getSp(context).getBoolean(HAD_JOIN_XQ, false);
	}
	private static final int[] DEFAULT_VALIDEORDER_NOARRAY = new int[] { 0, 0, 0, 0 };

	/**
	 * Splits the stored comma list into ints through Misc.toInt with 0 passed as fallback; the
	 * result has as many elements as there are comma-separated fields, not a fixed four.
	 */
	public static int[] getValidOrderNumber(Context context){
		String temp = getSp(context).getString(SAVED_VALIDORDER_NUMBER, _nullStr);
		if (Misc.isEmpty(temp))
		{
			// Returns the shared default array itself, so a caller writing into the result changes
			// what later calls return while nothing is saved.
			return DEFAULT_VALIDEORDER_NOARRAY;
		}
		String[] numString = temp.split(",");
		int[] res = new int[numString.length];
		for( int i=0;i<res.length; i++){
			res[i] = Misc.toInt(numString[i], 0);
		}
		return res;
	}

	/**
	 * Writes exactly the first four elements as "a,b,c,d", e.g. {3, 0, 1, 2} becomes "3,0,1,2"; an
	 * array shorter than four throws ArrayIndexOutOfBoundsException and extra elements are
	 * dropped. Null is ignored.
	 */
	public static void setValidOrderNumber(Context context,int[] validorderNumber){
		if( validorderNumber == null )
			return;
		String temp = validorderNumber[0] + "," + validorderNumber[1] + "," + validorderNumber[2] +","+validorderNumber[3];
		getSp(context).edit().putString( SAVED_VALIDORDER_NUMBER, temp).commit();
	}

	public static void setHadScanStations(Context context,boolean t)
	{
		getSp(context).edit().putBoolean(HAD_SCAN_STATIONS, t).commit();
	}

	public static boolean hadScanStations(Context context)
	{
		return getSp(context).getBoolean(HAD_SCAN_STATIONS, false);
	}

	public static void setToggleGuide(Context context, boolean isToggle)
	{
		getSp(context).edit().putBoolean(TOGGLE_GUIDE, isToggle).commit();
	}

	/**
	 * Splits a minute count into days, remaining hours and remaining minutes, each followed by a
	 * unit label, behind a leading space; values TimeOfMinutes.isInvalid rejects become "-". 1500
	 * gives m = 0, h = 25, d = 1, so 1 day, 25 % 24 = 1 hour and 0 minutes; the minute part is
	 * always written.
	 */
	public static final String formatMinutes(int minutes)
	{
		if (TimeOfMinutes.isInvalid(minutes))
			return "-";
		int m = minutes % 60;
		int h = minutes / 60;
		int d = h / 24;

		StringBuilder sb = new StringBuilder(" ");
		if (d > 0)
			sb.append(d).append("\ufffd?");
		// Tests the total hours, so exactly 1440 minutes still writes an hour part of 24 % 24 = 0.
		if (h > 0)
			sb.append(h % 24).append("\ufffd????");
		sb.append(m).append("??????");
		return sb.toString();
	}
	/**
	 * Builds an HTTP/1.1 client with UTF-8 content charset, the given connect and read timeouts in
	 * milliseconds, a thread-safe connection manager over plain http on 80 and TLS on 443, and the
	 * retry handler below. Any exception during setup is logged and a bare DefaultHttpClient,
	 * without these timeouts or the proxy, is returned instead.
	 */
	public static HttpClient getHttpClient(Context context,
			int connectionTimeout, int socketTimeout)
	{
		try
		{
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params,
					connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// An empty key store, created by load(null, null), is what the Apache SSLSocketFactory
			// superclass receives; MySSLSocketFactory makes its sockets from its own SSLContext.
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
			httpClient.setHttpRequestRetryHandler(httpRequestRetryHandler);
			HttpHost proxy = null;
			WifiManager tpm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// With Wi-Fi off the client routes through the proxy host of the preferred APN on port
			// 80, if that row has a non-blank "proxy" column; any failure reading it leaves proxy
			// null.
			if (!tpm.isWifiEnabled()){
				Cursor c = null;
				try
				{
					final Uri contentUri = Uri.parse("content://telephony/carriers/preferapn");
					c = context.getContentResolver().query(contentUri, null, null, null, null);
					if (c != null && c.moveToFirst())
					{
						final String proxyHost = c.getString(c.getColumnIndex("proxy"));
						if (proxyHost != null && proxyHost.trim().length() > 0)
						{
							proxy = new HttpHost(proxyHost, 80);
						}
					}
				}
				catch (Exception e)
				{
					// no APN proxy available
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
				}
			}
			// A null DEFAULT_PROXY means direct connections, so with Wi-Fi on, or after a failed
			// APN lookup, no proxy is used.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			return httpClient;
		}
		catch (Exception e)
		{
			Misc._Logger.warn(e.toString(),e);
		}
		return new DefaultHttpClient();
	}
	/**
	 * Allows one retry: executionCount is the number of attempts made, so after the first failure
	 * (count 1) a connect timeout or an empty response is retried, and after the second (count 2)
	 * nothing is. Other IOExceptions are not retried.
	 */
	static HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {
		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
		{
			if (executionCount >= 2)
				return false;

			if (exception instanceof ConnectTimeoutException
					|| exception instanceof NoHttpResponseException)
			{
				return true;
			}

			return false;
		}
	};
	/**
	 * Creates TLS sockets from an SSLContext that init(null, null, null) sets up with the
	 * platform's default key managers, trust managers and random source, while keeping the
	 * superclass's hostname verifier.
	 */
	static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// platform default trust managers
			sslContext.init(null, null, null);
		}

		/**
		 * Layers TLS over an already connected socket, as when tunnelling through a proxy, then
		 * runs the superclass's hostname verifier, which throws an IOException when the
		 * certificate does not match host.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		/**
		 * Returns an unconnected socket that the connection manager connects itself.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

	}
	/**
	 * Reads the signing certificate of the installed package named in the call, rebuilds a
	 * reference string from genuineSignatureBytes and compares the two character by character. It
	 * returns status strings: "true" when the table is empty, "0" on a length mismatch, "-1" when
	 * some character differs, "1" when all match, and "10000" when that package is not installed.
	 */
	public static String validateGenuine(Context context){
	    Signature[] signs = null;
		try
		{
			signs = context.getPackageManager().getPackageInfo("com.ourlinc", PackageManager.GET_SIGNATURES).signatures;
			String sign = signs[0].toCharsString();
			byte[] bytes = genuineSignatureBytes();
			if( bytes.length == 0 ){
				return "true";
			}
			StringBuilder signStr = new StringBuilder();
			// Each byte becomes one char and positions 5 through 9 are skipped, so the reference
			// string is five characters shorter than the table.
			for(int i= 0; i<bytes.length; i++){
				if( i>= 5 && i<=9)
					continue;
				signStr.append((char)bytes[i]);
			}

			if( signStr.length() != sign.length() ){
				return "0";
			}
			int len = signStr.length();
			// Counts the matching prefix; the loop stops at the first differing position, so
			// firstDif equals len only on a full match.
			int firstDif = 0;
			for(int i=0;i<len; i++ ){
				if( signStr.charAt(i) != sign.charAt(i) ){
					break;
				}
				firstDif++;
			}

			if( firstDif < len ){
				return "-1";
			}
			if( firstDif == len ){
				return "1";
			}

			if( firstDif != len ){
				return String.valueOf(10001);
			}
			return "false";
		}
		catch (PackageManager.NameNotFoundException e) {
			Misc._Logger.warn(e.toString(),e);
			return "10000";
		}
	}

	/**
	 * Builds a new array on every call; validateGenuine reads its entries as single characters.
	 */
	private static byte[] genuineSignatureBytes()
	{
		return new byte[]{51, 48, 56, 50, 48, 52, 101, 100, 56, 99, 50, 53, 98, 51, 48, 56, 50, 48, 49, 99, 52, 97, 48,
				48, 51, 48, 50, 48, 49, 48, 50, 48, 50, 48, 52, 52, 101, 100, 56, 99, 101, 99, 98, 51, 48, 48, 100, 48,
				54, 48, 57, 50, 97, 56, 54, 52, 56, 56, 54, 102, 55, 48, 100, 48, 49, 48, 49, 48, 53, 48, 53, 48, 48,
				51, 48, 55, 49, 51, 49, 48, 98, 51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 54, 49, 51, 48, 50,
				52, 51, 52, 101, 51, 49, 48, 98, 51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 56, 49, 51, 48, 50,
				52, 55, 52, 52, 51, 49, 49, 50, 51, 48, 49, 48, 48, 54, 48, 51, 53, 53, 48, 52, 48, 55, 49, 51, 48, 57,
				54, 55, 55, 53, 54, 49, 54, 101, 54, 55, 55, 97, 54, 56, 54, 102, 55, 53, 51, 49, 49, 55, 51, 48, 49,
				53, 48, 54, 48, 51, 53, 53, 48, 52, 48, 97, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97,
				55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 49, 55, 51, 48, 49,
				53, 48, 54, 48, 51, 53, 53, 48, 52, 48, 98, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97,
				55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 48, 102, 51, 48, 48,
				100, 48, 54, 48, 51, 53, 53, 48, 52, 48, 51, 49, 51, 48, 54, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56,
				54, 53, 51, 48, 50, 48, 49, 55, 48, 100, 51, 49, 51, 49, 51, 49, 51, 50, 51, 48, 51, 50, 51, 49, 51, 51,
				51, 49, 51, 50, 51, 52, 51, 51, 53, 97, 49, 56, 48, 102, 51, 50, 51, 48, 51, 54, 51, 54, 51, 48, 51, 57,
				51, 48, 51, 52, 51, 49, 51, 51, 51, 49, 51, 50, 51, 52, 51, 51, 53, 97, 51, 48, 55, 49, 51, 49, 48, 98,
				51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 54, 49, 51, 48, 50, 52, 51, 52, 101, 51, 49, 48, 98,
				51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 56, 49, 51, 48, 50, 52, 55, 52, 52, 51, 49, 49, 50,
				51, 48, 49, 48, 48, 54, 48, 51, 53, 53, 48, 52, 48, 55, 49, 51, 48, 57, 54, 55, 55, 53, 54, 49, 54, 101,
				54, 55, 55, 97, 54, 56, 54, 102, 55, 53, 51, 49, 49, 55, 51, 48, 49, 53, 48, 54, 48, 51, 53, 53, 48, 52,
				48, 97, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54,
				53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 49, 55, 51, 48, 49, 53, 48, 54, 48, 51, 53, 53, 48, 52,
				48, 98, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54,
				53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 48, 102, 51, 48, 48, 100, 48, 54, 48, 51, 53, 53, 48, 52,
				48, 51, 49, 51, 48, 54, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 51, 48, 56, 49, 57, 102, 51,
				48, 48, 100, 48, 54, 48, 57, 50, 97, 56, 54, 52, 56, 56, 54, 102, 55, 48, 100, 48, 49, 48, 49, 48, 49,
				48, 53, 48, 48, 48, 51, 56, 49, 56, 100, 48, 48, 51, 48, 56, 49, 56, 57, 48, 50, 56, 49, 56, 49, 48, 48,
				97, 54, 49, 99, 49, 52, 97, 52, 55, 54, 101, 56, 97, 54, 54, 49, 102, 102, 56, 56, 54, 53, 48, 57, 100,
				50, 51, 98, 55, 54, 52, 102, 55, 100, 56, 56, 50, 51, 49, 48, 56, 102, 57, 54, 56, 102, 48, 56, 53, 53,
				52, 97, 51, 101, 53, 97, 101, 56, 98, 53, 50, 55, 48, 97, 51, 54, 53, 55, 97, 55, 97, 53, 53, 98, 56,
				56, 102, 102, 52, 98, 100, 54, 50, 51, 50, 49, 102, 50, 52, 99, 51, 53, 52, 101, 54, 56, 55, 102, 56,
				56, 52, 98, 99, 57, 52, 54, 51, 100, 97, 51, 53, 56, 48, 56, 99, 48, 50, 54, 98, 50, 97, 102, 55, 99,
				102, 98, 51, 54, 101, 55, 97, 50, 99, 50, 100, 53, 48, 53, 101, 56, 99, 98, 57, 56, 56, 48, 102, 102,
				102, 101, 100, 102, 55, 48, 57, 56, 101, 102, 56, 49, 97, 52, 97, 102, 102, 49, 50, 102, 52, 55, 53, 49,
				48, 101, 101, 53, 48, 102, 57, 48, 52, 100, 56, 55, 56, 54, 101, 49, 102, 50, 98, 102, 98, 55, 50, 55,
				102, 97, 48, 57, 56, 98, 102, 57, 54, 57, 51, 49, 51, 98, 99, 100, 54, 55, 55, 99, 100, 97, 55, 50, 99,
				53, 100, 102, 50, 48, 51, 56, 55, 49, 52, 101, 49, 56, 54, 97, 100, 51, 57, 49, 49, 53, 53, 50, 54, 54,
				56, 48, 56, 56, 101, 100, 101, 99, 99, 49, 48, 50, 48, 51, 48, 49, 48, 48, 48, 49, 51, 48, 48, 100, 48,
				54, 48, 57, 50, 97, 56, 54, 52, 56, 56, 54, 102, 55, 48, 100, 48, 49, 48, 49, 48, 53, 48, 53, 48, 48,
				48, 51, 56, 49, 56, 49, 48, 48, 49, 49, 50, 57, 49, 102, 55, 50, 100, 101, 100, 53, 101, 54, 97, 49, 98,
				50, 98, 50, 100, 102, 48, 52, 51, 55, 99, 57, 53, 56, 101, 54, 51, 52, 56, 98, 56, 52, 50, 56, 99, 52,
				50, 99, 55, 56, 56, 102, 57, 49, 52, 51, 102, 99, 97, 56, 49, 51, 97, 53, 52, 57, 98, 53, 98, 102, 50,
				56, 56, 53, 54, 48, 54, 52, 52, 54, 55, 57, 50, 50, 57, 101, 51, 57, 50, 52, 101, 49, 48, 57, 99, 53,
				56, 52, 101, 50, 97, 49, 57, 99, 54, 52, 52, 98, 54, 54, 100, 49, 55, 99, 100, 100, 48, 51, 97, 57, 100,
				54, 49, 57, 55, 99, 53, 54, 52, 55, 54, 97, 57, 102, 57, 54, 56, 56, 53, 56, 98, 50, 53, 49, 98, 98, 54,
				56, 57, 48, 57, 56, 53, 98, 56, 48, 48, 52, 55, 99, 54, 54, 52, 97, 97, 52, 48, 55, 99, 57, 57, 54, 51,
				99, 49, 97, 55, 55, 49, 102, 57, 48, 57, 97, 49, 100, 51, 57, 57, 51, 51, 100, 55, 56, 53, 102, 102, 57,
				51, 48, 52, 55, 54, 98, 98, 102, 48, 56, 53, 56, 56, 55, 48, 102, 48, 101, 57, 102, 48, 101, 56, 49, 52,
				56, 51, 55, 54, 57, 48, 99, 56, 53, 51, 51, 50, 55, 99, 48, 52, 102, 56, 48, 54, 55, 55, 57, 54, 97, 54,
				54, 53, 57, 101, 99, 100, 100, 99, 102, 53, 57};
	}

	/**
	 * The validators here return a message to show, or null when the value passes; checks run in
	 * order empty, length, then forbidden characters, so only the first failure is reported.
	 */
	public static String checkPoiNickname(String nickname)
	{
		if (nickname == null || nickname.length() <= 0)
		{
			return "\u8bf7\ufffd????\ufffd\ufffd??\ufffd?";
		}
		else if (nickname.length() > 50)
		{
			return "???\ufffd?\ufffd???\ufffd\ufffd??\ufffd?50\ufffd?\ufffd?\ufffd?";
		}
		else
		{
			char[] nickc = nickname.toCharArray();
			for (char c : nickc)
			{
				// The same seventeen forbidden characters are checked in checkPassengerName and
				// checkNickName.
				if (c == '~' || c == '!' || c == '#' || c == '$' || c == '%'
						|| c == '^' || c == '*' || c == '=' || c == ':'
						|| c == ';' || c == '"' || c == '?' || c == '<'
						|| c == '>' || c == '|' || c == '\\' || c == '/')
				{
					return "???\ufffd?\ufffd???\ufffd\ufffd???????\ufffd\ufffd??\ufffd?\ufffd?";
				}
			}
		}
		return null;
	}

	/**
	 * Uses Misc.isEmpty for the empty test and a 15-character limit; otherwise it follows
	 * checkPoiNickname.
	 */
	public static String checkPassengerName(String value)
	{
		if (Misc.isEmpty(value))
		{
			return "\u8bf7\ufffd????\ufffd\ufffd?????\u4fe1\ufffd??";
		}
		else if (value.length() > 15)
		{
			return "\ufffd????\ufffd???\ufffd\ufffd??\ufffd?15\ufffd?\ufffd?\ufffd?";
		}
		else
		{
			char[] nickc = value.toCharArray();

			for (char c : nickc)
			{
				if (c == '~' || c == '!' || c == '#' || c == '$' || c == '%'
						|| c == '^' || c == '*' || c == '=' || c == ':'
						|| c == ';' || c == '"' || c == '?' || c == '<'
						|| c == '>' || c == '|' || c == '\\' || c == '/')
				{
					return "\ufffd????\ufffd???\ufffd\ufffd????? ~ ! # $ % ^ * = : ; \" ? < > | \\ / \ufffd???\ufffd\ufffd??\ufffd?\ufffd?";
				}
			}
		}
		return null;
	}

	/**
	 * Same rules as checkPassengerName, 15 characters and the same forbidden set, with its own
	 * messages.
	 */
	public static String checkNickName(String value)
	{
		if (Misc.isEmpty(value))
		{
			return "\u8bf7\ufffd????\ufffd\ufffd?\ufffd\u79f0";
		}
		else if (value.length() > 15)
		{
			return "??\ufffd\u79f0\ufffd???\ufffd\ufffd??\ufffd?15\ufffd?\ufffd?\ufffd?";
		}
		else
		{
			char[] nickc = value.toCharArray();
			for (char c : nickc)
			{
				if (c == '~' || c == '!' || c == '#' || c == '$' || c == '%'
						|| c == '^' || c == '*' || c == '=' || c == ':'
						|| c == ';' || c == '"' || c == '?' || c == '<'
						|| c == '>' || c == '|' || c == '\\' || c == '/')
				{
					return "??\ufffd\u79f0\ufffd???\ufffd\ufffd????? ~ ! # $ % ^ * = : ; \" ? < > | \\ / \ufffd???\ufffd\ufffd??\ufffd?\ufffd?";
				}
			}
		}
		return null;
	}


	/**
	 * Offsets from -2 to 2 pick a fixed CN_DAY label and ignore checkInDate, which may then be
	 * null; any other offset uses the weekday, e.g. offset 5 on a date whose getDay() is 3 returns
	 * CN_WEEK[3].
	 */
	public static String formatDateWeekDay(Date checkInDate, int intervalDay)
	{

		switch (intervalDay)
		{
		case -2:
			return CN_DAY[0];
		case -1:
			return CN_DAY[1];
		case 0:
			return CN_DAY[2];
		case 1:
			return CN_DAY[3];
		case 2:
			return CN_DAY[4];
		default:
			return CN_WEEK[checkInDate.getDay()];
		}
	}

	/**
	 * Same offset labels as formatDateWeekDay; other offsets put the datechFormat text and two
	 * spaces before the weekday label.
	 */
	public static String formatDateFullWeekDay(Date checkInDate, int intervalDay)
	{
		switch (intervalDay)
		{
		case -2:
			return CN_DAY[0];
		case -1:
			return CN_DAY[1];
		case 0:
			return CN_DAY[2];
		case 1:
			return CN_DAY[3];
		case 2:
			return CN_DAY[4];
		default:
			return formatChDate(checkInDate) + "  " + CN_WEEK[checkInDate.getDay()];
		}
	}


	/**
	 * Accepts exactly 11 characters made of a leading 1 followed by digits only: "12345678901"
	 * passes, while "22345678901" and any 10-character string do not.
	 */
	public static boolean isMobilePhone(String phone)
	{
		if(phone==null||11 != phone.length()){
			return false;
		}else{
			return phone.matches("^1\\d+$");
		}
	}


	/**
	 * Rejects anything shorter than five characters before compiling the pattern; null input
	 * throws instead of returning false.
	 */
	public static boolean isEmailAddress(String email)
	{
		if (email.length() < 5)
		{
			return false;
		}
		Pattern pt = Pattern.compile(PageHelp.REGEX_EMAIL);
		return pt.matcher(email).matches();
	}

	/**
	 * Strips every character in the class, trims, and treats any change in length as a failure, so
	 * leading or trailing whitespace fails as well as a listed symbol: "  bob" trims to "bob" and
	 * returns the message. Null means valid.
	 */
	public static String verifyLoginName(String loginName)
	{
		if (Misc.isEmpty(loginName))
		{
			return "\u8bf7\ufffd????\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd??";
		}
		Pattern p = Pattern.compile("[`~!#$%^&*()+=|{}':;',//[//]<>/?~\ufffd?#\ufffd?%??????&*\ufffd?\ufffd???????+|{}?????????\ufffd?\ufffd?????????????\ufffd????\ufffd?]");
		Matcher m = p.matcher(loginName);
		String tempName = m.replaceAll("").trim();
		if (loginName.length() != tempName.length())
		{
			return "??\ufffd\ufffd?\ufffd\ufffd??\ufffd?\u8bf7\ufffd?\ufffd\ufffd???????\ufffd\ufffd??\ufffd?\ufffd?";
		}
		return null;
	}

	/**
	 * Orders objects by their toString() text through Collator collation keys for the default
	 * locale; as a raw Comparator it does no type checking, and a null element throws.
	 */
	public static class PassegerComparator implements Comparator
	{
		private Collator collator;

		public PassegerComparator()
		{
			collator = Collator.getInstance();
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			CollationKey c1 = collator.getCollationKey(o1.toString());
			CollationKey c2 = collator.getCollationKey(o2.toString());
			return c1.compareTo(c2);
		}
	}

	/**
	 * Instance methods, unlike dip2px and px2dip, reading density from the Context's resources
	 * with the same round-half-up cast.
	 */
	public int Dp2Px(Context context, float dipValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public int Px2Dp(Context context, float pxValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Builds year-month-day without zero padding, a space, and the formatDateWeekDay label for the
	 * day difference DateHelper reports against now; with hasTime it adds two spaces and a
	 * zero-padded HH:mm, so hour 9 and minute 5 become "09:05".
	 */
	public static String getDateText(Date date, boolean hasTime)
	{

		int intervalDay = DateHelper.getDateDifference(date, new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(date.getYear() + 1900).append("-").append(
				date.getMonth() + 1).append("-").append(date.getDate()).append(
						" ").append(formatDateWeekDay(date, intervalDay));
		if (hasTime)
		{
			int hh = date.getHours(), mm = date.getMinutes();
			sb.append("  ");
			if (hh < 10)
			{
				sb.append("0" + hh);
			}
			else
			{
				sb.append(hh);
			}
			sb.append(":");
			if (mm < 10)
			{
				sb.append("0" + mm);
			}
			else
			{
				sb.append(mm);
			}
		}
		return sb.toString();
	}


	/**
	 * Splits seconds into minutes and remainder, leaving out the minute part below one minute: 125
	 * gives 2 and 5 with their labels, 45 gives only 45.
	 */
	public static String FormatSeconds(int lock)
	{
		int min = lock / 60;
		int sec = lock % 60;

		String moreMinTips = min > 0 ? min + "???" : "";

		return new StringBuilder().append(moreMinTips).append(sec).append("\ufffd?")
				.toString();
	}

	public static boolean verifyIdCard(String idcard)
	{
		return IDCardUtils.validateCard(idcard);
	}


	/**
	 * Both bounds are inclusive; the age comes from IDCardUtils.getAgeByIdCard.
	 */
	public static boolean verifyAgeByIdCard(String idCard, int min, int max)
	{
		boolean res = false;
		int age = IDCardUtils.getAgeByIdCard(idCard);
		if( age >= min && age <= max){
			res = true;
		}
		return res;
	}

	/**
	 * Default range is 3 to 75 inclusive.
	 */
	public static boolean verifyAgeByIdCard(String idCard)
	{
		return verifyAgeByIdCard(idCard, 3, 75);
	}

	/**
	 * The two patterns differ only in February, allowing up to day 29 in LEAP_YEAR_PATTERN and day
	 * 28 in COMMON_YEAR_PATTERN; both expect yyyyMMdd with a year starting 19 or 20.
	 */
	private static final Pattern LEAP_YEAR_PATTERN = Pattern.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|[1-2][0-9]))");
	private static final Pattern COMMON_YEAR_PATTERN = Pattern.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|1[0-9]|2[0-8]))");

	/**
	 * The first four characters are parsed as the year to choose the pattern, so input shorter
	 * than four characters or with non-digits there throws instead of returning false. "20000229"
	 * passes since 2000 % 400 == 0, while "19000229" fails because 1900 is divisible by 100 but
	 * not by 400.
	 */
	public static boolean valifyDate(String source)
	{
		int year = Integer.parseInt(source.substring(0, 4));
		if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
			return LEAP_YEAR_PATTERN.matcher(source).matches();
		else
			return COMMON_YEAR_PATTERN.matcher(source).matches();
	}

	/**
	 * Zero or negative input gives the empty string and zero parts are left out: 1505 gives d = 1
	 * with 65 left over, so h = 1 and m = 5.
	 */
	public static String min2DHM(int minutes)
	{
		if (minutes <= 0)
			return "";
		int minsPerDay = 60 * 24;

		StringBuilder sb = new StringBuilder();
		int d = minutes / minsPerDay, m = minutes % minsPerDay, h = m / 60;
		m = m % 60;
		if (d > 0)
		{
			sb.append(d).append("\ufffd?");
		}
		if (h > 0)
		{
			sb.append(h).append("\ufffd????");
		}
		if (m > 0)
		{
			sb.append(m).append("??????");
		}

		return sb.toString();
	}

	public static String formatMileage(double meters)
	{
		return formatMileage(meters, 0);
	}

	/**
	 * Converts metres to kilometres with fraction decimal digits through String.format in the
	 * default locale, e.g. 2345 m with fraction 1 gives "2.3" and the unit label; zero, negative
	 * or more than 10000 km gives the empty string.
	 */
	public static String formatMileage(double meters, int fraction)
	{
		if (meters <= 0)
		{
			return "";
		}
		double km = meters / 1000;
		// Only NaN reaches this, since meters <= 0 already returned; NaN is shown as 1 km.
		if( !(km>0) ){
			km=1.00;
		}
		StringBuilder sb = new StringBuilder();
		if(km>10000){
			return "";
		}
		sb.append(String.format("%." + fraction + "f", km)).append("??????");
		return sb.toString();
	}

	/**
	 * Picks the coarsest span the elapsed time exceeds: above 423000000 ms it shows the date,
	 * above 84600000 ms the count of such spans, above one hour whole hours, otherwise whole
	 * minutes, and under a minute a fixed text. 200000000 ms gives 200000000 / 84600000 = 2.
	 */
	public static String getTimestr(Date date)
	{
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff > 423000000L)
		{
			return formatDate(date);
		}
		if (diff > 84600000L)
		{
			// The (int) cast applies to diff before dividing; diff is at most 423000000 here, so
			// it fits an int.
			return ((int) diff / 84600000) + "\u5929\ufffd??";
		}
		if (diff > 3600000L)
		{
			return ((int) diff / 3600000) + "\ufffd???\ufffd\ufffd??";
		}
		// A date in the future makes diff negative, min is then at most zero, and the fixed text
		// is returned.
		int min = (int) diff / (1000 * 60);
		if (min > 0)
		{
			return min + "?????????";
		}
		return "??????";
	}

	/**
	 * Drops a zero fraction and cuts a longer one to two decimals, working on the text from
	 * Misc.toString: "12.0" becomes "12". The cut to ind + 3 happens only when the fraction
	 * digits, parsed back to a number, have a Misc.toString text longer than three characters;
	 * otherwise the full text is returned.
	 */
	public static String formatFee(Double d)
	{
		String fee = Misc.toString(d);
		if (fee.contains("."))
		{
			int ind = fee.indexOf(".");
			double _fee = Misc.toDouble(fee.substring((ind + 1), fee.length()), 0.0);
			if (_fee == 0)
			{
				return fee.substring(0, ind);
			}
			else if (_fee > 0
					&& Misc.toString(_fee).length() > 3)
			{
				return fee.substring(0, ind + 3);
			}
		}
		return Misc.toString(d);
	}

	/**
	 * Same steps as formatFee, applied to a String.
	 */
	public static String formatStringFee(String str)
	{
		String fee = Misc.toString(str);
		if (fee.contains("."))
		{
			int ind = fee.indexOf(".");
			double _fee = Misc.toDouble(fee.substring((ind + 1), fee.length()), 0.0);
			if (_fee == 0)
			{
				return fee.substring(0, ind);
			}
			else if (_fee > 0 && Misc.toString(_fee).length() > 3)
			{
				return fee.substring(0, ind + 3);
			}
		}
		return Misc.toString(str);
	}

	/**
	 * Prepends a two-character mark to str and sizes only that mark, at 14 dip, through an
	 * AbsoluteSizeSpan; the rest keeps the size of the view showing it.
	 */
	public static SpannableStringBuilder showPrice(String str,int fontsize)
	{
		final String mark="\ufffd?";
		String strVal=mark+str;
		SpannableStringBuilder ssb = new SpannableStringBuilder(strVal);
		int idx=strVal.indexOf(mark);
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
		ssb.setSpan(ass, idx, idx+2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
	public static SpannableStringBuilder showPrice(String str)
	{
		return showPrice(str, 14);
	}

	/**
	 * Corner radius is half the bitmap height, which makes a square bitmap a circle and a wider
	 * one a pill shape.
	 */
	public static Bitmap toRoundBigHeader(Bitmap b, DisplayMetrics dm)
	{

		return toRadiusBitmap(b, b.getHeight() / 2);
	}

	public static Bitmap toRoundBitmap(Bitmap b)
	{
		return toRoundBitmap(b, -1, -1);
	}

	/**
	 * Crops a square whose side is the smaller of w and h and masks it with a circle of radius
	 * side / 2; non-positive w or h means the bitmap's own size. For 200 x 100 the side is 100,
	 * the source spans x 50 to 150 and the circle has radius 50; a taller image uses its top
	 * square.
	 */
	public static Bitmap toRoundBitmap(Bitmap b, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			w = b.getWidth();
			h = b.getHeight();
		}
		int width = 0, height = 0;
		float left, top, right, bottom, diameter;
		if (w <= h)
		{
			// Integer division happens before the float assignment, so an odd side of 101 gives a
			// centre and radius of 50.
			diameter = w / 2;
			left = 0;
			top = 0;
			width = w;
			height = w;
			right = w;
			bottom = right;
		}
		else
		{
			diameter = h / 2;
			left = (w - h) / 2;
			top = 0;
			width = h;
			height = h;
			right = w - left;
			bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		Rect drc = new Rect((int) 0, (int) 0, (int) width, (int) height);
		paint.setAntiAlias(true);
		// The circle is drawn first and the bitmap then drawn with SRC_IN, so only pixels inside
		// the circle survive and the rest stays transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(diameter, diameter, diameter, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(b, src, drc, paint);
		return output;
	}


	public static void toDial(Activity activity, String TelNumber)
	{
		toDialForResult(activity, TelNumber, DEFAULTREQUESTCODE);
	}

	/**
	 * Removes dashes and spaces before building the tel: URI, e.g. "12-34 56" becomes tel:123456;
	 * ACTION_DIAL opens the dialer with the number filled in.
	 */
	public static void toDialForResult(Activity activity, String TelNumber,
			int requestCode)
	{
		TelNumber = TelNumber.replace("-", "");
		TelNumber = TelNumber.replace(" ", "");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + TelNumber));
		if (DEFAULTREQUESTCODE == requestCode)
		{
			activity.startActivity(intent);
		}
		else
		{
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Opens an SMS composer addressed to TelNumber with the text prefilled through the "sms_body"
	 * extra.
	 */
	public static void sendSmsForResult(Activity activity, String TelNumber,
			String sms, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + TelNumber));
		intent.putExtra("sms_body", sms);
		activity.startActivityForResult(intent, requestCode);
	}



	/**
	 * Reads the image size with a bounds-only decode, then decodes again from a fresh stream with
	 * inSampleSize set to the larger side divided by destSize, only when that side exceeds
	 * destSize; 3000 x 2000 with destSize 800 sets 3. Any exception, including division by a
	 * destSize of 0, prints the trace and returns null; each path returns, so the loop body runs
	 * once.
	 */
	public static Bitmap compressBitmap(File file, int destSize)
	{
		if (file == null)
		{
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		while (true)
		{
			try
			{
				FileInputStream fis = new FileInputStream(file);
				try
				{
					BitmapFactory.decodeStream(fis, null, opt);
				}
				finally
				{
					closeQuietly(fis);
				}
				int wNum = opt.outWidth;
				int hNum = opt.outHeight;
				// Equal width and height take the width branch; the height branch needs height
				// strictly larger.
				if (wNum > destSize && wNum >= hNum)
				{
					opt.inSampleSize = wNum / destSize;
				}
				else if (hNum > destSize && hNum > wNum)
				{
					opt.inSampleSize = hNum / destSize;
				}

				opt.inJustDecodeBounds = false;
				fis = new FileInputStream(file);
				try
				{
					return BitmapFactory.decodeStream(fis, null, opt);
				}
				finally
				{
					closeQuietly(fis);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

		}
	}

	/**
	 * Same sampling rule as the File version, with the size read from a ContentResolver stream; if
	 * the second openInputStream fails it returns null, and the decode stream is closed in
	 * finally.
	 */
	public static Bitmap compressBitmap(Context context, Uri uri, int destSize)
	{
		InputStream in = openInputStream(context, uri);
		if (in == null)
		{
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, opt);
		closeQuietly(in);
		// The bounds decode used up the stream, so the picture is decoded from a second one.
		in = openInputStream(context, uri);
		if (in == null)
		{
			return null;
		}
		int wNum = opt.outWidth;
		int hNum = opt.outHeight;
		while (true)
		{
			try
			{
				if (wNum > destSize && wNum >= hNum)
				{
					opt.inSampleSize = wNum / destSize;
				}
				else if (hNum > destSize && hNum > wNum)
				{
					opt.inSampleSize = hNum / destSize;
				}
				opt.inJustDecodeBounds = false;
				return BitmapFactory.decodeStream(in, null, opt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				closeQuietly(in);
			}
		}
	}

	/**
	 * Returns null when the provider reports the URI missing, which both callers treat as no
	 * image.
	 */
	private static InputStream openInputStream(Context context, Uri uri)
	{
		try
		{
			return context.getContentResolver().openInputStream(uri);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Closes and swallows any IOException, so cleanup in a finally block never replaces the real
	 * result.
	 */
	private static void closeQuietly(InputStream in)
	{
		if (in == null)
		{
			return;
		}
		try
		{
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Masks the whole bitmap with a rounded rectangle of the given corner radius using SRC_IN; on
	 * any exception the input bitmap itself is returned, so the result may be the same object as
	 * the argument.
	 */
	public static Bitmap toRadiusBitmap(Bitmap bitmap, int radius)
	{
		try
		{

			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
					.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();

			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rect = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap
					.getHeight()));
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff000000);
			float _radius = (float) radius;
			canvas.drawRoundRect(rect, _radius, _radius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, src, new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()), paint);

			return output;
		}
		catch (Exception e)
		{
		}
		return bitmap;
	}

	/**
	 * Encodes as JPEG at quality 100, so an alpha channel is not kept in the bytes.
	 */
	public static byte[] bitmap2Bytes(Bitmap bmp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Asks a crop activity for a 1:1 crop scaled to size x size and written as JPEG to targetUri;
	 * "return-data" false means the result is read from targetUri rather than from the returned
	 * Intent. The request goes through a chooser so the user picks the cropping app.
	 */
	public static void requestPhotoCut(Uri srcUri, Activity activity,
			int requestCode, int size, Uri targetUri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(srcUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		activity.startActivityForResult(Intent.createChooser(intent,
				"?????\ufffd\u5de5??\ufffd\ufffd?????\ufffd?\ufffd???\ufffd\ufffd??"), requestCode);

	}

	/**
	 * Like the square variant, but xSize and ySize set both the aspect ratio and the output size,
	 * e.g. 4 and 3 give a 4:3 crop of 4 x 3 pixels; the chooser title reads "image crop".
	 */
	public static void requestPhotoCut(Uri srcUri, Activity activity,
			int requestCode, int xSize, int ySize, Uri targetUri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(srcUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", xSize);
		intent.putExtra("aspectY", ySize);
		intent.putExtra("outputX", xSize);
		intent.putExtra("outputY", ySize);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		activity.startActivityForResult(Intent.createChooser(intent, "图片裁剪"),
				requestCode);

	}

	/**
	 * Wraps text in an HTML font tag with the given colour; text is inserted as is, so any markup
	 * inside it stays markup.
	 */
	public static String addColorToText(String text, String colorCode)
	{
		return "<font color='" + colorCode + "'>" + text + "</font>";
	}

	public static String addMainToText(String text)
	{
		return addColorToText(text, COL_MAIN_GREEN);
	}

	public static String addSecondToText(String text)
	{
		return addColorToText(text, COL_SENCOND);
	}

	/**
	 * Returns a Calendar in the default time zone at 00:00:00.000 of the same day.
	 */
	public static java.util.Calendar setZeroCalendar(Date datetime)
	{
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(datetime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Masks the middle four digits of a value isMobilePhone accepts, keeping the first three and
	 * last four: "12345678901" becomes "123****8901". Other non-empty input is returned unchanged,
	 * and empty or null gives the empty result.
	 */
	public static String disturbNickname(String phone)
	{
		if (Misc.isEmpty(phone))
			return PageHelp._nullStr;
		if (isMobilePhone(phone))
		{
			return phone.substring(0, 3) + "****"
					+ phone.substring((phone.length() - 4), phone.length());
		}

		return phone;
	}

	/**
	 * Removes every ASCII space anywhere in the text, not only at the ends, while tabs and other
	 * whitespace stay: " a b " gives "ab".
	 */
	public static String trim(Object a)
	{
		return Misc.toString(a).replaceAll(" ", "");
	}

	/**
	 * Starts at JPEG quality 100 and, while the output in whole kilobytes exceeds maxSize,
	 * re-encodes at 80, 60, 40, 20 and 0, returning whatever size quality 0 gives. The size uses
	 * integer division, so 100.9 KB counts as 100 and passes a maxSize of 100. A null maxSize
	 * throws on unboxing.
	 */
	public static byte[] compessBitmap(Bitmap bitmap, Integer maxSize)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 80;

		while (options >= 0 && baos.toByteArray().length / 1024 > maxSize)
		{
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 20;
		}

		return baos.toByteArray();
	}

	/**
	 * Cached on first use from whichever Context arrives first.
	 */
	private static ActivityManager m_ActivityManager = null;

	/**
	 * Asks for at most one running task and, when the first entry is non-null, requests the list
	 * again to return its first task; an empty list makes get(0) throw.
	 */
	private static RunningTaskInfo getRunningInfo(Context c)
	{
		if (null == m_ActivityManager)
		{
			m_ActivityManager = (ActivityManager) c.getSystemService(
					Context.ACTIVITY_SERVICE);
		}
		List<RunningTaskInfo> list = m_ActivityManager.getRunningTasks(1);
		if ((list != null) && (list.get(0) != null))
			return m_ActivityManager.getRunningTasks(1).get(0);
		return null;

	}

	/**
	 * Number of running activities in the top task, or 0 when getRunningInfo gives null.
	 */
	public static int getRunningNumber(Context c)
	{
		RunningTaskInfo ti = getRunningInfo(c);
		if (ti != null)
			return ti.numRunning;
		else
			return 0;
	}

	/**
	 * Formats zero-padded minutes and seconds with unit labels: 65 gives "01" and "05", 5 gives
	 * "00" and "05"; minutes of 100 or more are written in full.
	 */
	public static String formatSecond2Minute(int totalSeconds)
	{
		int second = totalSeconds % 60;
		int minute = totalSeconds / 60;
		String secondTips = Misc.toString(second < 10 ? "0" + second : second);
		String res = "";
		if (minute == 0)
		{
			res = "00???" + secondTips + "\ufffd?";
		}
		else
		{
			res = (minute < 10 ? "0" + minute : minute) + "???" + secondTips + "\ufffd?";
		}
		return res;
	}

	/**
	 * Takes milliseconds and divides by 1000 before the int cast, so 65999 ms gives 65 seconds.
	 */
	public static String formatSecond2Minute(long milli)
	{
		return formatSecond2Minute((int) (milli / 1000));
	}

	/**
	 * Size of the default display in pixels as Display.getWidth reports it.
	 */
	public static int getScreenWidth(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}

	/**
	 * Looks up the file path in the MediaStore DATA column for uri; the cursor comes from
	 * managedQuery, so the activity manages its lifecycle. An empty result leaves the cursor
	 * before the first row, and getString then throws.
	 */
	public static String genFilePath(Uri uri, Activity activity)
	{
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}

	/**
	 * Views and toasts built once by the show methods and reused afterwards, so they stay tied to
	 * the Context that created them.
	 */
	private static View m_ToastRoot;
	private static View m_ImgToastRoot;
	private static Toast m_Toast;
	private static Toast m_ImgToast;
	private static TextView tv_Msg;
	private static TextView m_ToastMsg;
	private static ImageView m_ToastImg;

	/**
	 * Reuses one Toast and replaces its text on each call. A String is shown as text; an Integer
	 * goes to setText(int) and is used as a string resource id; any other type leaves the previous
	 * text.
	 */
	public static void showMsg(Context c, Object msg, int duration)
	{
		if (null == m_Toast)
		{
			LayoutInflater inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_ToastRoot = inflater.inflate(R.layout.toast, null);
			tv_Msg = ((TextView) m_ToastRoot.findViewById(R.id.message));
			m_Toast = new Toast(c);
			m_Toast.setGravity(Gravity.CENTER, 0, 0);
			m_Toast.setDuration(Toast.LENGTH_SHORT);
			m_Toast.setView(m_ToastRoot);
		}
		m_Toast.setDuration(duration);
		if (msg instanceof String)
		{

			tv_Msg.setText(Misc.toString(msg));
		} else if (msg instanceof Integer) {
			tv_Msg.setText(Misc.toInt(Misc.toString(msg)));
		}
		m_Toast.show();
	}

	/**
	 * Shares m_ImgToast with showFailOpMsg, which inflates the same layout; each call sets its own
	 * icon before showing, so whichever ran last decides the icon.
	 */
	public static void showSuccOpMsg(Context c, Object msg, int duration)
	{
		if (null == m_ImgToast)
		{
			LayoutInflater inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_ImgToastRoot = inflater.inflate(R.layout.imgtast, null);
			m_ToastMsg = ((TextView) m_ImgToastRoot.findViewById(R.id.message));

			m_ToastImg = (ImageView) m_ImgToastRoot.findViewById(R.id.img_op);
			m_ImgToast = new Toast(c);
			m_ImgToast.setGravity(Gravity.CENTER, 0, 0);
			m_ImgToast.setDuration(Toast.LENGTH_SHORT);
			m_ImgToast.setView(m_ImgToastRoot);
		}
		m_ToastImg.setImageDrawable(c.getResources().getDrawable(
				R.drawable.icon_op_succ));
		m_ImgToast.setDuration(duration);
		if (msg instanceof String)
		{
			m_ToastMsg.setText(Misc.toString(msg));
		} else if (msg instanceof Integer){
			m_ToastMsg.setText(Misc.toInt(Misc.toString(msg)));
		}
		m_ImgToast.show();
	}

	public static void showFailOpMsg(Context c, Object msg, int duration)
	{
		if (null == m_ImgToast)
		{
			LayoutInflater inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_ImgToastRoot = inflater.inflate(R.layout.imgtast, null);
			m_ToastMsg = ((TextView) m_ImgToastRoot.findViewById(R.id.message));
			m_ToastImg = (ImageView) m_ImgToastRoot.findViewById(R.id.img_op);
			m_ImgToast = new Toast(c);
			m_ImgToast.setGravity(Gravity.CENTER, 0, 0);
			m_ImgToast.setDuration(Toast.LENGTH_SHORT);
			m_ImgToast.setView(m_ImgToastRoot);
		}
		m_ToastImg.setImageDrawable(c.getResources().getDrawable(
				R.drawable.icon_op_faile));
		m_ImgToast.setDuration(duration);
		if (msg instanceof String)
		{
			m_ToastMsg.setText(Misc.toString(msg));
		} else if (msg instanceof Integer){
			m_ToastMsg.setText(Misc.toInt(Misc.toString(msg)));
		}
		m_ImgToast.show();
	}



	/**
	 * Measures each adapter row with unspecified size (measure(0, 0)) and sets the list's height
	 * to their sum plus one divider between each pair of rows. The list must already have layout
	 * params, since they are changed in place.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			// Builds a new view for every row with no recycled view, so the cost grows with the
			// row count.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();

		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Same summing as setListViewHeightBasedOnChildren, with no divider term.
	 */
	public static void setListViewHeightBasedOnHorizontalList(HorizontalListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();

		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (0 * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Buckets the age of createTime into a relative label: under 60 s "just now"; under 20, 40 and
	 * 50 minutes the fixed 15, 30 and 45 minutes ago; under two hours one hour ago; then whole
	 * hours under a day, days under 30, 30-day months under 12, and years. 9000 s gives 9000 /
	 * 3600 = 2 hours, and a future time falls into "just now".
	 */
	public static String getCreateTimeTips(String createTime)
	{
		Date date = Misc.parseDate(createTime);
		Date nowDate = new Date();
		String res;
		long value = ((nowDate.getTime() - date.getTime()) / 1000);
		if (value < 60)
		{
			res = "刚刚";
		}
		else if (value < 1 * 20 * 60)
		{
			res = "15分钟前";
		}
		else if (value < 1 * 40 * 60)
		{
			res = "30分钟前";
		}
		else if (value < 1 * 50 * 60)
		{
			res = "45分钟前";
		}
		else if (value < 1 * 60 * 60 * 2)
		{
			res = "1小时前";
		}
		else if ((value / (60 * 60 * 24)) == 0)
		{
			res = (int) value / (60 * 60) + "小时前";
		}
		else if (value / (60 * 60 * 24) < 30)
		{
			res = (value / (60 * 60 * 24)) + "天前";
		}
		else if ((int) (value / (60 * 60 * 24)) / 30 < 12)
		{
			res = ((int) (value / (60 * 60 * 24)) / 30) + "个月前";
		}
		else
		{
			res = ((int) (value / (60 * 60 * 24)) / 30 / 12) + "年前";
		}
		return res;
	}

	/**
	 * Scales to exactly width x height with filtering, so a different ratio stretches the image:
	 * 100 x 50 to 200 x 200 scales by 2 and 4.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float scaleWight = ((float) width / w);
		float scaleHeight = ((float) height / h);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWight, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

		return newBitmap;
	}

	public static String getLoadTip()
	{

		return "Loading..." ;
	}

	/**
	 * Seven texts keyed 1 to 7, filled once when the class loads.
	 */
	private static final Map<Integer, String> loadTipMapping = new HashMap<Integer, String>();
	static
	{
		loadTipMapping.put(1, "\ufffd????\u6b63\ufffd?\ufffd\ufffd????????\u8f7d\u4e2d");
		loadTipMapping.put(2, "\u6b63\ufffd?\ufffd\ufffd???????\ufffd\ufffd??\ufffd????????????\ufffd\ufffd??");
		loadTipMapping.put(3, "??\ufffd\ufffd???????\ufffd\ufffd??\ufffd????\ufffd?\ufffd????\ufffd?\ufffd?");
		loadTipMapping.put(4, "??\ufffd\ufffd?\ufffd\ufffd??\u4eba\ufffd??\ufffd?\ufffd?\u6ca1\ufffd??\ufffd????\ufffd?\ufffd?\ufffd?\ufffd??????????");
		loadTipMapping.put(5, "\u6b63\ufffd?\ufffd\ufffd????????\u8f7d\ufffd?\ufffd\ufffd????????...");
		loadTipMapping.put(6, "\ufffd?\ufffd?\ufffd??????\ufffd\ufffd????????...");
		loadTipMapping.put(7, "\ufffd???\ufffd\ufffd??\ufffd????\ufffd???\ufffd\ufffd?\ufffd\u5dfe???");
	}
}
