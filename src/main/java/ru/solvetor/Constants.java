/*
 * Holds the site address, the API key and the image settings shared by the whole app, in a class
 * that cannot be instantiated.
 */
package ru.solvetor;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public final class Constants {

    public static final String SITE_URL = "http://catalog.example";
    public static final String API_KEY = "adsapikey";
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared display options show a placeholder while loading and a fallback picture for an empty
     * URI or a failed load, cache bitmaps in memory and round corners with radius 20.
     */
    public static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.please_wait)
            .showImageForEmptyUri(R.drawable.nopicture)
            .showImageOnFail(R.drawable.nopicture)
            .cacheInMemory(true)
            .displayer(new RoundedBitmapDisplayer(20))
            .build();

    private Constants() {
    }
}
