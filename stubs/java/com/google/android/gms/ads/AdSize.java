/*
 * Stand-in for Play services ads, which no reachable registry serves and which are not rebuilt:
 * the size of an ad.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
