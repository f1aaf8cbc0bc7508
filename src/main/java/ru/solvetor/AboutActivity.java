/*
 * Shows the about screen by reading the installed package's version name, adding a pro suffix for
 * the pro application id, and filling an HTML string resource with it.
 */
package ru.solvetor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends AbstractDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // If the package lookup throws, version stays null and is passed to the string format as
        // is.
        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            if (BuildConfig.APPLICATION_ID.equals("ru.chinapricespro")) {
                version += " (pro)";
            }
        } catch (PackageManager.NameNotFoundException e1) {
        }

        TextView about = (TextView) findViewById(R.id.about);
        about.setText(Html.fromHtml(getString(R.string.about, version)));
        // Without LinkMovementMethod, the links from Html.fromHtml would be drawn but would not
        // respond to taps.
        about.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
