/*
 * Opens a product or deal link either in the in-app PreviewActivity or in any external viewer,
 * depending on the boolean "preview" preference. It also classifies the screen as a tablet by its
 * size class.
 */
package ru.solvetor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.solvetor.PreviewActivity;
import ru.solvetor.model.Deal;
import ru.solvetor.model.Product;

public class General {
	private static final String LOG_TAG = "UtilGeneral";
	
	public static void goToProduct(Context context, Product product) {
		goTo(context, product.getName(), product.getShortUrl());
	}
	
	public static void goToDeal(Context context, Deal deal) {
		goTo(context, deal.getName(), deal.getShortUrl());
	}	
				
	private static void goTo(Context context, String name, String url) {	
		boolean isPreview = false;
		// If reading preferences fails for any reason, isPreview stays false and the link opens
		// externally.
		try {
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
			isPreview = sPref.getBoolean("preview", false);
		} catch (Exception e) {
		}
		
		if (isPreview) {
			// Adds preview=1 after an '&' separator, for example "…?id=5" becomes
			// "…?id=5&preview=1".
			url += "&preview=1";
		}
		
		Log.v(LOG_TAG, "goTo url: " + url);
		
		Intent intent;
		if(isPreview) {
			intent = new Intent(context, PreviewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", name);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		try {
			// NEW_TASK is required because the context passed in may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no activity can handle the intent, the error is only logged and nothing opens.
			Log.e(LOG_TAG, "goTo() ActivityNotFoundException: " + e.getMessage());
		}
	}

	public static boolean isTablet(Context context) {
		// Masks screenLayout down to its size bits. Large or xlarge returns true; small, normal or
		// undefined returns false.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
}
