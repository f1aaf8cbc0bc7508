/*
 * Builds request URLs for the app's API and opens GET streams to them. buildUrl adds the shared
 * query pairs (key, language, version code, shop exclusions, currency, device id) after the
 * caller's own pairs. retrieveStream retries only failed host lookups. Callers pass the built URL
 * straight to retrieveStream and must close the returned stream.
 */
package ru.solvetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
	private static final String LOG_TAG = "HttpUtil";
	
	public static String buildUrl(Context context, String url, List<NameValuePair> params) {
		// Appends to the caller's list, so the list passed in is modified. The service passes a
		// new list on each call.
		params.add(new BasicNameValuePair("apikey", "API_KEY_PLACEHOLDER"));

		// Each optional pair has its own try block, so a failure drops only that pair and the URL
		// is still built.
		try {
			params.add(new BasicNameValuePair("lang", context.getResources().getConfiguration().locale.getLanguage()));
		} catch (Exception e) {
			Log.e(LOG_TAG, "buildUrl() lang: " + e.getMessage());
		}

		try {
			params.add(new BasicNameValuePair("vcode", String.valueOf(
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)));
		} catch (Exception e) {
			Log.e(LOG_TAG, "buildUrl() vcode: " + e.getMessage());
		}

		try {
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
			params.add(new BasicNameValuePair("exclude_shops", sPref.getString("exclude_shops", "")));
			// Missing preferences send an empty exclude_shops and currency USD.
			params.add(new BasicNameValuePair("currency", sPref.getString("currency", "USD")));
		} catch (Exception e) {
			Log.e(LOG_TAG, "buildUrl() prefs: " + e.getMessage());
		}

		try {
			params.add(new BasicNameValuePair("device", Settings.Secure.getString(context.getContentResolver(), 
					Settings.Secure.ANDROID_ID)));
		} catch (Exception e) {
			Log.e(LOG_TAG, "buildUrl() device: " + e.getMessage());
		}

		// The path goes after the fixed host, then '?', then all pairs URL-encoded as UTF-8. For
		// example, "/api/has_new_posts.php" with last_id 13 ends in
		// "has_new_posts.php?last_id=13&apikey=…".
		url = "http://api.example" + url + "?" + URLEncodedUtils.format(params, "utf-8");
		Log.v("APP URL", url);
		
		return url;
	}
	
	/**
	 * Returns the response body stream of the first successful GET, with a 60 s read timeout and
	 * an 80 s connect timeout.
	 */
	public static InputStream retrieveStream(String url) throws Exception {
		URL myUrl = new URL(url);
		HttpURLConnection connection;
		
		Exception latestException = null;		
		// Makes up to five attempts.
		for (int i = 0; i < 5; i++) {
			try {
				connection = (HttpURLConnection) myUrl.openConnection();
				connection.setReadTimeout(60000);
				connection.setConnectTimeout(80000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.connect();
				
				InputStream response = connection.getInputStream();
				return response;
			} catch (UnknownHostException e) {
				// Only an unknown host leads to a retry, after a 2 s wait. Other exceptions,
				// including an InterruptedException from the wait, leave the method at once.
				latestException = e;
				Thread.sleep(2000);
			}
		}
				
		// Reached only after five failed lookups, so the exception thrown is the last
		// UnknownHostException.
		throw latestException;
	}	
}
