/*
 * Stand-in for the support library's Toolbar, which no reachable registry serves: the platform
 * android.widget.Toolbar.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends android.widget.Toolbar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
